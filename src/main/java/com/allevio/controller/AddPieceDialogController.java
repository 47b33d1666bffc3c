/*
 * Drives a JavaFX form that adds a piece as one or more movements, or edits a single existing
 * movement. initialize gets the shared DataService and builds a MovementEditService around it. It
 * then wires listeners so that changing the movement count rebuilds the rows, and changing any
 * duration refreshes the total label. setMovementToEdit switches the form into edit mode by
 * filling it from a movement and locking the count. validateAndSave either rebuilds and updates
 * that movement, or gathers every row, asks before adding a title/composer duplicate, and hands
 * the data to the edit service.
 */
package com.allevio.controller;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.service.DataService;
import com.allevio.service.MovementEditService;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.TooltipUtil;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPieceDialogController implements Initializable {
    
    @FXML private TextField titleField;
    @FXML private TextField composerField;
    @FXML private ComboBox<String> stageComboBox;
    @FXML private Spinner<Integer> movementCountSpinner;
    @FXML private Label totalDurationLabel;
    @FXML private VBox movementsContainer;
    @FXML private VBox masteredTimeframeContainer;
    @FXML private ComboBox<String> masteredTimeframeComboBox;
    
    private DataService dataService;
    private MovementEditService editService;
    /**
     * Null means create mode. A non-null value selects the edit path and supplies the id, parent
     * id and next review date kept on save.
     */
    private Movement editingMovement = null;
    /**
     * Holds one entry per row, in row order, matching the children of movementsContainer. It is
     * rebuilt whenever the count changes, so entries from earlier rows are dropped.
     */
    private List<MovementInput> movementInputs = new ArrayList<>();
    
    private static final Logger logger = LoggerFactory.getLogger(AddPieceDialogController.class);
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dataService = DataService.getInstance();
        editService = new MovementEditService(dataService);
        setupComboBoxes();
        setupMovementSpinner();
        setupTooltips();
    }
    
    private void setupComboBoxes() {
        stageComboBox.setValue("candidate");
        masteredTimeframeComboBox.setValue("Recently (this week)");
        // The listener is attached after the initial "candidate" value is set, so it does not fire
        // for that value. setManaged(false) keeps the hidden timeframe box from taking layout
        // space.
        stageComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            boolean isMastered = "mastered".equals(newVal);
            masteredTimeframeContainer.setVisible(isMastered);
            masteredTimeframeContainer.setManaged(isMastered);
        });
    }
    
    private void setupMovementSpinner() {
        movementCountSpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1));
        movementCountSpinner.valueProperty().addListener((obs, oldVal, newVal) -> createMovementInputs());
        // The listener only reacts to later changes, so the first row is built here.
        createMovementInputs();
    }
    
    private void setupTooltips() {
        TooltipUtil.setupAddPieceTooltips(titleField, composerField, movementCountSpinner, 
                                         stageComboBox, null);
    }
    
    private void createMovementInputs() {
        int count = movementCountSpinner.getValue();
        // Both the container and the list are cleared together so they stay aligned. Any count
        // change discards every row's entries: going from 3 to 4 gives four blank names at the
        // default 5 minutes.
        movementsContainer.getChildren().clear();
        movementInputs.clear();
        for (int i = 1; i <= count; i++) {
            HBox movementRow = createMovementRow(i);
            movementsContainer.getChildren().add(movementRow);
        }
        // New spinners only notify on later changes, so the label is refreshed once for the fresh
        // rows.
        updateTotalDuration();
    }
    
    private HBox createMovementRow(int number) {
        HBox row = new HBox(15);
        row.setStyle("-fx-padding: 10; -fx-background-color: #f8f9fa; -fx-background-radius: 5;");
        VBox nameBox = new VBox(5);
        Label nameLabel = new Label("Movement " + number);
        TextField nameField = new TextField();
        nameField.setPromptText("Name (optional)");
        nameField.setPrefWidth(200);
        nameBox.getChildren().addAll(new Node[]{nameLabel, nameField});
        VBox durationBox = new VBox(5);
        Label durationLabel = new Label("Duration (min)");
        Spinner<Integer> durationSpinner = new Spinner<>();
        // Each row's duration runs from 1 to 120 minutes, starting at 5, and can also be typed.
        durationSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 120, 5));
        durationSpinner.setPrefWidth(160);
        durationSpinner.setEditable(true);
        durationBox.getChildren().addAll(new Node[]{durationLabel, durationSpinner});
        // The listener sums the whole list, not just this row, so one change gives the full total.
        durationSpinner.valueProperty().addListener((obs, oldVal, newVal) -> updateTotalDuration());
        row.getChildren().addAll(new Node[]{nameBox, durationBox});
        movementInputs.add(new MovementInput(nameField, durationSpinner));
        return row;
    }
    
    private void updateTotalDuration() {
        // For rows set to 5, 10 and 20, the label reads "Total: 35 minutes".
        int total = movementInputs.stream()
            .mapToInt(input -> input.durationSpinner.getValue())
            .sum();
        totalDurationLabel.setText("Total: " + total + " minutes");
    }
    
    /**
     * Relies on the controls and rows built in initialize, so it must be called after loading.
     * Passing null leaves the form in create mode.
     */
    public void setMovementToEdit(Movement movement) {
        this.editingMovement = movement;
        if (movement != null) {
            populateFormFromMovement(movement);
        }
    }
    
    private void populateFormFromMovement(Movement movement) {
        titleField.setText(movement.getTitle());
        composerField.setText(movement.getComposer());
        // Setting a "mastered" stage fires the stage listener and shows the timeframe box.
        stageComboBox.setValue(movement.getStage().getValue());
        // If the count was not already 1, this change rebuilds the form as a single row before
        // that row is filled.
        movementCountSpinner.getValueFactory().setValue(1);
        if (!movementInputs.isEmpty()) {
            MovementInput input = movementInputs.get(0);
            String movementName = movement.getMovementName();
            // A name equal to the title is shown blank, because saving turns a blank name back
            // into the title.
            if (movementName != null && !movementName.equals(movement.getTitle())) {
                input.nameField.setText(movementName);
            } else {
                input.nameField.setText("");
            }
            input.durationSpinner.getValueFactory().setValue(movement.getDuration());
        }
        // Only the first row is read when building the edited movement, so the count is locked.
        movementCountSpinner.setDisable(true);
    }
    
    /**
     * Reads only the first row and always uses the default category. A blank name becomes the
     * title with no parent. A named movement keeps the edited movement's parent id, or gets none
     * in create mode. The next review date carries over when editing and is null otherwise.
     */
    private Movement createMovementFromForm() {
        Movement movement = new Movement();
        movement.setTitle(titleField.getText().trim());
        movement.setComposer(composerField.getText().trim());
        movement.setStage(Piece.Stage.fromString(stageComboBox.getValue()));
        movement.setCategory(Piece.Category.DEFAULT_CAT);
        if (!movementInputs.isEmpty()) {
            MovementInput input = movementInputs.get(0);
            String movementName = input.nameField.getText().trim();
            if (movementName.isEmpty()) {
                movement.setMovementName(movement.getTitle());
                movement.setParentId(null);
            } else {
                movement.setMovementName(movementName);
                movement.setParentId(editingMovement != null ? editingMovement.getParentId() : null);
            }
            movement.setDuration(input.durationSpinner.getValue());
        }
        if (editingMovement != null) {
            movement.setNextReview(editingMovement.getNextReview());
        } else {
            movement.setNextReview(null);
        }
        return movement;
    }
    
    /**
     * Any exception from either path is logged and shown in an error alert, and false is returned.
     * True comes back only after the update call returns or the edit service reports success.
     */
    public boolean validateAndSave() {
        try {
            if (editingMovement != null) {
                return handleExistingMovementEdit();
            } else {
                return handleNewMovementCreation();
            }
        } catch (Exception e) {
            logger.error("Error saving piece: {}", e.getMessage(), e);
            showError("Error saving: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Requires a non-blank title and composer. The timeframe choice is not used on this path.
     */
    private boolean handleExistingMovementEdit() {
        if (titleField.getText().trim().isEmpty()) {
            showError("Please enter a title.");
            return false;
        }
        if (composerField.getText().trim().isEmpty()) {
            showError("Please enter a composer name.");
            return false;
        }
        Movement movement = createMovementFromForm();
        // Copying the id makes updateMovement target the existing record, not a new one.
        movement.setId(editingMovement.getId());
        dataService.updateMovement(movement);
        return true;
    }
    
    /**
     * Every row is sent, and names are trimmed but may be empty. This method checks neither title
     * nor composer. When the edit service fails, its message is what the user sees.
     */
    private boolean handleNewMovementCreation() {
        String title = titleField.getText().trim();
        String composer = composerField.getText().trim();
        Piece.Stage stage = Piece.Stage.fromString(stageComboBox.getValue());
        List<MovementEditService.MovementInputData> movementInputDataList = new ArrayList<>();
        for (MovementInput input : movementInputs) {
            MovementEditService.MovementInputData inputData = new MovementEditService.MovementInputData(
                input.nameField.getText().trim(),
                input.durationSpinner.getValue()
            );
            movementInputDataList.add(inputData);
        }
        LocalDate masteredDate = null;
        // A mastered date is only worked out for the MASTERED stage; other stages send null.
        if (stage == Piece.Stage.MASTERED) {
            masteredDate = calculateMasteredDate(masteredTimeframeComboBox.getValue());
        }
        MovementEditService.NewMovementCreationData creationData = 
            new MovementEditService.NewMovementCreationData(title, composer, stage, movementInputDataList, masteredDate);
        // Compares trimmed, case-insensitive title and composer against every stored movement. For
        // example, " Sonata " by "bach" matches "sonata" by "Bach".
        boolean duplicateExists = dataService.getAllMovements().stream()
            .anyMatch(m -> m.getTitle().trim().equalsIgnoreCase(title.trim()) &&
                          m.getComposer().trim().equalsIgnoreCase(composer.trim()));
        if (duplicateExists) {
            Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
            confirmDialog.setTitle("Duplicate Piece");
            confirmDialog.setHeaderText("A piece with this title and composer already exists.");
            confirmDialog.setContentText("Do you want to add it anyway?");
            Optional<ButtonType> result = confirmDialog.showAndWait();
            // Closing the dialog or choosing anything other than OK cancels quietly, without an
            // error alert.
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return false;
            }
        }
        MovementEditService.EditResult result = editService.createNewMovements(creationData);
        if (!result.isSuccess()) {
            showError(result.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Maps each choice to an approximate date. "Recently (this week)" gives three days ago, and
     * the month labels give that many months back. Any other value gives today.
     */
    private LocalDate calculateMasteredDate(String timeframe) {
        switch (timeframe) {
            case "Recently (this week)": return LocalDate.now().minusDays(3);
            case "1 month ago": return LocalDate.now().minusMonths(1);
            case "2 months ago": return LocalDate.now().minusMonths(2);
            case "3 months ago": return LocalDate.now().minusMonths(3);
            default: return LocalDate.now();
        }
    }
    
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    private void showSuccess(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Success");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Pairs one row's name field and duration spinner, so values can be read after the row is
     * built.
     */
    private static class MovementInput {
        TextField nameField;
        Spinner<Integer> durationSpinner;
        MovementInput(TextField name, Spinner<Integer> duration) {
            this.nameField = name;
            this.durationSpinner = duration;
        }
    }
}
