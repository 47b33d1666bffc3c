/*
 * Shows a modal dialog that asks whether a practice plan should be built automatically or from
 * pieces the user picks, and returns that choice. The static showDialog picks a mobile or desktop
 * FXML layout, loads it, and takes the controller instance the loader created. It then hands that
 * controller the Dialog so the controller's button handlers can set the result and close it. The
 * handlers, closeDialog and the result converter all share the selectedType field. An empty
 * Optional comes back when the layout is missing, loading fails, or the dialog ends with a null
 * result.
 */
package com.allevio.controller;

import com.allevio.util.DialogStyleUtil;
import com.allevio.util.ResponsiveUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanTypeSelectionDialogController {
    @FXML
    private Button letAppChooseBtn;
    
    @FXML
    private Button manualSelectBtn;
    
    /**
     * Assigned by showDialog after loading; while it is still null, closeDialog does nothing.
     */
    private Dialog<PlanType> dialog;
    /**
     * Written by the two choice handlers and read by both closeDialog and the result converter; it
     * stays null if the dialog is closed without a choice, which yields an empty Optional.
     */
    private PlanType selectedType = null;
    
    private static final Logger logger = LoggerFactory.getLogger(PlanTypeSelectionDialogController.class);
    
    public enum PlanType {
        AUTOMATIC,  // Let app choose
        MANUAL      // User selects pieces
    }
    
    /**
     * Shows the plan type selection dialog.
     * Automatically loads mobile or desktop version based on device detection.
     */
    public static Optional<PlanType> showDialog() {
        try {
            // Determine which FXML to load based on device type
            String fxmlPath = ResponsiveUtil.isMobile() ? 
                "/fxml/planTypeSelectionDialog_mobile.fxml" : 
                "/fxml/planTypeSelectionDialog.fxml";
            
            ResponsiveUtil.debugLog("Loading Plan Type Selection Dialog - " + 
                (ResponsiveUtil.isMobile() ? "Mobile" : "Desktop") + " version");
            
            // getResource returns null when the path is not on the classpath, so that case is
            // logged and answered with an empty result instead of passing null to FXMLLoader.
            URL fxmlUrl = PlanTypeSelectionDialogController.class.getResource(fxmlPath);
            if (fxmlUrl == null) {
                logger.error("ERROR: FXML file not found at {}", fxmlPath);
                return Optional.empty();
            }
            
            FXMLLoader loader = new FXMLLoader(fxmlUrl);
            // The FXML root is cast to DialogPane, and getController returns the instance the
            // loader built with its @FXML buttons injected, so state set on it below is the state
            // its handlers see.
            DialogPane dialogPane = loader.load();
            PlanTypeSelectionDialogController controller = loader.getController();
            
            // Create and configure dialog
            Dialog<PlanType> dialog = new Dialog<>();
            DialogStyleUtil.applyDarkTheme(dialog);
            DialogStyleUtil.makeDialogResponsive(dialog);
            dialog.setDialogPane(dialogPane);
            dialog.setTitle("Generate Practice Plan");
            
            // Set controller's dialog reference so buttons can close it
            controller.dialog = dialog;
            
            // Setup result converter
            controller.setupResultConverter();
            
            // Blocks until the dialog closes; a null final result, for example from Cancel,
            // becomes an empty Optional.
            return dialog.showAndWait();
            
        } catch (IOException e) {
            logger.error("Error loading plan type selection dialog: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }
    
    @FXML
    private void onLetAppChoose() {
        // selectedType has to be set before closeDialog, because closeDialog copies it into the
        // dialog result.
        selectedType = PlanType.AUTOMATIC;
        closeDialog();
    }
    
    @FXML
    private void onManualSelect() {
        selectedType = PlanType.MANUAL;
        closeDialog();
    }
    
    /**
     * Closes the dialog with the current selection result.
     */
    private void closeDialog() {
        if (dialog != null) {
            // Setting the result explicitly lets plain Buttons, which are not ButtonTypes, close
            // the dialog; close() then returns this value from showAndWait.
            dialog.setResult(selectedType);
            dialog.close();
        }
    }
    
    private void setupResultConverter() {
        // Runs when a ButtonType button closes the dialog: Cancel always maps to null (an empty
        // Optional), and any other button type returns whatever selectedType holds, which is null
        // unless a choice button was pressed first.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.CANCEL) {
                return null;
            }
            return selectedType;
        });
    }
}
