package com.allevio.util;

import java.util.Stack;
import java.util.function.Consumer;

import javafx.scene.input.KeyCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized navigation utility for managing tab switching and overlays.
 * 
 * Uses listener callbacks to decouple navigation logic from UI implementation.
 */
public class NavigationUtil {

    private static final Logger logger = LoggerFactory.getLogger(NavigationUtil.class);

    // Singleton instance
    private static NavigationUtil instance;

    // Navigation state
    private final Stack<String> navigationStack = new Stack<>();
    private String currentTab;
    private String currentOverlay;

    // Listeners for navigation events
    private Consumer<String> tabNavigationListener;
    private OverlayListener overlayListener;
    private BackButtonListener backButtonListener;

    /**
     * Get singleton instance
     */
    public static NavigationUtil getInstance() {
        // Lazy creation without locking: call this from one thread only, such as the JavaFX
        // application thread, so a single instance is created.
        if (instance == null) {
            instance = new NavigationUtil();
        }
        return instance;
    }

    /**
     * Private constructor for singleton
     */
    private NavigationUtil() {
        // The stack stays empty until the first navigateToTab or clearNavigationStack, even though
        // currentTab already has a value.
        this.currentTab = "dashboard"; // Default tab
    }

    // ==================== LISTENER REGISTRATION ====================

    /**
     * Set tab navigation listener
     * 
     * @param listener Consumer that takes tabName string
     */
    public void setTabNavigationListener(Consumer<String> listener) {
        this.tabNavigationListener = listener;
    }

    /**
     * Set overlay listener
     */
    public void setOverlayListener(OverlayListener listener) {
        this.overlayListener = listener;
    }

    /**
     * Set back button listener
     */
    public void setBackButtonListener(BackButtonListener listener) {
        this.backButtonListener = listener;
    }

    /**
     * Clear back button listener (restore default behavior)
     */
    public void clearBackButtonListener() {
        this.backButtonListener = null;
    }

    // ==================== TAB NAVIGATION ====================

    /**
     * Navigate to a tab by name
     */
    public void navigateToTab(String tabName) {
        if (tabName == null || tabName.trim().isEmpty()) {
            logger.error("NavigationUtil: Invalid tab name: " + tabName);
            return;
        }

        // Hide any open overlay first
        if (currentOverlay != null) {
            // The overlay is hidden before the tab changes. Its listener sees the close while the
            // old tab is still current, and its stack entry is popped before the reset.
            hideOverlay();
        }

        // Update state
        this.currentTab = tabName;
        // Switching tabs discards history; afterwards the stack holds only the new tab, with depth
        // 1.
        this.navigationStack.clear();
        this.navigationStack.push(tabName);

        // Notify listener
        if (tabNavigationListener != null) {
            tabNavigationListener.accept(tabName);
        } else {
            logger.error("NavigationUtil: No tab navigation listener registered!");
        }
    }

    /**
     * Get current tab name
     */
    public String getCurrentTab() {
        return currentTab;
    }

    // ==================== OVERLAY NAVIGATION ====================

    /**
     * Show an overlay/dialog
     */
    public void showOverlay(String overlayName) {
        if (overlayName == null || overlayName.trim().isEmpty()) {
            logger.error("NavigationUtil: Invalid overlay name: " + overlayName);
            return;
        }

        // Only one overlay is tracked. Showing a second one overwrites currentOverlay while both
        // names stay on the stack, so hideOverlay pops only the newest.
        this.currentOverlay = overlayName;
        this.navigationStack.push(overlayName);

        if (overlayListener != null) {
            overlayListener.onOverlayChange(overlayName, true);
        } else {
            logger.error("NavigationUtil: No overlay listener registered!");
        }
    }

    /**
     * Hide the currently visible overlay
     */
    public void hideOverlay() {
        if (currentOverlay == null) {
            return;
        }

        String overlayToHide = currentOverlay;
        // State is cleared before the listener is notified, so a listener that calls hideOverlay
        // again returns at once instead of recursing.
        currentOverlay = null;

        // Pop from stack
        if (!navigationStack.isEmpty() && navigationStack.peek().equals(overlayToHide)) {
            // The entry is popped only when this overlay is on top; otherwise the stack is left as
            // it is.
            navigationStack.pop();
        }

        // Clear back button listener when overlay closes
        clearBackButtonListener();

        // The custom back handler is already cleared at this point, so the next back press takes
        // the default path.
        if (overlayListener != null) {
            overlayListener.onOverlayChange(overlayToHide, false);
        }
    }

    /**
     * Check if an overlay is currently showing
     */
    public boolean isOverlayShowing() {
        return currentOverlay != null;
    }

    /**
     * Get current overlay name
     */
    public String getCurrentOverlay() {
        return currentOverlay;
    }

    // ==================== BACK BUTTON HANDLING ====================

    /**
     * Handle back button/ESC key press
     * 
     * @return true if handled
     */
    public boolean handleBackButton() {
        // Try custom back button handler first
        if (backButtonListener != null) {
            // A handler returning false falls through to closing the overlay. Returning true stops
            // here, even with an overlay open.
            boolean handled = backButtonListener.onBackPressed();
            if (handled) {
                return true;
            }
        }

        // If overlay is showing, close it
        if (currentOverlay != null) {
            hideOverlay();
            // The method returns false when nothing is open, leaving the caller to apply its own
            // back behaviour.
            return true;
        }

        // Nothing to handle
        return false;
    }

    // ==================== ESC KEY HANDLING ====================

    /**
     * Setup ESC key handler for a scene.
     * This automatically closes overlays when ESC is pressed.
     */
    public void setupEscKeyHandler(javafx.scene.Scene scene) {
        // This replaces any existing onKeyPressed handler on the scene. ESC is consumed even when
        // handleBackButton had nothing to do.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                handleBackButton();
                event.consume(); // Prevent further handling
            }
        });
    }

    // ==================== NAVIGATION STACK ====================

    /**
     * Get navigation stack depth
     */
    public int getNavigationStackDepth() {
        return navigationStack.size();
    }

    /**
     * Clear navigation stack (use with caution)
     */
    public void clearNavigationStack() {
        navigationStack.clear();
        // Depth is 1 afterwards. currentOverlay is not cleared, so a later hideOverlay finds the
        // overlay gone from the stack and pops nothing.
        navigationStack.push(currentTab); // Keep current tab in stack
    }

    // ==================== LISTENER INTERFACES ====================

    /**
     * Functional interface for overlay show/hide events
     */
    @FunctionalInterface
    public interface OverlayListener {
        /**
         * Called when an overlay is shown or hidden
         */
        void onOverlayChange(String overlayName, boolean visible);
    }

    /**
     * Functional interface for custom back button handling
     */
    @FunctionalInterface
    public interface BackButtonListener {
        /**
         * Called when back button is pressed
         * 
         * @return true if handled, false to fall back to default behavior
         */
        boolean onBackPressed();
    }

    // ==================== UTILITY METHODS ====================

    @Override
    public String toString() {
        return String.format("NavigationUtil[currentTab=%s, currentOverlay=%s, stackDepth=%d]",
                currentTab, currentOverlay, navigationStack.size());
    }
}
