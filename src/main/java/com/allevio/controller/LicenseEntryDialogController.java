/*
 * Collects a license key and email in a modal window and validates and activates them through
 * LicenseConfig.setLicense. The static showDialog loads the mobile or desktop FXML, builds a
 * window-modal stage owned by the parent, hands that stage to the controller and blocks in
 * showAndWait. When the window closes, it returns whatever result the controller holds. If the
 * FXML cannot be loaded, two plain text-input dialogs collect the same values and another
 * LicenseConfig validation method checks them instead.
 */
package com.allevio.controller;

import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.ResponsiveUtil;

import java.io.IOException;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the license key entry dialog.
 * Handles collection of email and license key from users.
 */
public class LicenseEntryDialogController {

    private static final Logger logger = LoggerFactory.getLogger(LicenseEntryDialogController.class);

    @FXML private TextField licenseKeyField;
    @FXML private TextField emailField;
    @FXML private Button validateButton;
    @FXML private Button cancelButton;

    private Stage dialogStage;
    /**
     * Null until onValidate runs. After a failed attempt it keeps the failed result, so closing
     * the window at that point returns that non-null result; only onCancel resets it to null.
     */
    private LicenseConfig.LicenseResult result;
    /**
     * Set to true only when the result is both valid and active.
     */
    private boolean licenseValidated = false;

    @FXML
    private void initialize() {
        logger.debug("LicenseEntryDialogController: Initializing");
        setupInputValidation();
        logger.debug("LicenseEntryDialogController: Initialization complete");
    }

    /**
     * Setup input validation bindings.
     */
    private void setupInputValidation() {
        // The binding disables the button while either field is empty. Whitespace-only text still
        // counts as filled, which is why onValidate trims and checks again.
        if (validateButton != null && licenseKeyField != null && emailField != null) {
            // Disable validate button when fields are empty
            validateButton.disableProperty().bind(
                licenseKeyField.textProperty().isEmpty()
                    .or(emailField.textProperty().isEmpty())
            );
        }
    }

    /**
     * Set the dialog stage.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Show the license entry dialog and return the result.
     *
     * @param parentStage The parent stage for modal behavior
     * @return LicenseResult containing the validation result, or null if cancelled
     */
    public static LicenseConfig.LicenseResult showDialog(Stage parentStage) {
        try {
            String fxmlPath = ResponsiveUtil.isMobile() ?
                "/fxml/licenseEntryDialog_mobile.fxml" :
                "/fxml/licenseEntryDialog.fxml";

            FXMLLoader loader = new FXMLLoader(LicenseEntryDialogController.class.getResource(fxmlPath));
            Parent root = loader.load();
            LicenseEntryDialogController controller = loader.getController();

            Stage dialogStage = new Stage();
            dialogStage.setTitle("Enter License Key");
            // WINDOW_MODAL blocks input only to the owner window given as parentStage.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(parentStage);
            dialogStage.initStyle(StageStyle.DECORATED);
            dialogStage.setResizable(false);

            Scene scene = new Scene(root);
            DialogStyleUtil.applyDarkTheme(scene);
            dialogStage.setScene(scene);

            // Must happen before showAndWait so that closeDialog has a stage to close from the
            // validate and cancel handlers.
            controller.setDialogStage(dialogStage);

            logger.debug("Showing license entry dialog");
            dialogStage.showAndWait();

            // Return the result from the controller
            return controller.getResult();

        } catch (IOException e) {
            logger.error("Failed to load license entry dialog", e);
            // Only IOException leads to the fallback; other failures propagate to the caller.
            return showFallbackDialog(parentStage);
        }
    }

    /**
     * Fallback dialog if FXML loading fails.
     */
    private static LicenseConfig.LicenseResult showFallbackDialog(Stage parentStage) {
        logger.warn("Using fallback license entry dialog");

        // Simple dialog using TextInputDialog
        TextInputDialog licenseDialog = new TextInputDialog();
        licenseDialog.setTitle("Enter License Key");
        licenseDialog.setHeaderText("Enter your Freemius license key");
        licenseDialog.setContentText("License Key:");
        DialogStyleUtil.makeDialogResponsive(licenseDialog);

        Optional<String> licenseResult = licenseDialog.showAndWait();
        // Cancelling either prompt returns null. Text entered in both is passed on as typed, with
        // no trimming or empty check.
        if (!licenseResult.isPresent()) {
            return null; // User cancelled
        }

        TextInputDialog emailDialog = new TextInputDialog();
        emailDialog.setTitle("Enter Email");
        emailDialog.setHeaderText("Enter your email address");
        emailDialog.setContentText("Email:");
        DialogStyleUtil.makeDialogResponsive(emailDialog);

        Optional<String> emailResult = emailDialog.showAndWait();
        if (!emailResult.isPresent()) {
            return null; // User cancelled
        }

        // Validate using Freemius
        return LicenseConfig.validateFreemiusLicense(licenseResult.get(), emailResult.get());
    }

    @FXML
    private void onValidate() {
        String licenseKey = licenseKeyField.getText().trim();
        String email = emailField.getText().trim();

        logger.info("Validating and activating license for: {}", email);

        // Catches whitespace-only input, which the disable binding lets through.
        if (licenseKey.isEmpty() || email.isEmpty()) {
            showValidationError("Please fill in both fields.");
            return;
        }

        // Unbind to allow manual control
        validateButton.disableProperty().unbind();
        // The disable property must be unbound first, because JavaFX throws when setting a bound
        // property.
        validateButton.setDisable(true);
        validateButton.setText("Validating...");

        try {
            showProgress("Contacting Freemius servers...");

            // Call setLicense which validates AND activates
            result = LicenseConfig.setLicense(licenseKey, email);

            hideProgress();

            // Success needs all three conditions: a non-null result, isValid and isActive. Any
            // other outcome shows an error and keeps the dialog open for another try.
            if (result != null && result.isValid && result.isActive) {
                // Success - license validated AND activated
                licenseValidated = true;
                logger.info("License activated and validated for: {}", email);
                closeDialog();
            } else {
                // Failed - show specific error
                String msg = (result != null && result.errorMessage != null && !result.errorMessage.isEmpty())
                    ? result.errorMessage
                    : "License validation failed.";
                // Uses the result's own error message when it is present and non-empty; otherwise
                // it falls back to a generic message.
                logger.warn("License validation failed: {}", msg);
                showValidationError(msg);
                resetValidateButton();
            }
        } catch (Exception e) {
            logger.error("Error during license validation", e);
            hideProgress();
            showValidationError("Validation error: " + e.getMessage());
            resetValidateButton();
        }
    }

    @FXML
    private void onCancel() {
        logger.debug("License entry cancelled by user");
        result = null;
        licenseValidated = false;
        closeDialog();
    }

    // Helper methods
    private void resetValidateButton() {
        if (validateButton != null) {
            validateButton.setDisable(false);
            validateButton.setText("Validate License");
            // Re-binding after setDisable(false) restores the empty-field rule for the next
            // attempt.
            setupInputValidation(); // Re-apply bindings
        }
    }

    private void showValidationError(String message) {
        Alert alert = DialogStyleUtil.createErrorAlert(
            "Validation Error",
            "License validation failed",
            message
        );
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.showAndWait();
    }

    /**
     * Progress is only logged, so the user sees only the button's "Validating..." text while the
     * synchronous setLicense call runs.
     */
    private void showProgress(String message) {
        // For now, just log the progress
        logger.debug("Progress: {}", message);
    }

    private void hideProgress() {
        // For now, just log
        logger.debug("Progress hidden");
    }

    /**
     * Does nothing if setDialogStage was never called, for example when the controller is used
     * outside showDialog.
     */
    private void closeDialog() {
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    // Getters for the dialog result
    public LicenseConfig.LicenseResult getResult() {
        // Read by showDialog after showAndWait returns; null means cancelled or not yet validated.
        return result;
    }

    public boolean isLicenseValidated() {
        return licenseValidated;
    }
}
