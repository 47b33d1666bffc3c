/*
 * Shows a modal dialog listing the given pieces, each of which may hold one movement or several,
 * and returns the movements of every piece the user picks. The static showDialog loads the mobile
 * or desktop FXML, adds the stylesheet, fills the list, builds the Dialog, then wires the result
 * converter and the OK-button enabling before blocking in showAndWait. Cells are styled by piece
 * type and selection state. A missing layout, a load error, Cancel or an empty result all end in
 * an empty Optional.
 */
package com.allevio.controller;

import com.allevio.model.Movement;
import com.allevio.service.PieceSelectionService;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.ResponsiveUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the piece-level selection dialog.
 * Shows single- and multi-movement pieces for multiple selection.
 */
public class PieceSelectionDialogController {
    
    /**
     * Multiple-selection list whose current selection both enables OK and forms the result.
     */
    @FXML private ListView<PieceSelectionService.PieceSelectionItem> piecesListView;
    
    /**
     * Set by showDialog after loading; setupResultConverter and setupOkButtonBehavior dereference
     * it, so it must be assigned before they run.
     */
    private Dialog<List<Movement>> dialog;
    private List<PieceSelectionService.PieceSelectionItem> availablePieces;
    private static final Logger logger = LoggerFactory.getLogger(PieceSelectionDialogController.class);

    /**
     * Shows the piece selection dialog and returns the selected movements.
     */
    public static Optional<List<Movement>> showDialog(List<PieceSelectionService.PieceSelectionItem> availablePieces) {
        try {
            // Choose appropriate FXML based on device type
            String fxmlPath = ResponsiveUtil.isMobile() ? 
                "/fxml/pieceSelectionDialog_mobile.fxml" : 
                "/fxml/pieceSelectionDialog.fxml";
            
            ResponsiveUtil.debugLog("Loading Piece Selection Dialog - " + 
                (ResponsiveUtil.isMobile() ? "Mobile" : "Desktop") + " version");
            
            URL fxmlUrl = PieceSelectionDialogController.class.getResource(fxmlPath);
            // A missing layout returns an empty Optional, the same value the caller gets from
            // Cancel.
            if (fxmlUrl == null) {
                logger.error("ERROR: FXML file not found at {}", fxmlPath);
                return Optional.empty();
            }
            
            FXMLLoader loader = new FXMLLoader(fxmlUrl);
            DialogPane dialogPane = loader.load();
            
            // Load CSS
            try {
                URL cssResource = PieceSelectionDialogController.class.getResource("/css/styles.css");
                if (cssResource != null) {
                    dialogPane.getStylesheets().add(cssResource.toExternalForm());
                } else {
                    logger.warn("CSS file not found: /css/styles.css");
                }
            } catch (Exception e) {
                logger.warn("Failed to load CSS: {}", e.getMessage());
            }
            
            PieceSelectionDialogController controller = loader.getController();
            // The pieces must be assigned before initialize, since setupListView adds them to the
            // list view.
            controller.availablePieces = availablePieces;
            controller.initialize();
            
            Dialog<List<Movement>> dialog = new Dialog<>();
            
            // Apply dark theme and responsive sizing
            DialogStyleUtil.applyDarkTheme(dialog);
            DialogStyleUtil.makeDialogResponsive(dialog);
            
            dialog.setDialogPane(dialogPane);
            dialog.setTitle("Select Pieces");
            dialog.setResizable(true);
            
            controller.dialog = dialog;
            controller.setupResultConverter();
            
            // Add listener to OK button to validate selection
            controller.setupOkButtonBehavior();
            
            // Blocks until the dialog closes; a null result from the converter becomes an empty
            // Optional.
            return dialog.showAndWait();
            
        } catch (IOException e) {
            logger.error("Error loading piece selection dialog: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }
    
    private void initialize() {
        setupListView();
    }
    
    private void setupListView() {
        // Load all available pieces
        piecesListView.getItems().addAll(availablePieces);
        
        // Ensure the ListView background is dark
        piecesListView.setStyle("-fx-background-color: #1a2332; -fx-control-inner-background: #1a2332;");
        
        // Allow multiple selection
        piecesListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // Set up cell factory to provide enhanced visual styling
        piecesListView.setCellFactory(listView -> new ListCell<PieceSelectionService.PieceSelectionItem>() {
            @Override
            protected void updateItem(PieceSelectionService.PieceSelectionItem item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must clear its text, classes and inline
                // style, or it keeps the look of the item it showed before.
                if (empty || item == null) {
                    setText(null);
                    getStyleClass().removeAll("multi-movement-item", "single-movement-item");
                    setStyle("-fx-background-color: #1a2332;");
                } else {
                    // Set the display text
                    setText(item.getFullDisplayText());
                    
                    // Update styling based on item type and selection
                    updateItemStyling(item);
                }
            }
            
            @Override
            public void updateSelected(boolean selected) {
                // A selection change alone does not trigger updateItem, so styling is reapplied
                // here; for empty cells getItem is null and the guard in updateItemStyling returns
                // early.
                super.updateSelected(selected);
                // Re-apply styling when selection changes
                updateItemStyling(getItem());
            }
            
            private void updateItemStyling(PieceSelectionService.PieceSelectionItem item) {
                if (item == null) return;

                // Remove previous styling classes
                getStyleClass().removeAll("multi-movement-item", "single-movement-item");

                // Multi-movement pieces are bold; selected items of either kind get the highlight
                // background.
                if (item.isMultiMovement()) {
                    getStyleClass().add("multi-movement-item");

                    if (isSelected()) {
                        logger.debug("Item IS selected: {}", item.getFullDisplayText());
                        setStyle("-fx-background-color: #1f6feb !important; -fx-text-fill: white; -fx-font-weight: bold;");
                    } else {
                        logger.debug("Item NOT selected: {}", item.getFullDisplayText());
                        setStyle("-fx-background-color: #1a2332; -fx-text-fill: #ffffff; -fx-font-weight: bold;");
                    }
                } else {
                    getStyleClass().add("single-movement-item");

                    if (isSelected()) {
                        logger.debug("Item IS selected: {}", item.getFullDisplayText());
                        setStyle("-fx-background-color: #1f6feb !important; -fx-text-fill: white;");
                    } else {
                        logger.debug("Item NOT selected: {}", item.getFullDisplayText());
                        setStyle("-fx-background-color: #1a2332; -fx-text-fill: #ffffff;");
                    }
                }
            }
        });
    }
    
    private void setupOkButtonBehavior() {
        // lookupButton returns null when the pane has no OK button, and then no enabling rule is
        // set up.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        if (okButton != null) {
            // Initially disable OK button
            okButton.setDisable(true);
            
            // Enable/disable OK button based on selection
            piecesListView.getSelectionModel().getSelectedItems()
                .addListener((ListChangeListener<PieceSelectionService.PieceSelectionItem>) change -> {
                    // Each change recomputes from the whole current selection, so OK is enabled
                    // exactly while at least one piece is selected.
                    okButton.setDisable(piecesListView.getSelectionModel().getSelectedItems().isEmpty());
                });
        }
    }
    
    private void setupResultConverter() {
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // The selected items are copied into a new list before the conversion loop.
                List<PieceSelectionService.PieceSelectionItem> selectedItems = 
                    new ArrayList<>(piecesListView.getSelectionModel().getSelectedItems());
                
                // Convert selected items to movements
                List<Movement> allMovements = new ArrayList<>();
                for (PieceSelectionService.PieceSelectionItem item : selectedItems) {
                    // Example: selecting a three-movement work and a single-movement piece yields
                    // four movements, in the order of the selected-items list.
                    allMovements.addAll(item.getMovements());
                }
                
                // Return null if the selection holds no movements
                return allMovements.isEmpty() ? null : allMovements;
            }
            // Any button other than OK, such as Cancel or closing the window, yields null and so
            // an empty Optional.
            return null;
        });
    }
}
