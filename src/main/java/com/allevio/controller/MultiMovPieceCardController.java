/*
 * Drives a card that shows one multi-movement work, built from a list of Movement objects, and
 * lets the user edit it in place. In view mode the title, composer and category come from the
 * first movement, while the stage, count, total duration and review label are worked out over the
 * list; the movement list switches between a one-line summary and one loaded child card per
 * movement. Edit mode builds local rows, one per movement, plus a queue of removed movements, and
 * nothing is persisted until save. On save the rows, the queue and the pre-edit list go to
 * MovementEditService; on success the card takes the returned list, redraws and notifies its
 * listener.
 */
package com.allevio.controller;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.Settings;
import com.allevio.service.DataService;
import com.allevio.service.MovementEditService;
import com.allevio.service.MovementGroupingService;
import com.allevio.util.MovementLabelUtil;
import com.allevio.util.ResponsiveUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the card.
 * Handles display and editing of multi-movement works.
 */
public class MultiMovPieceCardController implements Initializable {
    
    // View Mode Controls
    @FXML private VBox viewModeContent;
    @FXML private Label titleLabel;
    @FXML private Label composerLabel;
    @FXML private Button editWorkBtn;
    @FXML private Button deleteWorkBtn;
    @FXML private Label categoryBadge;
    @FXML private Label stageLabel;
    @FXML private Label movementCountLabel;
    @FXML private Label totalDurationLabel;
    @FXML private VBox movementsContainer;
    @FXML private Label workReviewStatusLabel;
    
    // Edit Mode Controls
    @FXML private VBox editModeContent;
    @FXML private TextField editWorkTitleField;
    @FXML private TextField editWorkComposerField;
    @FXML private ComboBox<String> editWorkStageCombo;
    @FXML private Button addMovementBtn;
    @FXML private ScrollPane editMovementsScrollPane;
    @FXML private VBox editMovementsContainer;
    @FXML private TextArea editWorkNotesArea;
    @FXML private Button cancelEditBtn;
    @FXML private Button saveEditBtn;
    
    // Data
    private List<Movement> movements;
    private DataService dataService;
    private MultiMovementCardActionListener actionListener;
    private boolean isInEditMode = false;
    private MovementEditService editService;
    private Settings settings;
    private static final Logger logger = LoggerFactory.getLogger(MultiMovPieceCardController.class);
    
    // Edit mode data - local UI state, not persisted until save
    private List<MovementEditRow> editRows = new ArrayList<>();
    /**
     * Only movements found in the loaded movements list are queued here when their row is removed;
     * the queue is emptied on cancel and after a successful save.
     */
    private List<Movement> movementsToDelete = new ArrayList<>(); // Track deleted movements
    /**
     * Starts true, so a new card first shows only the summary line; it is not reset when movements
     * are replaced after a save, so an expanded card stays expanded.
     */
    private boolean isCollapsed = true;

    
    /**
     * FXMLLoader calls this after injecting the fields; the edit service is built over the
     * instance returned by DataService.getInstance().
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.dataService = DataService.getInstance();
        this.editService = new MovementEditService(this.dataService);
        initializeEditControls();
    }
    
    private void initializeEditControls() {
        // The guard lets a layout without the stage combo load. These strings are what the save
        // later passes to Piece.Stage.fromString, and populateEditForm selects one from the
        // movement's stage value.
        if (editWorkStageCombo != null) {
            editWorkStageCombo.getItems().addAll("candidate", "learning", "mastered");
        }
    }
    
    /**
     * Set the movements for this work
     */
    public void setMovements(List<Movement> movements) {
        // A null or empty list is stored but leaves the labels as they were, because every view
        // update reads movements.get(0).
        this.movements = movements;
        if (movements != null && !movements.isEmpty()) {
            updateViewMode();
        }
    }
    
    /**
     * Set the action listener for card interactions
     */
    public void setActionListener(MultiMovementCardActionListener listener) {
        this.actionListener = listener;
    }
    
    /**
     * Update the view mode display
     */
    private void updateViewMode() {
        if (movements == null || movements.isEmpty()) return;
        
        updateBasicInfo();
        updateMovementsDisplay();
        updateWorkReviewStatus();
    }
    
    private void updateBasicInfo() {
        // Title, composer and category are read from the first movement only, so values that
        // differ in later movements are never shown.
        Movement firstMovement = movements.get(0); // Use first movement for parent data
        
        // Update labels
        composerLabel.setText(firstMovement.getComposer());
        titleLabel.setText(firstMovement.getTitle());
        
        // Update category badge
        String categoryText = (firstMovement.getCategory() == Piece.Category.CONCERT_PREPARATION) 
            ? "Concert Preparation Category" 
            : "Default Category";
        
        categoryBadge.setText(categoryText);
        // Both classes are removed before one is added, so a badge refreshed after a category
        // change never carries both.
        categoryBadge.getStyleClass().removeAll("category-concert", "category-default");
        if (firstMovement.getCategory() == Piece.Category.CONCERT_PREPARATION) {
            categoryBadge.getStyleClass().add("category-concert");
        } else {
            categoryBadge.getStyleClass().add("category-default");
        }
        
        // Calculate and display the calculated work stage
        MovementGroupingService.WorkStageInfo stageInfo = MovementGroupingService.calculateWorkStage(movements);
        stageLabel.setText("Stage: " + stageInfo.getDisplayStage());
        
        // Update movement count and duration
        movementCountLabel.setText(movements.size() + " movements");
        
        // Example: durations 8, 12 and 5 give "Total: 25 min".
        int totalDuration = movements.stream().mapToInt(Movement::getDuration).sum();
        totalDurationLabel.setText("Total: " + totalDuration + " min");
    }
    
    private void updateMovementsDisplay() {
        // The container is cleared first, so each refresh or toggle rebuilds the list instead of
        // appending to it.
        movementsContainer.getChildren().clear();
        
        if (isCollapsed) {
            // Show collapsed summary
            Label summaryLabel = new Label("\ud83d\udcbf " + movements.size() + " movements - Click to expand");
            summaryLabel.getStyleClass().add("movements-summary");
            // A click flips isCollapsed and redraws only this container; the labels above are left
            // as they are.
            summaryLabel.setOnMouseClicked(e -> toggleExpanded());
            summaryLabel.setStyle("-fx-cursor: hand;");
            movementsContainer.getChildren().add(summaryLabel);
        } else {
            // Show all movements in expanded form
            for (Movement movement : movements) {
                // Child cards are created anew on each expand, so any state held in them is lost
                // when the list is collapsed.
                VBox movementCard = createMovementViewCard(movement);
                movementsContainer.getChildren().add(movementCard);
            }
            
            // Add collapse option
            Label collapseLabel = new Label("\u25b2 Click to collapse");
            collapseLabel.getStyleClass().add("movements-summary");
            collapseLabel.setOnMouseClicked(e -> toggleExpanded());
            collapseLabel.setStyle("-fx-cursor: hand;");
            movementsContainer.getChildren().add(collapseLabel);
        }
    }

    /**
     * Only the movement list is redrawn; the basic info and review status keep their current text.
     */
    private void toggleExpanded() {
        isCollapsed = !isCollapsed;
        updateMovementsDisplay();

    }

    private VBox createMovementViewCard(Movement movement) {
        try {
            // Load appropriate FXML based on device
            String fxmlPath = ResponsiveUtil.isMobile() ? 
                "/fxml/singleMovPieceCard_mobile.fxml" : 
                "/fxml/singleMovPieceCard.fxml";
            // Mobile or desktop layout is chosen per card at load time.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            VBox card = loader.load();
            
            SingleMovPieceCardController controller = loader.getController();
            if (controller != null) {
                // Settings are passed as they stand now; if setSettings runs later, cards already
                // built get the new value only when they are rebuilt on the next expand.
                controller.setSettings(settings);

                // Let the controller handle its own display based on parent/child status
                boolean isStandalone = movement.getParentId() == null;
                controller.setMovement(movement, isStandalone);
                // Child events are forwarded to this card's actionListener, which is not checked
                // for null here, so setActionListener must run before a child card fires onDelete
                // or onDataChanged.
                controller.setActionListener(new SingleMovPieceCardController.SingleMovPieceCardActionListener() {
                    @Override public void onDelete(String movementId) { actionListener.onDeleteSingleMovement(movementId); }
                    @Override public void onDataChanged(String type, String id) { actionListener.onDataChanged(type, id); }
                });
            }
            
            return card;
        } catch (IOException e) {
            logger.error("Failed to load singleMovPieceCard: {}", e.getMessage());
            // On a load failure an empty VBox takes the card's place, so the other movements still
            // appear.
            return new VBox(); // Return empty card if loading fails
        }
    }

    private VBox createProgressBars(Movement movement) {
        VBox progressBox = new VBox(5);
        progressBox.setPadding(new Insets(5, 0, 0, 0));
        
        // Memory progress
        HBox memoryRow = createProgressRow("Memory:", movement.getMemoryRetention());
        progressBox.getChildren().add(memoryRow);
        
        // Flow progress
        HBox flowRow = createProgressRow("Flow:", movement.getTempoFlow());
        progressBox.getChildren().add(flowRow);
        
        // Practice time (not a progress bar, just text)
        HBox practiceRow = new HBox(10);
        practiceRow.setAlignment(Pos.CENTER_LEFT);
        Label practiceLabel = new Label("Practice:");
        practiceLabel.setPrefWidth(60);
        Label practiceValue = new Label(movement.getPracticeMinutesTotal() + "m");
        practiceRow.getChildren().addAll(practiceLabel, practiceValue);
        progressBox.getChildren().add(practiceRow);
        
        return progressBox;
    }

    private HBox createProgressRow(String label, int percentage) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("progress-row");
        
        Label nameLabel = new Label(label);
        nameLabel.setPrefWidth(60);
        nameLabel.getStyleClass().add("progress-label");
        
        // ProgressBar takes a fraction from 0 to 1; for example, 75 gives 0.75 and the label
        // "75%".
        ProgressBar progressBar = new ProgressBar(percentage / 100.0);
        progressBar.setPrefWidth(150);
        progressBar.getStyleClass().add("progress-bar");
        
        Label percentLabel = new Label(percentage + "%");
        percentLabel.setPrefWidth(40);
        percentLabel.getStyleClass().add("progress-label");
        
        row.getChildren().addAll(nameLabel, progressBar, percentLabel);
        return row;
    }
    
    /**
     * Set settings for review calculations
     */
    public void setSettings(Settings settings) {
        // A new Settings value refreshes only the review status, not the other view labels.
        this.settings = settings;
        if (movements != null && !movements.isEmpty()) {
            updateWorkReviewStatus();
        }
    }
    
    /**
     * Update movement labels using MovementLabelUtil
     */
    private void updateMovementLabels() {
        if (movements == null || settings == null) return;
        
        for (Movement movement : movements) {
            MovementLabelUtil.getNextReviewLabel(movement, settings);
        }
    }
    
    // ==================== EVENT HANDLERS ====================
    
    @FXML
    private void onEnterEditMode() {
        // The form is filled before the panes swap, so it never appears empty.
        isInEditMode = true;
        populateEditForm();
        
        // Hide view mode, show edit mode
        viewModeContent.setVisible(false);
        // setManaged(false) takes the hidden pane out of layout so it uses no space.
        viewModeContent.setManaged(false);
        editModeContent.setVisible(true);
        editModeContent.setManaged(true);
        
    }
    
    private void populateEditForm() {
        if (movements == null || movements.isEmpty()) return;
        
        // Populate work-level fields
        Movement firstMovement = movements.get(0);
        editWorkTitleField.setText(firstMovement.getTitle());
        editWorkComposerField.setText(firstMovement.getComposer());
        // The combo is set to the stage's string value, so the first movement must have a non-null
        // stage.
        editWorkStageCombo.setValue(firstMovement.getStage().getValue());
        
        if (firstMovement.getNotes() != null) {
            editWorkNotesArea.setText(firstMovement.getNotes());
        } else {
            editWorkNotesArea.clear();
        }
        
        // Populate movement rows
        populateEditMovements();
    }
    
    private void populateEditMovements() {
        // Container and editRows are cleared together so they stay in step; each entry into edit
        // mode rebuilds the rows from the current movements, dropping leftover nodes from a
        // cancelled edit.
        editMovementsContainer.getChildren().clear();
        editRows.clear();
        
        for (Movement movement : movements) {
            MovementEditRow editRow = createMovementEditRow(movement);
            editRows.add(editRow);
            editMovementsContainer.getChildren().add(editRow.getContainer());
        }
    }
    
    private MovementEditRow createMovementEditRow(Movement movement) {
        // Create the edit row container
        VBox container = new VBox(8);
        container.getStyleClass().add("edit-movement-row");
        container.setPadding(new Insets(10));
        
        // Create the fields row
        HBox fieldsRow = new HBox(10);
        fieldsRow.setAlignment(Pos.CENTER_LEFT);
        
        // Movement name field
        VBox nameBox = new VBox(3);
        Label nameLabel = new Label("Movement Name:");
        TextField nameField = new TextField(movement.getMovementName());
        nameField.setPromptText("Enter movement name...");
        nameBox.getChildren().addAll(nameLabel, nameField);
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        
        // Duration field
        VBox durationBox = new VBox(3);
        Label durationLabel = new Label("Duration (min):");
        // The spinner allows 1 to 300 minutes and starts at the movement's current duration.
        Spinner<Integer> durationSpinner = new Spinner<>(1, 300, movement.getDuration());
        durationSpinner.setEditable(true);
        durationSpinner.setPrefWidth(80);
        durationBox.getChildren().addAll(durationLabel, durationSpinner);
        
        // Remove button
        Button deleteBtn = new Button("Remove");
        deleteBtn.getStyleClass().addAll("btn", "btn-danger", "btn-small");
        // The handler captures this row's container, which removeMovementRow uses as the key to
        // find the row.
        deleteBtn.setOnAction(e -> removeMovementRow(container));
        
        fieldsRow.getChildren().addAll(nameBox, durationBox, deleteBtn);
        container.getChildren().add(fieldsRow);
        
        // The row keeps the movement it edits so the save can pair each name and duration with
        // that movement.
        return new MovementEditRow(container, movement, nameField, durationSpinner);
    }
    
    @FXML
    private void onAddMovement() {
        // Create a new movement for UI purposes only (not persisted until save)
        Movement newMovement = new Movement();
        // A random UUID gives the new movement an id absent from movements, so removing its row
        // later never queues it for deletion.
        newMovement.setId(UUID.randomUUID().toString());
        // Title and composer are copied from the work fields as they read at this moment; the save
        // still sends the work fields separately.
        newMovement.setTitle(editWorkTitleField.getText().trim());
        newMovement.setComposer(editWorkComposerField.getText().trim());
        newMovement.setMovementName("New Movement");
        newMovement.setDuration(5);
        newMovement.setStage(Piece.Stage.CANDIDATE);
        
        
        MovementEditRow editRow = createMovementEditRow(newMovement);
        editRows.add(editRow);
        editMovementsContainer.getChildren().add(editRow.getContainer());
        
        // Focus on the new movement name field
        editRow.getNameField().requestFocus();
        // Selecting the text lets typing replace the "New Movement" placeholder at once.
        editRow.getNameField().selectAll();
    }
    
    private void removeMovementRow(VBox container) {
        // Find and remove the corresponding edit row
        MovementEditRow rowToRemove = null;
        for (MovementEditRow editRow : editRows) {
            // Rows are matched by reference, since the container object is the row's identity.
            if (editRow.getContainer() == container) {
                rowToRemove = editRow;
                break;
            }
        }
        
        if (rowToRemove != null) {
            // If this was an existing movement, mark it for deletion upon save
            if (rowToRemove.getOriginalMovement() != null) {
                // Check if this is an existing movement (not a newly added one)
                final MovementEditRow finalRowToRemove = rowToRemove;
                // Example: removing a row made by onAddMovement finds no matching id in movements,
                // so the row is only dropped from the form; removing a loaded movement's row also
                // queues it for deletion on save.
                boolean isExisting = this.movements.stream()
                    .anyMatch(m -> m.getId().equals(finalRowToRemove.getOriginalMovement().getId()));
                if (isExisting) {
                    movementsToDelete.add(rowToRemove.getOriginalMovement());
                }
            }
            
            editRows.remove(rowToRemove);
            editMovementsContainer.getChildren().remove(container);
        }
    }
    
    private void updateWorkReviewStatus() {
        // The label check lets a layout without a review status label load.
        if (movements == null || movements.isEmpty() || settings == null || workReviewStatusLabel == null) {
            return;
        }
        
        // Get representative movement (first one)
        Movement firstMovement = movements.get(0);
        
        // Use MovementLabelUtil to get the next review label
        String reviewLabel = MovementLabelUtil.getNextReviewLabel(firstMovement, settings);
        workReviewStatusLabel.setText("Work: " + reviewLabel);
        
    }
    
    @FXML
    private void onCancelEdit() {
        // Discard any changes made in edit mode
        editRows.clear();
        movementsToDelete.clear();
        exitEditMode();
    }

    @FXML
    private void onSaveEdit() {
        // On failure the card stays in edit mode, so the user can correct the input after the
        // error dialog.
        if (validateAndSaveChanges()) {
            exitEditMode();
        }
    }
    
    /**
     * Validates and saves the edited work, then refreshes the card and notifies the listener.
     */
    private boolean validateAndSaveChanges() {
        try {
            // Build the edit data
            String workTitle = editWorkTitleField.getText().trim();
            String workComposer = editWorkComposerField.getText().trim();
            // The stage comes from the combo string; an exception from this or any later step is
            // caught below and shown as an error.
            Piece.Stage workStage = Piece.Stage.fromString(editWorkStageCombo.getValue());
            String workNotes = editWorkNotesArea.getText().trim();
            
            // Collect movement edit data
            List<MovementEditService.MovementEditData> movementEdits = new ArrayList<>();
            for (MovementEditRow editRow : editRows) {
                MovementEditService.MovementEditData movementEdit = new MovementEditService.MovementEditData(
                    editRow.getOriginalMovement(),
                    editRow.getNameField().getText().trim(),
                    editRow.getDurationSpinner().getValue()
                );
                movementEdits.add(movementEdit);
            }
            
            // Pass the old movements to the service for comparison
            MovementEditService.MultiMovementEditData editData = 
                new MovementEditService.MultiMovementEditData(
                    workTitle, workComposer, workStage, workNotes, 
                    movementEdits, movementsToDelete, this.movements); // Pass old movements
            
            // Use the service to validate and save
            MovementEditService.EditResult result = editService.validateAndSaveMultiMovementWork(editData);
            
            if (!result.isSuccess()) {
                showError(result.getMessage());
                return false;
            }
            
            // Update the card's state with the new movements from the service
            this.movements = result.getUpdatedMovements();
            
            // Clear edit state
            editRows.clear();
            movementsToDelete.clear();
            
            // Refresh the view
            updateViewMode();
            
            // Notify listener about the change
            if (actionListener != null && !movements.isEmpty()) {
                // The first movement's parent id identifies the work in the change notice.
                String parentId = movements.get(0).getParentId();
                actionListener.onDataChanged("MULTI_MOVEMENT_WORK_UPDATED", parentId);
            }
            
            return true;
            
        } catch (Exception e) {
            // Any exception counts as a failed save: it is logged, shown, and edit mode stays
            // open.
            logger.error("Error saving changes: {}", e.getMessage(), e);
            showError("Error saving changes: " + e.getMessage());
            return false;
        }
    }
    
    private void exitEditMode() {
        isInEditMode = false;
        
        // Hide edit mode, show view mode
        editModeContent.setVisible(false);
        editModeContent.setManaged(false);
        viewModeContent.setVisible(true);
        viewModeContent.setManaged(true);
        
    }
    
    @FXML
    private void onDeleteWork() {
        if (actionListener != null && movements != null && !movements.isEmpty()) {
            // The whole list is passed, so the receiver gets every movement of the work at once.
            actionListener.onDeleteMultiMovementWork(movements);
        }
    }
    
    // ==================== UTILITY METHODS ====================
    
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks until the user closes the alert.
        alert.showAndWait();
    }
    
    private void showSuccess(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Success");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    // ==================== EDIT ROW CLASS ====================
    
    private static class MovementEditRow {
        private final VBox container;
        private final Movement originalMovement;
        private final TextField nameField;
        private final Spinner<Integer> durationSpinner;
        
        public MovementEditRow(VBox container, Movement originalMovement, TextField nameField, Spinner<Integer> durationSpinner) {
            this.container = container;
            this.originalMovement = originalMovement;
            this.nameField = nameField;
            this.durationSpinner = durationSpinner;
        }
        
        public VBox getContainer() { return container; }
        public Movement getOriginalMovement() { return originalMovement; }
        public TextField getNameField() { return nameField; }
        public Spinner<Integer> getDurationSpinner() { return durationSpinner; }
    }
    
    // ==================== INTERFACES ====================
    
    public interface MultiMovementCardActionListener {
        void onEditSingleMovement(String movementId);
        void onDeleteSingleMovement(String movementId);
        void onEditMovementReviews(String movementId);
        void onDeleteMultiMovementWork(List<Movement> movements);
        void onEditMultiMovementWork(List<Movement> movements);
        void onDataChanged(String changeType, String workId);
    }
}
