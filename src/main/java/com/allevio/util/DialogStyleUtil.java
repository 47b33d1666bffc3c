package com.allevio.util;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for applying consistent dark theme and responsive styling to
 * dialogs, scenes, and windows.
 * 
 * This ensures that all dialogs and scenes in the application match the main
 * dark theme, regardless of which controller or package they're created from.
 * 
 * Usage:
 * 
 * <pre>
 * // Option 1: Just apply dark theme
 * Dialog<String> dialog = new Dialog<>();
 * DialogStyleUtil.applyDarkTheme(dialog);
 * 
 * // Option 2: Apply dark theme AND make responsive
 * Dialog<String> dialog = new Dialog<>();
 * DialogStyleUtil.applyDarkThemeAndMakeResponsive(dialog);
 * 
 * // Option 3: Apply to Scene
 * Scene scene = new Scene(root);
 * DialogStyleUtil.applyDarkTheme(scene);
 * 
 * // Option 4: Apply to Alert
 * Alert alert = new Alert(Alert.AlertType.ERROR);
 * DialogStyleUtil.applyDarkThemeAndMakeResponsive(alert);
 * </pre>
 * 
 * @see ResponsiveUtil
 */
public class DialogStyleUtil {

    private static final Logger logger = LoggerFactory.getLogger(DialogStyleUtil.class);

    /**
     * The leading slash makes Class.getResource resolve this from the classpath root rather than
     * from this package.
     */
    private static final String STYLESHEET_PATH = "/css/styles.css";
    private static final Color DARK_BACKGROUND = Color.rgb(26, 35, 50); // #1a2332

    /**
     * Private constructor to prevent instantiation
     */
    private DialogStyleUtil() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError("Utility class should not be instantiated");
    }

    // ==================== APPLY DARK THEME ONLY ====================

    /**
     * Apply dark theme stylesheet to a Scene.
     * Use this for Scenes and windows.
     * 
     * @param scene Scene to style
     */
    public static void applyDarkTheme(Scene scene) {
        if (scene == null) {
            return;
        }

        try {
            // The fill is set before the stylesheet lookup, so a Scene still gets the dark
            // background when the stylesheet resource is missing.
            scene.setFill(DARK_BACKGROUND);

            // Load stylesheet
            java.net.URL stylesheetResource = DialogStyleUtil.class.getResource(STYLESHEET_PATH);
            if (stylesheetResource == null) {
                logger.error("Warning: Dark theme stylesheet not found in applyDarkTheme: " + STYLESHEET_PATH);
                return;
            }

            // The external-form URL is the key for the duplicate check, so repeated calls add the
            // stylesheet at most once.
            String stylesheetUrl = stylesheetResource.toExternalForm();

            // Add stylesheet if not already present
            if (!scene.getStylesheets().contains(stylesheetUrl)) {
                scene.getStylesheets().add(stylesheetUrl);
            }

            logger.debug("Dark theme applied to Scene");

        } catch (Exception e) {
            // Failures are logged and swallowed; the scene keeps whatever part of the styling was
            // applied before the error.
            logger.error("Failed to apply dark theme: " + e.getMessage());
        }
    }

    /**
     * Apply dark theme stylesheet to a Dialog.
     * Wrapper that applies to the Dialog's DialogPane.
     * 
     * @param dialog Dialog to style
     */
    public static void applyDarkTheme(Dialog<?> dialog) {
        if (dialog != null && dialog.getDialogPane() != null) {
            applyDarkTheme(dialog.getDialogPane());
        }
    }

    /**
     * Apply dark theme stylesheet to an Alert.
     * Wrapper that applies to the Alert's DialogPane.
     * 
     * @param alert Alert to style
     */
    public static void applyDarkTheme(Alert alert) {
        // Alert arguments bind to this overload instead of the Dialog one because Java picks the
        // most specific parameter type. Both overloads end in the DialogPane version.
        if (alert != null && alert.getDialogPane() != null) {
            applyDarkTheme(alert.getDialogPane());
        }
    }

    /**
     * Apply dark theme stylesheet to a DialogPane.
     * Helper method used by other methods.
     * 
     * @param dialogPane DialogPane to style
     */
    public static void applyDarkTheme(DialogPane dialogPane) {
        // Unlike the Scene version, no background fill is set here; the pane's colours come only
        // from the stylesheet.
        if (dialogPane == null) {
            return;
        }

        try {
            // Load stylesheet
            java.net.URL stylesheetResource = DialogStyleUtil.class.getResource(STYLESHEET_PATH);
            if (stylesheetResource == null) {
                logger.error("Warning: Dark theme stylesheet not found: " + STYLESHEET_PATH);
                return;
            }

            String stylesheetUrl = stylesheetResource.toExternalForm();

            // Add stylesheet if not already present
            if (!dialogPane.getStylesheets().contains(stylesheetUrl)) {
                dialogPane.getStylesheets().add(stylesheetUrl);
            }

            // Add style class for CSS targeting
            if (!dialogPane.getStyleClass().contains("dialog-pane")) {
                // A DialogPane normally carries this class already; the check keeps it from being
                // added twice.
                dialogPane.getStyleClass().add("dialog-pane");
            }

        } catch (Exception e) {
            logger.error("Failed to apply dark theme to dialog: " + e.getMessage());
        }
    }

    // ==================== MAKE DIALOG RESPONSIVE ONLY ====================

    /**
     * Make a Dialog responsive based on device type.
     * 
     * Sizing behavior:
     * 
     * - Mobile: 95% width, 95% height
     * - Tablet: 80% width, 85% height
     * - Desktop: No size constraints (normal behavior)
     * 
     * @param dialog Dialog to style
     */
    public static void makeDialogResponsive(Dialog<?> dialog) {
        // isMobile is tested before isTablet, so a screen that matches both gets mobile sizing.
        if (dialog == null || dialog.getDialogPane() == null) {
            return;
        }

        DialogPane dialogPane = dialog.getDialogPane();

        // --- DEBUG LOGGING ---
        logger.debug("=== DIALOG RESPONSIVE DEBUG ===");
        logger.debug("Screen Width: " + ResponsiveUtil.getScreenWidth());
        logger.debug("Screen Height: " + ResponsiveUtil.getScreenHeight());
        logger.debug("Is Mobile: " + ResponsiveUtil.isMobile());
        // ---------------------

        if (ResponsiveUtil.isMobile()) {
            // MOBILE: Use 95% of screen width using CSS
            double targetWidth = ResponsiveUtil.getScreenWidth() * 0.95;
            // Example for a 375×812 screen: width 356.25, max height 771.4, content width 316.25
            // after the 40px subtraction.
            double targetHeight = ResponsiveUtil.getScreenHeight() * 0.95;

            logger.debug(">>> Applying MOBILE sizing <<<");

            // Min, max and pref width all get the same value, which pins the pane to exactly that
            // width. Height only gets a ceiling.
            logger.debug("Target Width makeDialogResponsive: " + targetWidth);

            // Apply CSS to force width/height, overriding defaults
            // We use setStyle to ensure it overrides the specific class properties
            dialogPane.setStyle("-fx-min-width: " + targetWidth + "px; " +
                    "-fx-max-width: " + targetWidth + "px; " +
                    "-fx-pref-width: " + targetWidth + "px; " +
                    "-fx-max-height: " + targetHeight + "px;");

            // Force the CONTENT width to fill the dialog
            if (dialogPane.getContent() != null && dialogPane.getContent() instanceof javafx.scene.layout.Region content) {

                // Force content to fill the available dialog width (minus padding)
                content.setStyle("-fx-max-width: " + (targetWidth - 40) + "px; " + // 40px horizontal padding
                                                                                   // (20px * 2)
                        "-fx-pref-width: " + (targetWidth - 40) + "px;");
            }

            logger.debug("Forced CSS width to: " + targetWidth + "px");

            ResponsiveUtil.debugLog("Dialog made responsive for Mobile via CSS");

        } else if (ResponsiveUtil.isTablet()) {
            // TABLET: 80% width, 85% height
            double targetWidth = ResponsiveUtil.getScreenWidth() * 0.8;
            double targetHeight = ResponsiveUtil.getScreenHeight() * 0.85;

            logger.debug(">>> Applying TABLET sizing <<<");
            logger.debug("Target Width: " + targetWidth);

            // setStyle replaces the pane's whole inline style string, so any earlier inline style
            // is discarded. Example for 768×1024: width 614.4, max height 870.4.
            dialogPane.setStyle("-fx-min-width: " + targetWidth + "px; " +
                    "-fx-max-width: " + targetWidth + "px; " +
                    "-fx-pref-width: " + targetWidth + "px; " +
                    "-fx-max-height: " + targetHeight + "px;");

            // Force content width for Tablet too
            if (dialogPane.getContent() != null && dialogPane.getContent() instanceof javafx.scene.layout.Region content) {
                // Only Region content can take these width properties; content of any other type
                // is left unsized.
                content.setStyle("-fx-max-width: " + (targetWidth - 40) + "px; " +
                        "-fx-pref-width: " + (targetWidth - 40) + "px;");
            }

            ResponsiveUtil.debugLog("Dialog made responsive for Tablet via CSS");

        } else {
            // Desktop leaves any existing inline style and size on the pane untouched.
            logger.debug(">>> DESKTOP - No responsive sizing applied <<<");
            ResponsiveUtil.debugLog("Dialog sizing unchanged for Desktop");
        }
        logger.debug("===============================");
    }

    /**
     * Make a Dialog responsive with custom sizing for mobile and tablet.
     * 
     * @param dialog        Dialog to style
     * @param mobilePercent Mobile width percentage (0.0-1.0, e.g., 0.95 = 95%)
     * @param tabletPercent Tablet width percentage (0.0-1.0, e.g., 0.85 = 85%)
     */
    public static void makeDialogResponsive(Dialog<?> dialog, double mobilePercent, double tabletPercent) {
        if (dialog == null || dialog.getDialogPane() == null) {
            return;
        }

        DialogPane dialogPane = dialog.getDialogPane();

        // Only the width follows the arguments; max height is always 0.9 on mobile and 0.85 on
        // tablet. The percentages are not range-checked, so 1.2 sizes wider than the screen.
        // Example: 0.9 on a 360-wide screen gives 324.
        if (ResponsiveUtil.isMobile()) {
            dialogPane.setMinWidth(ResponsiveUtil.getScreenWidth() * mobilePercent);
            dialogPane.setMaxWidth(ResponsiveUtil.getScreenWidth() * mobilePercent);
            dialogPane.setPrefWidth(ResponsiveUtil.getScreenWidth() * mobilePercent);
            dialogPane.setMaxHeight(ResponsiveUtil.getScreenHeight() * 0.9);

            ResponsiveUtil.debugLog("Dialog made responsive with custom width for Mobile: " +
                    (mobilePercent * 100) + "%");

        } else if (ResponsiveUtil.isTablet()) {
            dialogPane.setMinWidth(ResponsiveUtil.getScreenWidth() * tabletPercent);
            dialogPane.setMaxWidth(ResponsiveUtil.getScreenWidth() * tabletPercent);
            dialogPane.setPrefWidth(ResponsiveUtil.getScreenWidth() * tabletPercent);
            dialogPane.setMaxHeight(ResponsiveUtil.getScreenHeight() * 0.85);

            ResponsiveUtil.debugLog("Dialog made responsive with custom width for Tablet: " +
                    (tabletPercent * 100) + "%");
        }
    }

    // ==================== COMBINED METHODS ====================

    /**
     * Apply dark theme AND make dialog responsive.
     * This is typically what you want for all dialogs.
     * 
     * @param dialog Dialog to style and make responsive
     */
    public static void applyDarkThemeAndMakeResponsive(Dialog<?> dialog) {
        // Both calls do their own null checks, so a null dialog makes this a no-op.
        applyDarkTheme(dialog);
        makeDialogResponsive(dialog);
    }

    /**
     * Apply dark theme AND make Alert responsive.
     * Convenience method for Alert (which is a subclass of Dialog).
     * 
     * @param alert Alert to style and make responsive
     */
    public static void applyDarkThemeAndMakeResponsive(Alert alert) {
        applyDarkTheme(alert);
        makeDialogResponsive(alert); // Alert extends Dialog
    }

    // ==================== UTILITY METHODS ====================

    /**
     * Clear all styles from a dialog
     * 
     * @param dialog Dialog to clear
     */
    public static void clearStyles(Dialog<?> dialog) {
        if (dialog != null && dialog.getDialogPane() != null) {
            // Only stylesheets are removed. Inline styles set by makeDialogResponsive and added
            // style classes remain.
            dialog.getDialogPane().getStylesheets().clear();
        }
    }

    /**
     * Check if dialog has dark theme applied
     * 
     * @param dialog Dialog to check
     * @return true if dark theme is applied
     */
    public static boolean hasDarkTheme(Dialog<?> dialog) {
        // This looks for the same external URL string that applyDarkTheme adds. It returns false
        // instead of throwing when the resource is missing or the lookup fails.
        if (dialog == null || dialog.getDialogPane() == null) {
            return false;
        }

        try {
            java.net.URL resource = DialogStyleUtil.class.getResource(STYLESHEET_PATH);
            if (resource == null) {
                return false;
            }
            String stylesheetUrl = resource.toExternalForm();
            return dialog.getDialogPane().getStylesheets().contains(stylesheetUrl);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create an error alert with dark theme.
     */
    public static Alert createErrorAlert(String title, String message) {
        // Null header text removes the header area. This overload is themed but not resized,
        // unlike createInfoAlert(title, message).
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create an info alert with dark theme and responsive behavior
     * 
     * @param title   Alert title
     * @param message Message to display (can be long)
     * @return Styled and responsive Alert
     */
    public static Alert createInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);

        // Use a wrapping Label as content instead of setContentText()
        Label contentLabel = new Label(message);

        // A wrapping Label is used instead of plain content text so long messages wrap to the
        // width that makeDialogResponsive fixes.
        contentLabel.setWrapText(true);

        // Let the label fill the available width
        contentLabel.setMaxWidth(Double.MAX_VALUE);

        // Add padding
        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(contentLabel);
        content.setPadding(new Insets(10));

        // Content must be set before makeDialogResponsive runs, so that its Region width rule
        // reaches this VBox.
        alert.getDialogPane().setContent(content);

        applyDarkTheme(alert);
        makeDialogResponsive(alert);
        return alert;
    }

    /**
     * Create a warning alert with dark theme
     */
    public static Alert createWarningAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create a confirmation alert with dark theme
     */
    public static Alert createConfirmationAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create an error alert with header and dark theme
     */
    public static Alert createErrorAlert(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create an info alert with header and dark theme
     */
    public static Alert createInfoAlert(String title, String header, String message) {
        // Unlike the two-argument version, this uses plain content text and applies no responsive
        // sizing.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create a confirmation alert with header and dark theme
     */
    public static Alert createConfirmationAlert(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create a warning alert with header and dark theme
     */
    public static Alert createWarningAlert(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        applyDarkTheme(alert);
        return alert;
    }

    /**
     * Create a dialog with list content (for features, tips, etc.) 
     * 
     * @param title Dialog title
     * @param header Dialog header
     * @param items List of items to display
     * @return Styled Dialog
     */
    public static Dialog<Void> createSimpleListDialog(String title, String header, List<String> items) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(header);

        // A null items list throws NullPointerException from the loop. An empty list gives a
        // dialog with no rows.
        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(10.0);
        content.setPadding(new Insets(20.0));
        for (String item : items) {
            Label label = new Label(item);
            content.getChildren().add(label);
        }

        javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(content);
        // FitToWidth resizes the VBox to the viewport width, so long lists scroll only vertically.
        scrollPane.setFitToWidth(true);

        dialog.getDialogPane().setContent(scrollPane);
        // Without a button type the user has no way to close the dialog.
        dialog.getDialogPane().getButtonTypes().add(javafx.scene.control.ButtonType.OK);

        applyDarkTheme(dialog);
        return dialog;
    }
}
