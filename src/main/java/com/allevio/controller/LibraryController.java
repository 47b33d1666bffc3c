/*
 * Shows the music library as a list of cards, one per piece, rebuilt from DataService on each
 * refresh. initialize wires the controls and registers with DataChangeNotifier before the first
 * refreshLibraryView. Each refresh filters movements by the current search text, groups them by
 * parent id, orders the groups through MovementGroupingService and loads a single- or
 * multi-movement card FXML for each group. Cards call back through the two listener interfaces for
 * edit and delete. Those paths, the add/edit dialog and data-change events all end in
 * refreshLibraryView, and cleanup unregisters the notifier listener.
 */
package com.allevio.controller;

import com.allevio.model.Movement;
import com.allevio.model.Settings;
import com.allevio.service.DataService;
import com.allevio.service.MovementGroupingService;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.MobileTestingConfig;
import com.allevio.util.PieceGroupingUtil;
import com.allevio.util.ResponsiveUtil;
import com.allevio.util.TooltipUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryController implements Initializable,
        SingleMovPieceCardController.SingleMovPieceCardActionListener,
        MultiMovPieceCardController.MultiMovementCardActionListener,
        DataChangeNotifier.DataChangeListener {

    @FXML
    private Button addPieceButton;

    @FXML
    private VBox emptyState;

    @FXML
    private ScrollPane piecesScrollPane;

    @FXML
    private VBox piecesContainer; // Cards will be added here dynamically

    @FXML
    private ComboBox<String> sortComboBox;

    @FXML
    private TextField searchField;

    @FXML
    private Button clearSearchButton;

    @FXML
    private VBox categoryFilterSection;

    @FXML
    private Button sortDirectionButton; // Toggle sort direction button

    private DataService dataService;
    /**
     * Flipped by onToggleSortDirection and passed straight to
     * MovementGroupingService.sortMovementGroups; starts ascending.
     */
    private boolean sortAscending = true; // Track sort direction (true = ascending)
    /**
     * Always kept trimmed and non-null by the text listener and onClearSearch, so onSearchChanged
     * can call isEmpty on it directly.
     */
    private String currentSearchQuery = "";

    private static final Logger logger = LoggerFactory.getLogger(LibraryController.class);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // syncMovementOrders runs before the first refreshLibraryView, so the per-work sort by
        // getMovementOrder in clearAndAddMovementGroups sees the synced values from the first
        // render on.
        dataService = DataService.getInstance();

        // Ensure all multi-movement works have proper movement_order values
        dataService.syncMovementOrders();

        initializeUIComponents();
        setupEventListeners();

        // Setup data change listener
        DataChangeNotifier.addListener(this);

        refreshLibraryView();
        setupTooltips();
    }

    /**
     * Each control is null-checked so the controller still starts when an FXML variant leaves that
     * control out.
     */
    private void initializeUIComponents() {
        // Initialize sort direction button (set initial icon)
        if (sortDirectionButton != null) {
            // Shows a neutral arrow even though sortAscending starts true; the first toggle makes
            // it false and shows ↓.
            sortDirectionButton.setText("↕"); // Initial icon
        }

        // Initialize sort options
        if (sortComboBox != null) {
            sortComboBox.getItems().addAll("Title", "Composer", "Category", "Stage", "Date Added");
            // "Composer" is also the fallback sort key that clearAndAddMovementGroups uses when
            // the combo box is absent.
            sortComboBox.setValue("Composer"); // Default to Composer
        }
    }

    private void setupEventListeners() {
        // Search field listener
        if (searchField != null) {
            // Every keystroke updates the query and triggers a full filter, group and card rebuild
            // through onSearchChanged.
            searchField.textProperty().addListener((observable, oldValue, newValue) -> {
                currentSearchQuery = newValue != null ? newValue.trim() : "";
                onSearchChanged();
            });
        }

        // Sort change listener (currently does nothing)
        if (sortComboBox != null) {
            sortComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            });
        }
    }

    private void setupTooltips() {
        TooltipUtil.setupLibraryTooltips(addPieceButton, sortComboBox, searchField,
                sortDirectionButton, clearSearchButton);
    }

    // === UI Event Handlers ===

    @FXML
    private void onAddPiece() {
        showAddMovementDialog(null);
    }

    @FXML
    private void onSortChanged() {
        // Bound from the FXML; the combo box's current value is read inside
        // clearAndAddMovementGroups, so a refresh is all that is needed to re-sort.
        refreshLibraryView();
    }

    @FXML
    private void onToggleSortDirection() {
        // Toggle sort direction
        sortAscending = !sortAscending;

        // Update button icon
        if (sortDirectionButton != null) {
            sortDirectionButton.setText(sortAscending ? "↑" : "↓");
        }

        // Refresh the library view with new sort direction
        refreshLibraryView();
    }

    @FXML
    private void onClearSearch() {
        // Clear the search field
        if (searchField != null) {
            // Clearing also fires the text listener, which sets the query and refreshes on its own
            // before the lines below run.
            searchField.clear();
            currentSearchQuery = "";
        }

        // Show categories again
        if (categoryFilterSection != null) {
            categoryFilterSection.setVisible(true);
            categoryFilterSection.setManaged(true);
        }

        // Refresh the library view
        refreshLibraryView();
    }

    // === Library Display Management ===

    private void refreshLibraryView() {
        // Reads every movement fresh from DataService on each call; no filtered or grouped state
        // is kept between refreshes.
        List<Movement> movements = dataService.getAllMovements();

        // Apply search filter
        movements = filterMovementsBySearch(movements);

        // No stored movements and no search match both lead to the same empty-state view.
        if (movements.isEmpty()) {
            showEmptyState();
        } else {
            showPiecesContainer();
            clearAndAddMovementGroups(movements);
        }
    }

    private void onSearchChanged() {
        // Hide categories when searching
        if (categoryFilterSection != null) {
            // Categories are shown only while the query is empty; for example, typing "ba" hides
            // them and deleting back to "" shows them again.
            categoryFilterSection.setVisible(currentSearchQuery.isEmpty());
            categoryFilterSection.setManaged(currentSearchQuery.isEmpty());
        }

        // Refresh the library view with search applied
        refreshLibraryView();
    }

    private List<Movement> filterMovementsBySearch(List<Movement> movements) {
        return MovementGroupingService.filterMovementsBySearch(movements, currentSearchQuery);
    }

    /**
     * Only visibility is switched here, so both nodes keep their layout space in the parent.
     */
    private void showEmptyState() {
        if (emptyState != null) {
            emptyState.setVisible(true);
        }
        if (piecesScrollPane != null) {
            piecesScrollPane.setVisible(false);
        }
    }

    private void showPiecesContainer() {
        if (emptyState != null) {
            emptyState.setVisible(false);
        }
        if (piecesScrollPane != null) {
            piecesScrollPane.setVisible(true);
        }
    }

    /**
     * Builds one group per piece representative, keyed by parent id for child movements and by own
     * id otherwise, then sorts the groups and adds a card per group. Example: a work W with
     * children M1 (order 2) and M2 (order 1) yields key "W" → [M2, M1], and M1 itself is left out.
     * A piece P with no children yields key "P" → [P]. A second representative sharing a parent
     * overwrites the same key with an equal list, so no work appears twice.
     */
    private void clearAndAddMovementGroups(List<Movement> movements) {
        if (piecesContainer == null) {
            logger.error("LibraryController: piecesContainer is null! Check FXML binding.");
            return;
        }

        piecesContainer.getChildren().clear();

        // Get only movements that should be shown in the library
        List<Movement> pieceRepresentatives = PieceGroupingUtil.getPieceRepresentatives(movements);

        // Group movements properly without duplication
        Map<String, List<Movement>> groupedMovements = new HashMap<>();

        for (Movement representative : pieceRepresentatives) {
            String groupKey = representative.getParentId() != null
                ? representative.getParentId()
                : representative.getId();

            // For multi-movement works, get all movements with this as parent
            if (representative.getParentId() != null) {
                // Children are taken from the already filtered list, so a search matching only
                // some movements of a work yields a group with just those movements.
                List<Movement> allChildren = movements.stream()
                    .filter(m -> representative.getParentId().equals(m.getParentId()))
                    .collect(Collectors.toList());

                // Sort by actual movement order
                allChildren.sort(Comparator.comparingInt(Movement::getMovementOrder));
                groupedMovements.put(groupKey, allChildren);
            } else {
                // For single movements or main multi-movement works
                List<Movement> children = movements.stream()
                    .filter(m -> representative.getId().equals(m.getParentId()))
                    .collect(Collectors.toList());

                // When children exist, the group holds only the children and not the
                // representative itself.
                if (!children.isEmpty()) {
                    // Multi-movement work
                    groupedMovements.put(groupKey, children);
                } else {
                    // Single movement
                    groupedMovements.put(groupKey, List.of(representative));
                }
            }
        }

        // Sort entire groups using the grouping service
        String sortBy = sortComboBox != null ? sortComboBox.getValue() : "Composer";
        // sortMovementGroups returns map entries; only the movement lists are kept, in the
        // returned order.
        List<List<Movement>> sortedGroups = MovementGroupingService.sortMovementGroups(groupedMovements, sortBy, sortAscending)
            .stream()
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());

        // Add cards for each group
        for (List<Movement> group : sortedGroups) {
            VBox card;
            // A work with exactly one child gives a one-element group and is shown with the
            // single-movement card, not the multi-movement card.
            if (group.size() > 1) {
                card = loadMultiMovementCard(group);
            } else {
                card = loadMovementCard(group.get(0), true);
            }

            // Only add the card if it was successfully created
            if (card != null) {
                // A null card is skipped, so one failed FXML load drops only that group and the
                // rest of the library still renders.
                piecesContainer.getChildren().add(card);
            } else {
                logger.warn("Failed to create card for group with {} movements", group.size());
            }
        }
    }

    /**
     * Uses a new FXMLLoader for each card, because a loader yields one controller per load.
     * Settings are reloaded from DataService for each card, and the only caller passes standalone
     * as true. Returns null instead of throwing, which clearAndAddMovementGroups relies on to skip
     * the card.
     */
    private VBox loadMovementCard(Movement movement, boolean standalone) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/singleMovPieceCard.fxml"));
            VBox movementCard = loader.load();
            SingleMovPieceCardController controller = loader.getController();

            if (controller != null) {
                Settings settings = dataService.loadSettings();

                controller.setSettings(settings);
                controller.setMovement(movement, standalone);
                controller.setActionListener(this);
            }

            return movementCard;
        } catch (IOException | NullPointerException e) {
            logger.error("CRITICAL: Failed to load singleMovPieceCard.fxml: {}", e.getMessage(), e);

            // Errors are only logged; no popup dialog is shown
            logger.error("Check that FXML file exists and is properly formatted in loadMovementCard");

            return null;
        }
    }
    
    /**
     * Same pattern as loadMovementCard, but the whole ordered group is handed over with
     * setMovements before the settings are set.
     */
    private VBox loadMultiMovementCard(List<Movement> movements) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/multiMovPieceCard.fxml"));
            VBox groupCard = loader.load();
            MultiMovPieceCardController controller = loader.getController();

            if (controller != null) {
                Settings settings = dataService.loadSettings();
                controller.setMovements(movements);
                controller.setSettings(settings);
                controller.setActionListener(this);
            }

            return groupCard;
        } catch (IOException | NullPointerException e) {
            logger.error("CRITICAL: Failed to load multiMovPieceCard.fxml: {}", e.getMessage(), e);

            // Errors are only logged; no popup dialog is shown
            logger.error("Check that FXML file exists and is properly formatted");

            return null;
        }
    }


    // === Movement Dialog Management ===

    private void showAddMovementDialog(Movement movementToEdit) {
        // A null argument opens the dialog in add mode; a movement opens it in edit mode. It is
        // blocked only when the user both lacks full access and the trial has expired; in that
        // case an alert is shown and the method returns without loading the dialog.
        try {
            // Check if user has premium access for adding movements
            if (!LicenseConfig.hasFullAccess() && LicenseConfig.isTrialExpired()) {
                // Show premium required dialog for adding movements when trial expired
                Alert alert = DialogStyleUtil.createErrorAlert("Trial Expired",
                    "Premium Feature Required",
                    "Practice plan generation requires a license. Your trial has expired.\n\n" +
                    "Please close and restart the app to purchase a license.");

                // Apply responsive dimensions for the adaptive dialog
                if (ResponsiveUtil.isMobile()) {
                    int screenWidth = MobileTestingConfig.getEffectiveWidth();
                    int screenHeight = MobileTestingConfig.getEffectiveHeight();
                    // Example: an effective width of 400 and height of 800 give a preferred size
                    // of 340 x 400 and a maximum of 360 x 450.
                    int dialogWidth = (int) (screenWidth * 0.85); // 85% of screen width for mobile
                    int dialogHeight = (int) (screenHeight * 0.5); // 50% of screen height for mobile
                    alert.getDialogPane().setPrefSize(dialogWidth, dialogHeight);
                    alert.getDialogPane().setMaxSize(dialogWidth + 20, dialogHeight + 50);
                } else {
                    alert.getDialogPane().getStyleClass().add("help-dialog-pane");
                }

                alert.showAndWait();
                return;
            }

            String fxmlPath = ResponsiveUtil.isMobile() ?
                "/fxml/addPieceDialog_mobile.fxml" :
                "/fxml/addPieceDialog.fxml";

            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            DialogPane dialogPane = loader.load();

            // Get the controller and configure for edit mode if needed
            AddPieceDialogController controller = loader.getController();
            // In add mode, or if the FXML declares no controller, the dialog opens with blank
            // fields.
            if (controller != null && movementToEdit != null) {
                controller.setMovementToEdit(movementToEdit);
            }

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            DialogStyleUtil.applyDarkTheme(dialog);
            DialogStyleUtil.makeDialogResponsive(dialog);

            dialog.setTitle(movementToEdit == null ? "Add New Movement" : "Edit Movement");
            dialog.setResizable(true);

            // Validate and save before the dialog closes
            Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            if (okButton != null) {
                // The event filter runs before the dialog handles OK. Consuming the event keeps
                // the dialog open, so it closes on OK only after validateAndSave returns true.
                // Saving happens inside that call, which is why the refresh after showAndWait runs
                // whatever button closed the dialog.
                okButton.addEventFilter(ActionEvent.ACTION, event -> {
                    if (controller != null && !controller.validateAndSave()) {
                        event.consume(); // Don't close dialog if validation fails
                    }
                });
            }

            // Show dialog
            dialog.showAndWait();

            // Refresh the view
            refreshLibraryView();

        } catch (Exception e) {
            // Any failure, including a missing FXML resource or a failing load, is logged and
            // shown to the user instead of being thrown to the caller.
            logger.error("Failed to open dialog: {}", e.getMessage(), e);
            showError("Failed to open dialog: " + e.getMessage());
        }
    }

    // === DataChangeListener Implementation ===

    @Override
    public void onDataChanged(String changeType, String entityId) {
        // Both branches defer to Platform.runLater, so the rebuild runs on the JavaFX application
        // thread whatever thread the notifier calls from. In the sync case, categories are synced
        // before the refresh so the new view reflects them.
        if ("CONCERT_CATEGORIES_NEED_SYNC".equals(changeType)) {
            // Handle concert category sync with settings
            Platform.runLater(() -> {
                dataService.syncConcertCategories();
                refreshLibraryView();
            });
        } else {
            // Handle other data changes (movements, setlists, etc.)
            Platform.runLater(() -> {
                refreshLibraryView();
            });
        }
    }

    // === Card Action Listener Implementations ===

    public void onEdit(String movementId) {
        // The movement is looked up again by id rather than taken from the card, so edits start
        // from the stored data; an unknown id shows an error dialog.
        Movement movement = dataService.getMovement(movementId);
        if (movement != null) {
            showAddMovementDialog(movement);
        } else {
            showError("Movement not found: " + movementId);
        }
    }

    @Override
    public void onEditMovementReviews(String movementId) {
        showInfo("Edit Reviews for movement ID: " + movementId + "\n\nReview editing dialog will be implemented soon.");
    }

    @Override
    public void onDelete(String movementId) {
        // Only an explicit OK deletes; Cancel or closing the alert gives an empty or non-OK result
        // and nothing happens.
        Alert alert = DialogStyleUtil.createConfirmationAlert(
            "Delete Movement",
            "Are you sure you want to delete this movement?",
            "This action cannot be undone."
        );
        DialogStyleUtil.makeDialogResponsive(alert);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                dataService.deleteMovement(movementId);
                refreshLibraryView(); // Refresh the library
            } catch (Exception e) {
                showError("Failed to delete movement: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDeleteMultiMovementWork(List<Movement> movements) {
        Alert alert = DialogStyleUtil.createConfirmationAlert(
            "Delete Multi-Movement Work",
            "Are you sure you want to delete this entire work?",
            "This will delete all " + movements.size() + " movements. This action cannot be undone."
        );
        DialogStyleUtil.makeDialogResponsive(alert);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // Delete all movements in the work
                for (Movement movement : movements) {
                    dataService.deleteMovement(movement.getId());
                }
                refreshLibraryView(); // Refresh the library
            } catch (Exception e) {
                showError("Failed to delete work: " + e.getMessage());
            }
        }
    }


    @Override
    public void onEditSingleMovement(String movementId) {
        onEdit(movementId); // Reuse existing edit logic
    }

    @Override
    public void onDeleteSingleMovement(String movementId) {
        onDelete(movementId); // Reuse existing delete logic
    }

    // MultiMovementCardActionListener implementation
    @Override
    public void onEditMultiMovementWork(List<Movement> movements) {
        // Open the add/edit dialog with the first movement
        try {
            // Loads the same add/edit dialog as showAddMovementDialog, but seeds it with the first
            // movement of the work and titles it with that movement's title.
            String fxmlPath = ResponsiveUtil.isMobile() ?
                "/fxml/addPieceDialog_mobile.fxml" :
                "/fxml/addPieceDialog.fxml";

            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            DialogPane dialogPane = loader.load();
            AddPieceDialogController controller = loader.getController();

            if (controller != null && !movements.isEmpty()) {
                controller.setMovementToEdit(movements.get(0));
            }

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            DialogStyleUtil.applyDarkTheme(dialog);
            DialogStyleUtil.makeDialogResponsive(dialog);

            dialog.setTitle("Edit Work - " + movements.get(0).getTitle());
            dialog.setResizable(true);

            Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            if (okButton != null) {
                // Same validate-before-close filter as in showAddMovementDialog: the dialog closes
                // on OK only after validateAndSave succeeds.
                okButton.addEventFilter(ActionEvent.ACTION, event -> {
                    if (controller != null && !controller.validateAndSave()) {
                        event.consume();
                    }
                });
            }

            dialog.showAndWait();
            refreshLibraryView();

        } catch (Exception e) {
            logger.error("Failed to open edit dialog: {}", e.getMessage(), e);
            showError("Failed to open edit dialog: " + e.getMessage());
        }
    }

    // Helper method
    private String capitalizeFirstLetter(String str) {
        // Null and empty input are returned unchanged; otherwise only the first character is
        // upper-cased, for example "piano" → "Piano".
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Cleanup method to remove listeners when controller is destroyed
     */
    public void cleanup() {
        // Without this call the static notifier keeps a reference to this controller and keeps
        // sending it data-change events.
        DataChangeNotifier.removeListener(this);
    }

    // === Utility Methods ===

    private void showInfo(String message) {
        // Blocks until the user dismisses the alert, so callers continue only after it closes.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
