/*
 * Drives one card for a single movement, switching in place between a read-only view and an inline
 * edit form. setMovement fills the view labels, the rebuilt progress rows and the card styling.
 * The next-review label needs both the movement and the settings, and each setter recomputes it
 * once both are present, so the two setters can be called in either order. Entering edit mode
 * copies the movement into the form; saving hands the form values to MovementEditService, then
 * refreshes the view and notifies the listener, while a failed save keeps the form open behind an
 * error alert. Delete is only forwarded to the listener.
 */
package com.allevio.controller;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.Settings;
import com.allevio.service.DataService;
import com.allevio.service.MovementEditService;
import com.allevio.util.MovementLabelUtil;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the SingleMovPieceCard - a piece card component for a single
 * movement that adapts based on whether the movement is standalone
 */
public class SingleMovPieceCardController implements Initializable {

    // FXML Components - View Mode
    @FXML
    private VBox viewModeContent;
    @FXML
    private Label titleLabel;
    @FXML
    private Label composerLabel;
    @FXML
    private Label reviewStatusLabel;
    @FXML
    private Button editBtn;
    @FXML
    private Button deleteBtn;
    @FXML
    private Label categoryBadge;
    @FXML
    private Label stageLabel;
    @FXML
    private Label durationLabel;
    /**
     * Its children are thrown away and rebuilt by updateProgressDisplay on every view refresh.
     */
    @FXML
    private VBox movementsSection;

    // FXML Components - Edit Mode
    @FXML
    private VBox editModeContent;
    @FXML
    private TextField editTitleField;
    @FXML
    private TextField editComposerField;
    @FXML
    private ComboBox<String> editStageCombo;
    @FXML
    private Spinner<Integer> editDurationSpinner;
    @FXML
    private TextField editMovementNameField;
    /**
     * Shown and laid out only while the stage combo holds "mastered"; see
     * setupConditionalVisibility.
     */
    @FXML
    private VBox editMemorizedSection;
    @FXML
    private ComboBox<String> editMemorizedTimeframeCombo;
    @FXML
    private DatePicker editConcertDatePicker;
    @FXML
    private TextArea editNotesArea;
    @FXML
    private Button cancelEditBtn;
    @FXML
    private Button saveEditBtn;

    // FXML Components - Card container (may be absent from the FXML)
    @FXML
    private VBox cardContainer;

    // Data and State
    private Movement movement;
    /**
     * Chooses the header layout: composer plus title when true, only the movement name (placed in
     * composerLabel) when false.
     */
    private boolean isStandalone;
    private Settings settings;
    private DataService dataService;

    /**
     * Optional; while null, saves still happen but no change or delete is reported outward.
     */
    private SingleMovPieceCardActionListener actionListener;

    private boolean isInEditMode = false;
    /**
     * Built in initialize around the DataService instance, so it is null until FXML loading has
     * finished.
     */
    private MovementEditService editService;

    private static final Logger logger = LoggerFactory.getLogger(SingleMovPieceCardController.class);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.dataService = DataService.getInstance();
        // dataService has to be assigned on the line above because the edit service takes it in
        // its constructor.
        this.editService = new MovementEditService(dataService);

        setupEditFormControls();
        setupConditionalVisibility();
    }

    private void setupEditFormControls() {
        // populateEditForm selects a value taken from getStage().getValue() and the save path
        // parses it back with Piece.Stage.fromString, so these strings are what round-trips
        // between movement and form.
        editStageCombo.getItems().addAll("candidate", "learning", "mastered");
        // The same five strings are the case labels in getApproximateMemorizedDate.
        editMemorizedTimeframeCombo.getItems().addAll(
                "< 1 year", "1-2 years", "3-5 years", "5-10 years", "> 10 years");

        // Allows 1 to 240 and starts at 5; populateEditForm overwrites the start value with the
        // movement's own duration.
        editDurationSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 240, 5));
    }

    private void setupConditionalVisibility() {
        // The listener runs only when the value actually changes, including when populateEditForm
        // selects a stage, so the memorized section follows the loaded stage as well as user
        // picks.
        editStageCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            boolean isMemorized = "mastered".equals(newVal);
            editMemorizedSection.setVisible(isMemorized);
            // Clearing managed as well as visible stops the hidden section from still taking up
            // layout space.
            editMemorizedSection.setManaged(isMemorized);
        });
    }

    /**
     * Both fields are stored before the refreshes because updateViewMode reads isStandalone.
     */
    public void setMovement(Movement movement, boolean isStandalone) {
        this.movement = movement;
        this.isStandalone = isStandalone;
        updateViewMode();
        updateReviewStatus(); // Calculate review status when movement is set
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
        // Recalculate review status when settings change
        if (movement != null) {
            updateReviewStatus();
        }
    }

    public void setActionListener(SingleMovPieceCardActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Rebuilds every view-mode display from the current movement; does nothing until setMovement
     * has supplied one.
     */
    private void updateViewMode() {
        if (movement == null)
            return;

        // Basic info
        if (isStandalone) {
            // Standalone cards show composer and title; for a movement within a larger piece,
            // composerLabel is reused for the movement name and the title label is collapsed.
            composerLabel.setText(movement.getComposer());
            titleLabel.setText(movement.getTitle());
            titleLabel.setVisible(true);
            titleLabel.setManaged(true);
        } else {
            composerLabel.setText(movement.getMovementName());
            titleLabel.setVisible(false);
            titleLabel.setManaged(false);
        }

        // Category badge
        String categoryText = movement.getCategory() == Piece.Category.CONCERT_PREPARATION
                ? "Concert Preparation Category"
                : "Default Category";
        categoryBadge.setText(categoryText);
        // Both category classes are removed before one is added, so repeated refreshes never leave
        // the badge carrying both.
        categoryBadge.getStyleClass().removeAll("category-concert", "category-default");
        if (movement.getCategory() == Piece.Category.CONCERT_PREPARATION) {
            categoryBadge.getStyleClass().add("category-concert");
        } else {
            categoryBadge.getStyleClass().add("category-default");
        }


        // Stage and Duration
        stageLabel.setText("Stage: " + movement.getStage().getValue());
        // Duration is shown as whole minutes, e.g. 12 becomes "12 min".
        durationLabel.setText(movement.getDuration() + " min");

        // Movements/Progress section
        movementsSection.setVisible(true);
        movementsSection.setManaged(true);

        updateProgressDisplay();

        // Update card styling based on concert-ready status
        updateCardStyling();
    }

    private void updateCardStyling() {
        // cardContainer may be missing from the FXML, in which case the card keeps whatever style
        // classes it already had.
        if (movement == null || cardContainer == null)
            return;

        // Debug logging
        logger.debug("Updating card styling for {}: memory={}%, tempo={}%, concertReady={}",
                movement.getTitle(), movement.getMemoryRetention(), movement.getTempoFlow(),
                movement.isReadyForConcert());

        // Remove existing card styling
        cardContainer.getStyleClass().removeAll("piece-card", "piece-card-concert-ready");

        // Apply appropriate styling
        if (movement.isReadyForConcert()) {
            // Exactly one of the two card classes is present after this runs, chosen by
            // isReadyForConcert.
            cardContainer.getStyleClass().add("piece-card-concert-ready");
        } else {
            cardContainer.getStyleClass().add("piece-card");
        }
    }

    private void updateReviewStatus() {
        // Skips silently until a movement and settings are both present, and when the FXML has no
        // review label.
        if (movement != null && settings != null && reviewStatusLabel != null) {
            String reviewLabel = MovementLabelUtil.getNextReviewLabel(movement, settings);
            reviewStatusLabel.setText(reviewLabel);
        }
    }

    private void updateProgressDisplay() {
        // Clearing first makes each refresh replace the progress card rather than append a second
        // one.
        movementsSection.getChildren().clear();

        VBox progressCard = new VBox(5);
        progressCard.getStyleClass().add("progress-card");
        progressCard.setPadding(new Insets(10));

        HBox progressHeader = new HBox(15);
        progressHeader.setAlignment(Pos.CENTER_LEFT);

        Label progressLabel = new Label("Progress Tracking");
        progressLabel.getStyleClass().add("section-label");

        Region spacer = new Region();
        // The spacer grows to take the header's leftover width, keeping the label at the left
        // edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        progressHeader.getChildren().addAll(progressLabel, spacer);

        // Reads movement directly, so it relies on updateViewMode's earlier null check.
        VBox progressBars = createProgressBars();
        progressCard.getChildren().addAll(progressHeader, progressBars);
        movementsSection.getChildren().add(progressCard);
    }

    private VBox createProgressBars() {
        VBox progressBox = new VBox(8);
        progressBox.setPadding(new Insets(5, 0, 0, 0));

        HBox memoryRow = createProgressRow("Memory:", movement.getMemoryRetention());
        progressBox.getChildren().add(memoryRow);

        HBox flowRow = createProgressRow("Flow:", movement.getTempoFlow());
        progressBox.getChildren().add(flowRow);

        HBox practiceRow = new HBox(10);
        practiceRow.setAlignment(Pos.CENTER_LEFT);
        Label practiceLabel = new Label("Practice:");
        practiceLabel.setPrefWidth(60);
        // Total practice time is shown in minutes with an "m" suffix, e.g. 95 becomes "95m".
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

        // Maps a 0 to 100 percentage onto ProgressBar's 0 to 1 scale; 75 gives 0.75. Dividing by
        // 100.0 keeps the fraction, and a negative value would put the bar into indeterminate
        // mode.
        ProgressBar progressBar = new ProgressBar(percentage / 100.0);
        progressBar.setPrefWidth(150);
        progressBar.getStyleClass().add("progress-bar");

        Label percentLabel = new Label(percentage + "%");
        percentLabel.setPrefWidth(40);
        percentLabel.getStyleClass().add("progress-label");

        row.getChildren().addAll(nameLabel, progressBar, percentLabel);
        return row;
    }

    // Event Handlers - Edit Mode Management
    @FXML
    private void onEnterEditMode() {
        // The form is filled before it becomes visible so the user never sees stale values.
        isInEditMode = true;
        populateEditForm();
        viewModeContent.setVisible(false);
        viewModeContent.setManaged(false);
        editModeContent.setVisible(true);
        editModeContent.setManaged(true);
    }

    /**
     * Copies every editable field from the movement into the form, resetting fields the movement
     * leaves null so values from an earlier edit do not carry over.
     */
    private void populateEditForm() {
        if (movement == null)
            return;

        editTitleField.setText(movement.getTitle());
        editComposerField.setText(movement.getComposer());
        editStageCombo.setValue(movement.getStage().getValue());
        editDurationSpinner.getValueFactory().setValue(movement.getDuration());

        // The movement-name field is filled only on non-standalone cards whose movement name
        // differs from the title; otherwise it is left blank.
        if (!isStandalone && !movement.getMovementName().equals(movement.getTitle())) {
            editMovementNameField.setText(movement.getMovementName());
        } else {
            editMovementNameField.setText("");
        }

        if (movement.getMemorizedTimeframe() != null) {
            editMemorizedTimeframeCombo.setValue(movement.getMemorizedTimeframe());
        } else {
            editMemorizedTimeframeCombo.setValue(null);
        }

        if (movement.getConcertDate() != null) {
            editConcertDatePicker.setValue(movement.getConcertDate());
        } else {
            editConcertDatePicker.setValue(null);
        }

        if (movement.getNotes() != null) {
            editNotesArea.setText(movement.getNotes());
        } else {
            editNotesArea.clear();
        }
    }

    @FXML
    private void onCancelEdit() {
        exitEditMode();
    }

    @FXML
    private void onSaveEdit() {
        // Leaving edit mode only on success keeps the user's entries in the form after a
        // validation error.
        if (validateAndSaveChanges()) {
            exitEditMode();
        }
    }

    /**
     * Gathers the form into one SingleMovementEditData, lets the service validate and persist it,
     * then refreshes from the same movement object; returns whether the form may close.
     */
    private boolean validateAndSaveChanges() {
        try {
            String title = editTitleField.getText().trim();
            String composer = editComposerField.getText().trim();
            // The combo's string is parsed back to a Stage here; see the values set in
            // setupEditFormControls.
            Piece.Stage stage = Piece.Stage.fromString(editStageCombo.getValue());
            int duration = editDurationSpinner.getValue();
            String movementName = editMovementNameField.getText().trim();
            String memorizedTimeframe = editMemorizedTimeframeCombo.getValue();
            LocalDate concertDate = editConcertDatePicker.getValue();
            String notes = editNotesArea.getText().trim();

            MovementEditService.SingleMovementEditData editData = new MovementEditService.SingleMovementEditData(
                    movement, title, composer, stage, duration, movementName,
                    memorizedTimeframe, concertDate, notes);

            MovementEditService.EditResult result = editService.validateAndSaveSingleMovement(editData);

            // The service's message is shown as-is, so its wording is what the user reads.
            if (!result.isSuccess()) {
                showError(result.getMessage());
                return false;
            }

            updateViewMode();
            updateReviewStatus(); // Update review status after changes are saved
            if (actionListener != null) {
                // Reported with the fixed type "MOVEMENT_UPDATED" and the movement's id so the
                // parent can tell this change apart from others.
                actionListener.onDataChanged("MOVEMENT_UPDATED", movement.getId());
            }
            return true;

        } catch (Exception e) {
            // Any exception from parsing or saving ends here, is logged and shown, and returns
            // false so the form stays open.
            logger.error("Error saving changes: {}", e.getMessage(), e);
            showError("Error saving changes: " + e.getMessage());
            return false;
        }
    }

    /**
     * Form fields are left as they are; the next onEnterEditMode repopulates them.
     */
    private void exitEditMode() {
        isInEditMode = false;
        editModeContent.setVisible(false);
        editModeContent.setManaged(false);
        viewModeContent.setVisible(true);
        viewModeContent.setManaged(true);
    }

    @FXML
    private void onDelete() {
        // Removal is left to the listener; this card neither changes nor hides itself.
        if (actionListener != null && movement != null) {
            actionListener.onDelete(movement.getId());
        }
    }

    /**
     * Turns a timeframe bucket into an estimated date back from today, e.g. "1-2 years" gives 18
     * months ago and "> 10 years" gives 15 years ago; any unmatched string gives 2 years ago. A
     * null timeframe throws NullPointerException from the String switch.
     */
    private LocalDate getApproximateMemorizedDate(String timeframe) {
        LocalDate now = LocalDate.now();
        return switch (timeframe) {
            case "< 1 year" -> now.minusMonths(6);
            case "1-2 years" -> now.minusYears(1).minusMonths(6);
            case "3-5 years" -> now.minusYears(4);
            case "5-10 years" -> now.minusYears(7).minusMonths(6);
            case "> 10 years" -> now.minusYears(15);
            default -> now.minusYears(2);
        };
    }

    /**
     * showAndWait blocks until the alert is dismissed; the null header text removes the header
     * area.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showSuccess(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Success");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // Interface for communicating with parent controllers
    public interface SingleMovPieceCardActionListener {
        /**
         * Receives the id of the movement the user asked to delete.
         */
        void onDelete(String movementId);

        /**
         * Called after a successful save with the change type and the movement id.
         */
        void onDataChanged(String type, String id);
    }
}
