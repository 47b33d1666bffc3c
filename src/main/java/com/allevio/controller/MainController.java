/*
 * Drives the main window: on initialization it picks desktop or mobile mode once, registers for
 * data-change events, starts a 30-second status timer, and shows the dashboard tab. In desktop
 * mode each tab handler calls switchToTab, which restyles the tab buttons and returns false for
 * the already-active tab, and then loadTabContent swaps a freshly loaded FXML view into
 * contentArea. In mobile mode the handlers go through the NavigationUtil singleton, whose tab and
 * overlay listeners call back into handleMobileTabNavigation and handleMobileOverlay. Overlays are
 * FXML views placed in a hidden StackPane layered on top of the root. cleanup stops the timer and
 * unregisters the data-change listener.
 */
package com.allevio.controller;

import com.allevio.AlleVioApp;
import com.allevio.exception.DatabaseException;
import com.allevio.service.DataService;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.NavigationUtil;
import com.allevio.util.ResponsiveUtil;

import java.io.IOException;
import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window controller: tab navigation for desktop and mobile, plus overlay support in mobile mode.
 */
public class MainController implements Initializable, DataChangeNotifier.DataChangeListener {

    // ============= FXML FIELDS =============
    @FXML private Label trialLabel;
    /**
     * Holds one tab view at a time; loadTabContent clears it before adding the newly loaded node.
     */
    @FXML private VBox contentArea;
    @FXML private ScrollPane contentScrollPane;
    @FXML private Label statusLabel;
    @FXML private Label dataStatusLabel;

    // Root stack pane for overlays
    @FXML private StackPane rootStackPane;

    // Tab buttons for styling
    @FXML private Button dashboardTab;
    @FXML private Button libraryTab;
    @FXML private Button concertsTab;
    @FXML private Button statsTab;
    @FXML private Button settingsTab;

    // Overlay container (created dynamically)
    private StackPane overlayContainer;
    private Pane rootPane;

    // ============= SERVICES =============
    private DataService dataService;

    // ============= STATE TRACKING =============
    private String currentTab = null;
    private Node currentTabContent = null;
    /**
     * Set once in initialize from ResponsiveUtil and never recomputed, so every tab handler keeps
     * using the same path for the life of this controller.
     */
    private boolean isMobile;

    private static final Logger logger = LoggerFactory.getLogger(MainController.class);

    // ============= ANIMATIONS =============
    private Timeline dataStatusTimeline;

    // ============= INITIALIZATION =============

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        logger.info("MainController: Initializing...");

        // Determine mode
        isMobile = ResponsiveUtil.isMobile();
        logger.info("MainController: Mode = {}", isMobile ? "MOBILE" : "DESKTOP");

        // Initialize services and listeners
        dataService = AlleVioApp.getDataService();

        // Registered here and removed only in cleanup; while registered, onDataChanged refreshes
        // the trial label when the license status changes.
        DataChangeNotifier.addListener(this);

        // Initialize UI components
        updateTrialInfo();
        setupDataStatusUpdates();

        // Initialize mode-specific features
        if (isMobile) {
            // Must run before showDashboard below: in mobile mode showDashboard only asks
            // NavigationUtil to navigate, and the actual tab load relies on the listener
            // registered here.
            initializeMobileNavigation();
        }

        // Load initial tab
        showDashboard();

        // Overwrites any "<tab> loaded" status that the initial tab load has just set.
        setStatus("Ready");
        logger.info("MainController: Initialization complete");
    }

    /**
     * Initialize mobile navigation system.
     */
    private void initializeMobileNavigation() {
        logger.info("MainController: Setting up mobile navigation");

        NavigationUtil nav = NavigationUtil.getInstance();

        // Setup navigation listeners
        nav.setTabNavigationListener(this::handleMobileTabNavigation);

        // Overlay show and hide requests arrive as a name plus a flag and are routed to
        // showOverlay or hideOverlay.
        nav.setOverlayListener(this::handleMobileOverlay);

        // Setup overlay container
        setupOverlayContainer();

        logger.info("MainController: Mobile navigation configured");
    }

    /**
     * No-op.
     */
    public void setupEscKeyHandler() {
    }

    /**
     * Setup overlay container for modal content.
     */
    private void setupOverlayContainer() {
        // The guard lets the method run more than once without stacking a second overlay pane on
        // the root.
        if (overlayContainer != null) {
            // Already set up, don't create again
            return;
        }

        overlayContainer = new StackPane();
        overlayContainer.getStyleClass().add("practice-overlay");
        // Starts hidden and unmanaged, so the pane neither draws nor takes part in the StackPane's
        // layout until an overlay is shown and both flags are turned on.
        overlayContainer.setVisible(false);
        overlayContainer.setManaged(false);

        // Add to the rootStackPane that FXML provided
        if (rootStackPane != null) {
            // Added last, it sits above the existing children of the stack and covers the main
            // content when visible.
            rootStackPane.getChildren().add(overlayContainer);
            logger.info("MainController: Overlay container configured");
        } else {
            // Without the root pane, the container is created but never attached to the scene, so
            // overlays loaded into it are not displayed.
            logger.error("MainController: ERROR - rootStackPane is null! Check main_mobile.fxml has fx:id=\"rootStackPane\"");
        }
    }

    // ============= LICENSE & TRIAL MANAGEMENT =============

    private void updateTrialInfo() {
        // No-op when the loaded FXML has no trialLabel.
        if (trialLabel == null) return;

        // Branches are checked in order: a full license wins over any trial state, and anything
        // that is neither licensed nor an unexpired trial falls through to the expired message.
        if (LicenseConfig.hasFullAccess()) {
            trialLabel.setText("Licensed Version");
            trialLabel.setStyle("-fx-text-fill: rgba(255,255,255,0.8);");
        } else if (LicenseConfig.isTrialMode() && !LicenseConfig.isTrialExpired()) {
            int daysRemaining = LicenseConfig.getRemainingTrialDays();
            trialLabel.setText(String.format("Trial: %d days remaining", daysRemaining));
            trialLabel.setStyle("-fx-text-fill: rgba(255,255,255,0.8);");

            // The second setStyle replaces the first rather than adding to it; for example, 5
            // remaining days shows "Trial: 5 days remaining" in amber, while 8 days stays in
            // translucent white.
            if (daysRemaining <= 7) {
                trialLabel.setStyle("-fx-text-fill: #ffc107;");
            }
        } else {
            trialLabel.setText("Trial expired - Please restart the app to purchase license");
            trialLabel.setStyle("-fx-text-fill: #ff6b6b;");
        }
    }

    // ============= STATUS UPDATES =============

    private void setupDataStatusUpdates() {
        // The first tick comes 30 seconds after start, so dataStatusLabel keeps its FXML text
        // until then. Each tick stamps the current local time in 24-hour form, for example "Data
        // saved - 14:05". The text follows the clock, not any actual save.
        dataStatusTimeline = new Timeline(new KeyFrame(Duration.seconds(30), e -> {
            if (dataStatusLabel != null) {
                dataStatusLabel.setText("Data saved - " +
                        LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
            }
        }));
        // INDEFINITE keeps the timeline repeating until cleanup stops it.
        dataStatusTimeline.setCycleCount(Timeline.INDEFINITE);
        dataStatusTimeline.play();
    }

    // ============= CLEANUP =============

    public void cleanup() {
        // The null check covers cleanup being called before initialize has created the timeline.
        if (dataStatusTimeline != null) {
            dataStatusTimeline.stop();
        }
        DataChangeNotifier.removeListener(this);
    }

    // ============= DATA CHANGE LISTENER =============

    @Override
    public void onDataChanged(String changeType, String entityId) {
        // Constant-first equals means a null changeType simply fails the match; every other change
        // type is ignored here.
        if ("LICENSE_STATUS_CHANGED".equals(changeType)) {
            updateTrialInfo();
        }
    }

    // ============= TAB NAVIGATION (DESKTOP + MOBILE) =============

    @FXML
    private void showDashboard() {
        // Mobile mode hands the tab name to NavigationUtil, whose listener routes to
        // handleMobileTabNavigation. Desktop mode loads the desktop FXML directly, but only when
        // switchToTab reports an actual change of tab.
        if (isMobile) {
            NavigationUtil.getInstance().navigateToTab("dashboard");
        } else {
            if (switchToTab("dashboard")) {
                loadTabContent("/fxml/dashboard.fxml", "Dashboard");
            }
        }
    }

    @FXML
    private void showLibrary() {
        if (isMobile) {
            NavigationUtil.getInstance().navigateToTab("library");
        } else {
            if (switchToTab("library")) {
                loadTabContent("/fxml/library.fxml", "Library");
            }
        }
    }

    @FXML
    private void showConcerts() {
        if (isMobile) {
            NavigationUtil.getInstance().navigateToTab("concerts");
        } else {
            if (switchToTab("concerts")) {
                loadTabContent("/fxml/concerts.fxml", "Concerts");
            }
        }
    }

    @FXML
    private void showStats() {
        if (isMobile) {
            NavigationUtil.getInstance().navigateToTab("stats");
        } else {
            if (switchToTab("stats")) {
                // Desktop labels this tab "Statistics", whereas the mobile path derives "Stats"
                // from the tab name via capitalize.
                loadTabContent("/fxml/stats.fxml", "Statistics");
            }
        }
    }

    @FXML
    private void showSettings() {
        if (isMobile) {
            NavigationUtil.getInstance().navigateToTab("settings");
        } else {
            if (switchToTab("settings")) {
                loadTabContent("/fxml/settings.fxml", "Settings");
            }
        }
    }

    /**
     * Handle mobile tab navigation via NavigationUtil.
     * 
     * Called when NavigationUtil.navigateToTab() is invoked.
     * 
     * @param tabName Name of tab to navigate to
     */
    private void handleMobileTabNavigation(String tabName) {
        logger.debug("MainController: Mobile tab navigation to: {}", tabName);
        
        // The same switchToTab guard as on desktop applies, so navigating to the current tab
        // reloads nothing. The mobile FXML path is built from the name: "library" gives
        // /fxml/library_mobile.fxml and the status "Library loaded".
        if (switchToTab(tabName)) {
            String fxmlPath = "/fxml/" + tabName + "_mobile.fxml";
            loadTabContent(fxmlPath, capitalize(tabName));
        }
    }

    /**
     * Handle mobile overlay show/hide via NavigationUtil.
     * 
     * @param overlayName Name of overlay
     * @param shouldShow True to show, false to hide
     */
    private void handleMobileOverlay(String overlayName, boolean shouldShow) {
        logger.debug("MainController: {} overlay: {}", shouldShow ? "Showing" : "Hiding", overlayName);
        
        if (shouldShow) {
            showOverlay(overlayName);
        } else {
            hideOverlay();
        }
    }

    /**
     * Show mobile overlay.
     */
    private void showOverlay(String overlayName) {
        // The container exists only after mobile setup has run; without it the request is logged
        // and dropped.
        if (overlayContainer == null) {
            logger.error("MainController: Cannot show overlay - container not initialized");
            return;
        }

        try {
            // Load overlay FXML
            String fxmlPath = "/fxml/" + overlayName + ".fxml";
            // The path is built from the raw overlay name, so "practicePlan_mobile" resolves to
            // /fxml/practicePlan_mobile.fxml on the classpath.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Node overlayContent = loader.load();

            // Add to overlay container
            overlayContainer.getChildren().clear();
            // Clearing first keeps a single overlay in the container, so a new request replaces
            // the previous one instead of stacking on it.
            overlayContainer.getChildren().add(overlayContent);
            logger.debug("overlayContent is {}",overlayContent.toString());

            // Show overlay
            overlayContainer.setVisible(true);
            overlayContainer.setManaged(true);

            logger.debug("MainController: Overlay shown: {}", overlayName);

        } catch (IOException e) {
            logger.error("MainController: Error loading overlay: {}", overlayName, e);
            DialogStyleUtil.createErrorAlert("Load Error", "Failed to load overlay", "Could not find: " + overlayName + ".fxml")
                    .show();
        }
    }

    /**
     * Show overlay with data and get controller for initialization.
     * 
     * Allows passing data to the overlay controller.
     * 
     * @param overlayName Name of the overlay FXML file
     * @param dataInitializer Callback to initialize overlay data
     */
    public void showOverlayWithData(String overlayName, Consumer<Object> dataInitializer) {
        try {
            String fxmlPath = "/fxml/" + overlayName + ".fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Node overlayContent = loader.load();
            
            // FXMLLoader has already injected fields and run the overlay controller's initialize
            // during load. The callback therefore receives a ready controller, typed as Object,
            // and must cast it itself.
            Object controller = loader.getController();
            
            // Initialize overlay with data
            if (dataInitializer != null && controller != null) {
                dataInitializer.accept(controller);
            }
            
            // setAll replaces any current overlay in one step, with the same effect as the
            // clear-then-add in showOverlay.
            overlayContainer.getChildren().setAll(overlayContent);
            overlayContainer.setVisible(true);
            overlayContainer.setManaged(true);

            logger.info("MainController: Overlay shown (with data): {}", overlayName);

        } catch (IOException e) {
            logger.error("MainController: Error loading overlay: {}", overlayName, e);
            DialogStyleUtil.createErrorAlert("Load Error", "Failed to load overlay", "Could not find: " + overlayName + ".fxml")
                    .show();
        }
    }

    /**
     * Hide mobile overlay.
     */
    private void hideOverlay() {
        if (overlayContainer != null) {
            // Removing the children releases the overlay node, so the next show loads a fresh
            // instance from FXML.
            overlayContainer.getChildren().clear();
            overlayContainer.setVisible(false);
            overlayContainer.setManaged(false);

            logger.info("MainController: Overlay hidden");
        }
    }

    // ============= HELPER METHODS =============

    private boolean switchToTab(String tabName) {
        // Reselecting the active tab returns false so callers skip the reload. currentTab is
        // updated before loading starts, which is why loadTabContent resets it after an IO
        // failure.
        if (tabName.equals(currentTab)) {
            return false;
        }

        updateTabButtonStyles(tabName);
        currentTab = tabName;
        return true;
    }

    private void updateTabButtonStyles(String activeTabName) {
        clearAllTabStyles();

        // A name outside the five known tabs only clears the styles, leaving no button
        // highlighted; each case also tolerates a button that the loaded FXML does not declare.
        switch (activeTabName) {
            case "dashboard":
                if (dashboardTab != null) dashboardTab.getStyleClass().add("active-tab");
                break;
            case "library":
                if (libraryTab != null) libraryTab.getStyleClass().add("active-tab");
                break;
            case "concerts":
                if (concertsTab != null) concertsTab.getStyleClass().add("active-tab");
                break;
            case "stats":
                if (statsTab != null) statsTab.getStyleClass().add("active-tab");
                break;
            case "settings":
                if (settingsTab != null) settingsTab.getStyleClass().add("active-tab");
                break;
        }
    }

    private void clearAllTabStyles() {
        // remove takes out one occurrence of "active-tab", and updateTabButtonStyles clears before
        // it adds, so each button carries the class at most once.
        if (dashboardTab != null) dashboardTab.getStyleClass().remove("active-tab");
        if (libraryTab != null) libraryTab.getStyleClass().remove("active-tab");
        if (concertsTab != null) concertsTab.getStyleClass().remove("active-tab");
        if (statsTab != null) statsTab.getStyleClass().remove("active-tab");
        if (settingsTab != null) settingsTab.getStyleClass().remove("active-tab");
    }

    private void loadTabContent(String fxmlPath, String tabName) {
        try {
            URL resource = getClass().getResource(fxmlPath);
            // A missing resource is raised as DatabaseException so it reaches the second catch and
            // its "Missing Content" dialog, separately from FXML loading errors.
            if (resource == null) {
                throw new DatabaseException("FXML resource not found: " + fxmlPath);
            }

            FXMLLoader loader = new FXMLLoader(resource);
            Node content = loader.load();

            if (contentArea != null) {
                contentArea.getChildren().clear();
                contentArea.getChildren().add(content);
                // Vgrow ALWAYS lets the tab view stretch to the full height of contentArea.
                VBox.setVgrow(content, Priority.ALWAYS);

                currentTabContent = content;
            }

            setStatus(tabName + " loaded");
            logger.debug("MainController: Loaded {} from {}", tabName, fxmlPath);

        } catch (IOException e) {
            logger.error("MainController: Failed to load tab: {}", fxmlPath, e);
            setStatus("Error loading " + tabName);
            currentTab = null; // clicking the tab again tries again

            Alert alert = DialogStyleUtil.createErrorAlert(
                    "Load Error",
                    "Failed to load " + tabName,
                    "Could not load the interface.\nPlease try again or restart the application."
            );
            DialogStyleUtil.makeDialogResponsive(alert);
            alert.show();

        } catch (DatabaseException e) {
            logger.error("MainController: Database exception: {}", e.getMessage(), e);
            // Unlike the IOException branch, currentTab keeps the new name here, so switchToTab
            // skips a repeat selection of the same tab until another tab is chosen.
            setStatus("Error: " + tabName + " not available");

            Alert alert = DialogStyleUtil.createErrorAlert(
                    "Missing Content",
                    "Unable to load " + tabName,
                    "Application files may be incomplete.\nPlease reinstall or contact support."
            );
            DialogStyleUtil.makeDialogResponsive(alert);
            alert.show();
        }
    }

    private void setStatus(String message) {
        // Skipped without error when the current FXML has no status label.
        if (statusLabel != null) {
            statusLabel.setText(message);
        }
    }

    // ============= UTILITY METHODS =============

    /**
     * Open practice session overlay (mobile only).
     * 
     * This is a convenience method for opening the practice plan overlay.
     * In desktop mode an error is logged since this feature is mobile-only.
     */
    public void openPracticeSession() {
        if (isMobile) {
            // Goes through NavigationUtil rather than calling showOverlay directly, so the request
            // reaches handleMobileOverlay through the registered overlay listener.
            NavigationUtil.getInstance().showOverlay("practicePlan_mobile");
        } else {
            logger.error("MainController: Practice session overlay only available in mobile mode");
        }
    }

    /**
     * Get current active tab.
     */
    public String getCurrentTab() {
        // Null until the first successful switchToTab, and null again after a tab load fails with
        // an IOException.
        return currentTab;
    }

    /**
     * Check if running in mobile mode.
     */
    public boolean isMobile() {
        return isMobile;
    }

    /**
     * Capitalize first letter of string.
     */
    private String capitalize(String str) {
        // Null and empty input are returned unchanged; otherwise only the first character is
        // uppercased, so "concerts" becomes "Concerts".
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
