/*
 * Decides what the welcome screen offers from the license state and sends the user either straight
 * to the main application or through a trial or license flow. initialize first runs
 * LicenseConfig.initialize, then configureWelcomeScreen: full access loads the main application at
 * once, an expired trial gets purchase and license-key options without a trial button, and anyone
 * else gets the trial and password buttons. Button handlers start a trial, open the license entry
 * dialog, or open policy and purchase links in the system browser, showing the address in an alert
 * when browsing is unavailable. Every alert goes through DialogStyleUtil and blocks with
 * showAndWait before the flow continues.
 */
package com.allevio.controller;

import com.allevio.AlleVioApp;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.MobileTestingConfig;
import com.allevio.util.ResponsiveUtil;

import java.awt.Desktop;
import java.net.URI;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeController {

    private static final Logger logger = LoggerFactory.getLogger(WelcomeController.class);

    @FXML
    private Button startTrialButton;

    @FXML
    private Button passwordButton;

    @FXML
    private Hyperlink privacyLink;

    @FXML
    private Hyperlink termsLink;

    @FXML
    private Button purchaseButton;

    @FXML
    private Label welcomeSubtitle;

    @FXML
    private Label welcomeTitle;

    @FXML
    private Label subtextLabel;

    /**
     * Stays null until setStage is called after FXML loading; onStartTrial reads its size and
     * onEnterLicense uses it as the dialog owner.
     */
    private Stage welcomeStage;

    @FXML
    private void initialize() {
        logger.debug("WelcomeController: Initializing welcome screen");

        logger.debug("=== LICENSE DEBUG BEFORE INIT ===");
        // Secrets are only reported as present or absent
        logger.debug("System property app.colleaguePassword: {}",
                System.getProperty("app.colleaguePassword") != null ? "[set]" : null);
        logger.debug("System property app.licenseKey: {}",
                System.getProperty("app.licenseKey") != null ? "[set]" : null);
        // Unlike the two properties above, the email value itself is written to the log.
        logger.debug("System property app.userEmail: {}", System.getProperty("app.userEmail"));
        logger.debug("=============================");

        // Has to run before any LicenseConfig query, both the ones logged below and those in
        // configureWelcomeScreen.
        LicenseConfig.initialize();

        logger.debug("=== LICENSE DEBUG AFTER INIT ===");
        logger.debug("License Type: {}", LicenseConfig.getLicenseType());
        logger.debug("Has Full Access: {}", LicenseConfig.hasFullAccess());
        logger.debug("Is Trial Mode: {}", LicenseConfig.isTrialMode());
        logger.debug("============================");

        // Check license status and configure screen accordingly
        configureWelcomeScreen();

        logger.debug("WelcomeController: Initialization complete");
    }

    public void setStage(Stage stage) {
        this.welcomeStage = stage;
        logger.debug("WelcomeController: Stage reference set");
    }

    /**
     * Only one of three layouts is applied; full access skips the welcome content and opens the
     * main application.
     */
    private void configureWelcomeScreen() {
        // Check if user already has valid full access
        if (LicenseConfig.hasFullAccess()) {
            logger.info("User already has valid license, skipping welcome screen");
            // Runs during initialize, before setStage, so this path must not depend on
            // welcomeStage.
            loadMainApplication();
            return;
        }

        // Check if trial has expired
        boolean isExpiredTrial = LicenseConfig.isTrialMode() && LicenseConfig.isTrialExpired();

        // An expired trial takes precedence; any other state without full access is treated as a
        // new user.
        if (isExpiredTrial) {
            logger.info("Configuring welcome screen for expired trial");
            configureExpiredTrialScreen();
        } else {
            logger.info("Configuring welcome screen for new user");
            configureNewUserScreen();
        }

        logger.debug("Welcome screen configured for license acquisition");
    }

    /**
     * Each control is null-checked so the FXML may leave it out; title and subtitle keep their
     * FXML text here and the purchase button is not touched.
     */
    private void configureNewUserScreen() {
        // Show trial option
        if (startTrialButton != null) {
            startTrialButton.setVisible(true);
            startTrialButton.setManaged(true);
        }

        // Show password option
        if (passwordButton != null) {
            passwordButton.setVisible(true);
            passwordButton.setManaged(true);
            // Always show "I have a password" for colleague access
            if (isColleagueAccessAvailable()) {
                // isColleagueAccessAvailable always returns true, so new users see this label;
                // both labels lead to onPasswordUnlock and then to the same license entry dialog.
                passwordButton.setText("I have a password");
            } else {
                passwordButton.setText("Enter License Key");
            }
        }
    }

    private void configureExpiredTrialScreen() {
        // Update messaging to acknowledge expired trial
        if (welcomeSubtitle != null) {
            welcomeSubtitle.setText("Trial Expired");
        }

        if (welcomeTitle != null) {
            welcomeTitle.setText("Purchase License to Continue");
        }

        // Hide trial button for expired users
        if (startTrialButton != null) {
            startTrialButton.setVisible(false);
            startTrialButton.setManaged(false);
        }

        // Show purchase button for expired trial users
        if (purchaseButton != null) {
            purchaseButton.setVisible(true);
            purchaseButton.setManaged(true);
        }

        // Show password option for expired trial users
        if (passwordButton != null) {
            passwordButton.setVisible(true);
            passwordButton.setManaged(true);
            // Expired-trial users always get the license-key wording rather than the
            // colleague-password wording.
            passwordButton.setText("Enter License Key");
        }
    }

    private boolean isColleagueAccessAvailable() {
        // Always return true to show "I have a password" button
        return true;
    }

    @FXML
    private void onStartTrial() {
        logger.info("User selected: Start Free Trial");

        // Check if trial has expired
        if (LicenseConfig.isTrialMode() && LicenseConfig.isTrialExpired()) {
            // An expired trial cannot be restarted; the user gets a warning and
            // initializeTrialMode is never called.
            showTrialAlreadyUsedMessage();
            return;
        }

        try {
            // Initialize trial mode
            LicenseConfig.initializeTrialMode();

            // State is checked again after initializeTrialMode, and if it did not produce an
            // unexpired trial nothing further happens, with no alert and no navigation.
            if (LicenseConfig.isTrialMode() && !LicenseConfig.isTrialExpired()) {
                // Trial started successfully
                logger.debug("=== WINDOWS RESPONSIVE DEBUG ===");
                logger.debug("ResponsiveUtil.isMobile(): {}", ResponsiveUtil.isMobile());
                logger.debug("MobileTestingConfig.isEnabled(): {}", MobileTestingConfig.isEnabled());
                logger.debug("Screen bounds: {}", Screen.getPrimary().getBounds());
                // Dereferences welcomeStage, so setStage must have been called; otherwise the
                // NullPointerException lands in the catch below and the user sees the activation
                // failure alert.
                logger.debug("Welcome stage size: {}x{}", welcomeStage.getWidth(), welcomeStage.getHeight());
                logger.debug("===========================");
                
                // The welcome alert blocks until dismissed, and only then is the main application
                // loaded.
                showTrialWelcomeMessage();
                loadMainApplication();
            }
        } catch (Exception e) {
            logger.error("Failed to start trial mode", e);

            showErrorMessage("Trial Activation Failed",
                    "Unable to start trial mode. Please try again or contact support.");
        }
    }

    private void showTrialWelcomeMessage() {
        // The remaining-day count fills the %d in the message, e.g. 14 gives "You have 14 days of
        // full access".
        int remainingDays = LicenseConfig.getRemainingTrialDays();

        Alert alert = DialogStyleUtil.createInfoAlert(
                "Welcome to Repertoire Manager! \ud83c\udfb5",
                "Your free trial has started",
                String.format(
                        "You have %d days of full access to all features.\n\nEnjoy exploring Repertoire Manager!",
                        remainingDays));
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();

        logger.info("Trial welcome message shown - {} days remaining", remainingDays);
    }

    /**
     * Same kind of warning as showTrialAlreadyUsedMessage, without the dark theme applied there.
     */
    private void showTrialExpiredMessage() {
        Alert alert = DialogStyleUtil.createWarningAlert(
                "Trial Period Expired",
                "Your free trial has ended",
                "To continue using Repertoire Manager with full features, please purchase a license or enter your colleague access password.");
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();
        logger.info("Trial expired message shown");
    }

    @FXML
    private void onPasswordUnlock() {
        logger.info("User selected: License entry");
        // Whatever label the button shows, this always opens the license entry dialog.
        onEnterLicense(); // Always use license entry dialog
    }

    private void showTrialAlreadyUsedMessage() {
        Alert alert = DialogStyleUtil.createWarningAlert(
                "Trial Already Used",
                "Your free trial has expired",
                "You've already used your free trial. To continue using Repertoire Manager with full features, please purchase a license or enter your colleague access password.");
        DialogStyleUtil.makeDialogResponsive(alert);
        // This alert alone also gets the dark theme applied to its dialog scene.
        DialogStyleUtil.applyDarkTheme(alert.getDialogPane().getScene());
        alert.showAndWait();

        logger.info("Trial already used message shown to expired user");
    }

    @FXML
    private void onPurchaseLicense() {
        logger.info("User selected: Purchase License");
        // The purchase address comes from LicenseConfig, unlike the fixed policy and terms links
        // below.
        openURL(LicenseConfig.getPurchaseUrl());
    }


    /**
     * Shows the modal license dialog owned by welcomeStage and opens the main application only for
     * a result that is both valid and active.
     */
    private void onEnterLicense() {
        logger.info("User selected: Enter License Key");
        
        try {
            // Show the license entry dialog
            LicenseConfig.LicenseResult result = 
                LicenseEntryDialogController.showDialog(welcomeStage);
            
            // A null result leaves the welcome screen unchanged.
            if (result != null) {
                if (result.isValid && result.isActive) {
                    // License is valid and active
                    showLicenseSuccessMessage(result.userEmail);
                    loadMainApplication();
                    logger.info("Freemius license activated successfully for: {}", result.userEmail);
                } else {
                    // A failed result is only logged here and no alert is shown from this method.
                    logger.warn("License validation failed: {}", result.errorMessage);
                }
            }
            
        } catch (Exception e) {
            logger.error("Error showing license entry dialog", e);
            showErrorMessage("Dialog Error", "Unable to show license entry dialog. Please try again.");
        }
    }

    /**
     * Validates a key and email directly through LicenseConfig.setLicense and, unlike
     * onEnterLicense, shows an error alert when the result is not valid and active.
     */
    private void validateFreemiusLicense(String licenseKey, String userEmail) {
        logger.info("Direct license validation for: {}", userEmail);
        
        try {
            // Validate the license through LicenseConfig
            LicenseConfig.LicenseResult result = LicenseConfig.setLicense(licenseKey, userEmail);
            
            // Validity and activity are both required; a valid but inactive license counts as a
            // failure.
            if (result.isValid && result.isActive) {
                // License is valid and active
                showLicenseSuccessMessage(userEmail);
                loadMainApplication();
                logger.info("Direct license validation successful for: {}", userEmail);
            } else {
                // License validation failed
                showLicenseErrorMessage(result.errorMessage);
                logger.warn("Direct license validation failed: {}", result.errorMessage);
            }
            
        } catch (Exception e) {
            logger.error("Error in direct license validation", e);
            showErrorMessage("License Validation Error", 
                "Unable to validate license. Please check your internet connection and try again.");
        }
    }
    
    private void showLicenseSuccessMessage(String userEmail) {
        Alert alert = DialogStyleUtil.createInfoAlert(
                "License Activated! \ud83c\udfb5",
                "Welcome to Repertoire Manager Pro",
                String.format("Your license has been activated for: %s\n\nYou now have full access to all features!", userEmail));
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();
    }
    
    private void showLicenseErrorMessage(String errorMessage) {
        Alert alert = DialogStyleUtil.createErrorAlert(
                "License Validation Failed",
                "Unable to activate license",
                String.format("Error: %s\n\nPlease check your license key and email, or contact support.", errorMessage));
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();
    }

    /**
     * Every successful path ends here; if AlleVioApp.showMainApplication throws, an alert is shown
     * and the welcome screen stays open.
     */
    private void loadMainApplication() {
        logger.info("Loading main application - license type: {}", LicenseConfig.getLicenseType());

        try {
            // Load main application
            AlleVioApp.showMainApplication();
        } catch (Exception e) {
            logger.error("Failed to load main application", e);
            showErrorMessage("Application Error",
                    "Unable to load the main application. Please restart and try again.");
        }
    }

    @FXML
    private void onPrivacyPolicy() {
        logger.debug("Opening privacy policy link");
        openURL("https://vendor-site.example/privacy-policy");
    }

    @FXML
    private void onTermsOfService() {
        logger.debug("Opening terms of service link");
        openURL("https://vendor-site.example/terms-of-service");
    }

    /**
     * Opens the address in the system browser when the desktop supports browsing, otherwise shows
     * it in an info alert; a malformed address or browse failure becomes an error alert.
     */
    private void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                logger.debug("Opened URL in browser: {}", url);
            } else {
                // Fallback - show URL in alert
                showInfoMessage("Link", "Please visit: " + url);
                logger.debug("Desktop not supported, showed URL to user: {}", url);
            }
        } catch (Exception e) {
            logger.error("Failed to open URL: {}", url, e);
            showErrorMessage("Link Error", "Unable to open link: " + url);
        }
    }

    /**
     * Error and info alerts share the same responsive styling before blocking on showAndWait.
     */
    private void showErrorMessage(String title, String message) {
        Alert alert = DialogStyleUtil.createErrorAlert(title, message);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();
    }

    private void showInfoMessage(String title, String message) {
        Alert alert = DialogStyleUtil.createInfoAlert(title, message);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();
    }
}
