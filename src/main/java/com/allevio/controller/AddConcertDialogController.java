/*
 * Drives a JavaFX dialog that creates or edits a concert: its title, date, venue, review status
 * and an ordered program of movements. The program lives in programItems, where each entry pairs a
 * Concert.ProgramItem with the card shown for it. Every add, move or remove changes that list
 * first and then rebuilds the program container, the summary labels and the button states from it.
 * A multi-movement work is shown as one entry whose duration sums every movement sharing its
 * parent id. validateAndSave builds a new Concert from the form, saves it through DataService and
 * then brings the movement–concert links in line with the program.
 */
package com.allevio.controller;

import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.service.ConcertValidationService;
import com.allevio.service.DataService;
import com.allevio.service.PieceSelectionService;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.TooltipUtil;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one dialog; whether it creates or edits depends on whether setConcertToEdit
 * received a concert before validateAndSave runs.
 */
public class AddConcertDialogController implements Initializable {
    
    @FXML private Label dialogTitle;
    @FXML private TextField titleField;
    @FXML private DatePicker datePicker;
    @FXML private TextField venueField;
    
    @FXML private ScrollPane programScrollPane;
    @FXML private Button addPieceButton;

    @FXML private VBox programContainer;
    @FXML private Label emptyProgramLabel;
    @FXML private Button moveUpButton;
    @FXML private Button moveDownButton;
    @FXML private Button removeItemButton;
    @FXML private Label programCountLabel;
    @FXML private Label estimatedDurationLabel;
    
    @FXML private VBox reviewSection;
    @FXML private CheckBox reviewedCheckBox;
    @FXML private DatePicker reviewDatePicker;
    
    private DataService dataService;
    /**
     * Null means create mode; non-null makes validateAndSave keep this concert's id, call
     * updateConcert and compare the old program with the new one.
     */
    private Concert editingConcert = null;
    
    // Simple program state management
    private List<ProgramItemUI> programItems = new ArrayList<>();
    /**
     * Either null or an element of programItems; onRemoveItem resets it to null, while moves keep
     * the same object selected.
     */
    private ProgramItemUI selectedProgramItem = null;
    
    private static final Logger logger = LoggerFactory.getLogger(AddConcertDialogController.class);
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dataService = DataService.getInstance();
        setupEventHandlers();
        updateProgramSummary();
        setupTooltips();
    }
    
    private void setupTooltips() {
        TooltipUtil.setupAddConcertTooltips(titleField, datePicker, venueField, 
                addPieceButton, moveUpButton, moveDownButton, removeItemButton,
                reviewedCheckBox, reviewDatePicker);
    }
    
    private void setupEventHandlers() {
        // The review date can only be edited while the box is checked; checking it with no date
        // fills in today, and unchecking keeps the picker's value, which createConcertFromForm
        // then ignores.
        reviewedCheckBox.setOnAction(event -> {
            reviewDatePicker.setDisable(!reviewedCheckBox.isSelected());
            if (reviewedCheckBox.isSelected() && reviewDatePicker.getValue() == null) {
                reviewDatePicker.setValue(LocalDate.now());
            }
        });
    }
    
    /**
     * Passing null leaves the dialog in create mode; the review section is made visible only for
     * concerts that are not upcoming, and nothing here hides it again.
     */
    public void setConcertToEdit(Concert concert) {
        this.editingConcert = concert;
        if (concert != null) {
            dialogTitle.setText("Edit Concert");
            populateForm(concert);
            if (!concert.isUpcoming()) {
                reviewSection.setVisible(true);
            }
        }
    }
    
    /**
     * Null date or venue leaves those fields as they were, while the title is always written.
     */
    private void populateForm(Concert concert) {
        titleField.setText(concert.getTitle());
        
        if (concert.getDate() != null) {
            datePicker.setValue(concert.getDate());
        }
        if (concert.getVenue() != null) {
            venueField.setText(concert.getVenue());
        }
        reviewedCheckBox.setSelected(concert.isReviewed());
        if (concert.getReviewDate() != null) {
            reviewDatePicker.setValue(concert.getReviewDate());
        }
        // Set here as well, because a programmatic setSelected does not fire the checkbox's action
        // handler that normally keeps the picker in step.
        reviewDatePicker.setDisable(!concert.isReviewed());
        
        // Populate program items - always use flat program
        if (concert.getProgram() != null && !concert.getProgram().isEmpty()) {
            populateSimpleProgram(concert.getProgram());
        }
    }
    
    /**
     * Populate program from the concert's flat list of program items
     */
    private void populateSimpleProgram(List<Concert.ProgramItem> concertProgram) {
        // Collapses the stored program so each work appears once: for each parent id only the
        // first movement item met in stored order becomes an entry. For example, [A1 of P, A2 of
        // P, B] yields two entries, A1 and B. Items whose type is not "movement" or whose movement
        // cannot be found are dropped, and the concert's own ProgramItem objects are reused as the
        // entries' items.
        programItems.clear();
        
        // Group movements by parent work for better display
        Set<String> addedParents = new HashSet<>();
        
        for (Concert.ProgramItem item : concertProgram) {
            if ("movement".equals(item.getType())) {
                Movement movement = dataService.getMovement(item.getRefId());
                if (movement != null) {
                    if (movement.getParentId() != null) {
                        // Multi-movement work - show on first movement only
                        if (!addedParents.contains(movement.getParentId())) {
                            addedParents.add(movement.getParentId());
                            addProgramItemToUI(item);
                        }
                    } else {
                        // Single-movement piece
                        addProgramItemToUI(item);
                    }
                }
            }
        }
    }
    
    /**
     * Work group for organizing movements by parent work in concert editing
     */
    private static class WorkGroup {
        /**
         * Null for a single-movement piece, which switches getDisplayName to the movement-name
         * form.
         */
        String parentId;
        String title;
        String composer;
        /**
         * Running sum in minutes: a first movement of 10 plus addMovement of 8 gives 18.
         */
        int totalDuration;
        List<Movement> movements;
        
        WorkGroup(Movement firstMovement) {
            this.parentId = firstMovement.getParentId();
            this.title = firstMovement.getTitle();
            this.composer = firstMovement.getComposer();
            this.totalDuration = firstMovement.getDuration();
            this.movements = new ArrayList<>();
            this.movements.add(firstMovement);
        }
        
        void addMovement(Movement movement) {
            this.movements.add(movement);
            this.totalDuration += movement.getDuration();
        }
        
        /**
         * For a single piece it names only the first movement; for a work it shows the movement
         * count instead of any movement name.
         */
        String getDisplayName() {
            if (parentId == null) {
                // Single movement piece
                return "🎵 " + title + " — " + movements.get(0).getMovementName() + " (" + composer + ")";
            } else {
                // Multi-movement work
                return "🎼 " + title + " (" + composer + ") - " + movements.size() + " movements";
            }
        }
    }
    
    /**
     * Create a single grouped program item for a multi-movement work
     */
    private void createGroupedProgramItem(WorkGroup group) {
        // Create a single representative program item for the work
        Concert.ProgramItem representativeItem = new Concert.ProgramItem("movement", group.movements.get(0).getId(), programItems.size());
        
        // The representative item points at the group's first movement and takes order = current
        // list size, so it lands at the end. Its card shows the whole group's summed duration.
        VBox itemBox = createProgramItemUI(group.getDisplayName(), group.totalDuration);
        ProgramItemUI uiItem = new GroupedProgramItemUI(representativeItem, itemBox, 
                group.getDisplayName(), group.totalDuration, group.movements);
        programItems.add(uiItem);
        itemBox.setOnMouseClicked(e -> selectProgramItem(uiItem));
        
        updateProgramContainer();
        updateProgramSummary();
    }
    
    /**
     * Collects the selectable pieces, lets the user pick movements in a separate dialog, validates
     * them against the concert date and appends them to the program.
     */
    @FXML
    private void onAddPiece() {
        PieceSelectionService selectionService = new PieceSelectionService(dataService);
        List<PieceSelectionService.PieceSelectionItem> availablePieces = selectionService.getAvailablePieces();
        
        // With nothing available the method returns without any message to the user.
        if (availablePieces.isEmpty()) {
            return;
        }
        
        Optional<List<Movement>> result = PieceSelectionDialogController.showDialog(availablePieces);
        if (!result.isPresent()) {
            // User canceled or no pieces selected
            return;
        }
        
        result.ifPresent(movements -> {
            LocalDate concertDate = datePicker.getValue();
            
            // Validate all selected pieces before adding any
            ConcertValidationService.ValidationResult validation = ConcertValidationService.validateMovementsForConcert(movements, concertDate);
            // Validation covers the whole selection, so either every chosen movement is added or
            // none is.
            if (!validation.isValid()) {
                showError(validation.getErrorMessage());
                return; // Don't add any pieces if validation fails
            }
            
            // Track parents to avoid duplicates for multi-movement works
            Set<String> addedParents = new HashSet<>();
            
            for (Movement movement : movements) {
                // For multi-movement works, add only the first selected movement of each work
                if (movement.getParentId() != null) {
                    if (!addedParents.contains(movement.getParentId())) {
                        addedParents.add(movement.getParentId());
                        // Add only the first movement of this work
                        Concert.ProgramItem programItem = new Concert.ProgramItem("movement", movement.getId(), programItems.size());
                        addProgramItemToUI(programItem);
                    }
                } else {
                    // Single-movement piece
                    Concert.ProgramItem programItem = new Concert.ProgramItem("movement", movement.getId(), programItems.size());
                    addProgramItemToUI(programItem);
                }
                
                // Pieces added to concert move into the concert preparation category
                movement.setCategory(Piece.Category.CONCERT_PREPARATION);
            }
        });
    }
    
    /**
     * Offers every movement in a ChoiceDialog, preselecting the first, and adds the chosen one
     * after validation and a duplicate check.
     */
    @FXML
    private void onAddMovement() {
        // Simple approach - show all movements and select one
        List<Movement> availableMovements = dataService.getAllMovements();
        
        if (availableMovements.isEmpty()) {
            showInfo("No movements available. Add some pieces to your library first!");
            return;
        }
        
        // The ChoiceDialog lists each movement by its toString text.
        ChoiceDialog<Movement> dialog = new ChoiceDialog<>(availableMovements.get(0), availableMovements);
        dialog.setTitle("Add Movement to Program");
        dialog.setHeaderText("Select a movement to add to the concert program:");
        dialog.setContentText("Movement:");
        
        Optional<Movement> result = dialog.showAndWait();
        if (result.isPresent()) {
            Movement selectedMovement = result.get();
            
            LocalDate concertDate = datePicker.getValue();
            
            // Validate before adding
            ConcertValidationService.ValidationResult validation = ConcertValidationService.validateMovementForConcert(selectedMovement, concertDate);
            if (!validation.isValid()) {
                showError(validation.getErrorMessage());
                return;
            }
            
            // Check if movement is already in program
            boolean alreadyExists = programItems.stream()
                    .anyMatch(item -> "movement".equals(item.programItem.getType()) && 
                            selectedMovement.getId().equals(item.programItem.getRefId()));
            
            if (alreadyExists) {
                showInfo("This movement is already in the program!");
                return;
            }
            
            // Build the program item through Concert's helper method
            Concert tempConcert = new Concert();
            tempConcert.addMovementToProgram(selectedMovement.getId());
            
            // Move the movement into the concert preparation category and persist it
            Movement movement = dataService.getMovement(selectedMovement.getId());
            movement.setCategory(Piece.Category.CONCERT_PREPARATION);  // Add to concert preparation category
            dataService.updateMovement(movement);
            
            // Get the created program item and copy to our UI
            Concert.ProgramItem programItem = tempConcert.getProgram().get(0);
            // Overwritten with the current list size so the new entry sorts after every existing
            // one.
            programItem.setOrder(programItems.size()); // Set correct order
            addProgramItemToUI(programItem);
        }
    }
    
    /**
     * Add a program item to the UI
     */
    private void addProgramItemToUI(Concert.ProgramItem programItem) {
        Movement movement = dataService.getMovement(programItem.getRefId());
        if (movement == null) {
            showError("Movement not found: " + programItem.getRefId());
            return;
        }
        
        // Format display name based on whether this is part of a multi-movement work
        String displayName;
        int estimatedDuration;
        
        if (movement.getParentId() != null) {
            // This is part of a multi-movement work
            displayName = "🎼 " + movement.getComposer() + ": " + movement.getTitle();
            
            // Calculate total duration for all movements in this work
            List<Movement> allMovementsInWork = dataService.getAllMovements().stream()
                .filter(m -> movement.getParentId().equals(m.getParentId()))
                .collect(Collectors.toList());
            
            estimatedDuration = allMovementsInWork.stream()
                .mapToInt(Movement::getDuration)
                .sum();
        } else {
            // Single-movement piece
            displayName = "🎵 " + movement.getComposer() + ": " + movement.getTitle();
            estimatedDuration = movement.getDuration();
        }
        
        // Create UI element
        VBox itemBox = createProgramItemUI(displayName, estimatedDuration);
        
        // Add to list and UI
        ProgramItemUI uiItem = new ProgramItemUI(programItem, itemBox, displayName, estimatedDuration);
        programItems.add(uiItem);
        itemBox.setOnMouseClicked(e -> selectProgramItem(uiItem));
        
        updateProgramContainer();
        updateProgramSummary();
    }
    
    /**
     * Create UI element for a program item
     */
    private VBox createProgramItemUI(String displayName, int duration) {
        VBox itemBox = new VBox(5);
        itemBox.getStyleClass().addAll("program-item");
        itemBox.setPadding(new Insets(10));
        
        Label nameLabel = new Label(displayName);
        nameLabel.getStyleClass().add("program-item-title");
        
        Label durationLabel = new Label(duration + " minutes");
        durationLabel.getStyleClass().add("program-item-duration");
        
        itemBox.getChildren().addAll(nameLabel, durationLabel);
        
        return itemBox;
    }
    
    /**
     * Select a program item for moving/removing
     */
    private void selectProgramItem(ProgramItemUI item) {
        // Clear previous selection styling
        if (selectedProgramItem != null) {
            selectedProgramItem.uiElement.getStyleClass().remove("program-item-selected");
        }
        
        // Set new selection
        selectedProgramItem = item;
        item.uiElement.getStyleClass().add("program-item-selected");
        
        // Enable move/remove buttons
        updateButtonStates();
    }
    
    /**
     * Update button states based on selection
     */
    private void updateButtonStates() {
        boolean hasSelection = selectedProgramItem != null;
        
        // Calculate index once for efficiency
        int selectedIndex = hasSelection ? programItems.indexOf(selectedProgramItem) : -1;
        
        removeItemButton.setDisable(!hasSelection);
        moveUpButton.setDisable(!hasSelection || selectedIndex <= 0);
        moveDownButton.setDisable(!hasSelection || selectedIndex >= programItems.size() - 1);
    }
    
    /**
     * Moves the selection one place earlier; the item count and total duration do not change, so
     * the summary labels are not refreshed.
     */
    @FXML
    private void onMoveUp() {
        if (selectedProgramItem == null) return;
        
        int index = programItems.indexOf(selectedProgramItem);
        if (index <= 0) return;
        
        // Swap with previous item
        ProgramItemUI item = programItems.remove(index);
        programItems.add(index - 1, item);
        
        // Update order indices (simplified - just use list position)
        updateProgramItemOrders();
        updateProgramContainer();
        updateButtonStates();
    }
    
    /**
     * Mirror of onMoveUp; the guard against the last index keeps index + 1 within the list after
     * removal.
     */
    @FXML
    private void onMoveDown() {
        if (selectedProgramItem == null) return;
        
        int index = programItems.indexOf(selectedProgramItem);
        if (index >= programItems.size() - 1) return;
        
        // Swap with next item
        ProgramItemUI item = programItems.remove(index);
        programItems.add(index + 1, item);
        
        // Update order indices (simplified - just use list position)
        updateProgramItemOrders();
        updateProgramContainer();
        updateButtonStates();
    }
    
    /**
     * ProgramItemUI does not override equals, so the remove matches this exact wrapper object.
     */
    @FXML
    private void onRemoveItem() {
        if (selectedProgramItem == null) return;
        
        programItems.remove(selectedProgramItem);
        selectedProgramItem = null;
        
        updateProgramItemOrders();
        updateProgramContainer();
        updateProgramSummary();
        updateButtonStates();
    }
    
    /**
     * Update order indices after moving/removing items
     */
    private void updateProgramItemOrders() {
        // Update order indices based on current position in list
        for (int i = 0; i < programItems.size(); i++) {
            programItems.get(i).programItem.setOrder(i);
        }
    }
    
    /**
     * Update the program container UI
     */
    private void updateProgramContainer() {
        programContainer.getChildren().clear();
        
        if (programItems.isEmpty()) {
            emptyProgramLabel.setVisible(true);
            emptyProgramLabel.setManaged(true);
            programScrollPane.setVisible(false);
            programScrollPane.setManaged(false);
        } else {
            emptyProgramLabel.setVisible(false);
            emptyProgramLabel.setManaged(false);
            programScrollPane.setVisible(true);
            programScrollPane.setManaged(true);
            
            for (ProgramItemUI item : programItems) {
                programContainer.getChildren().add(item.uiElement);
            }
        }
    }
    
    /**
     * Update program summary information
     */
    private void updateProgramSummary() {
        int itemCount = programItems.size();
        int totalDuration = programItems.stream()
            .mapToInt(item -> item.estimatedDuration)
            .sum();
        
        programCountLabel.setText("Program: " + itemCount + " items");
        estimatedDurationLabel.setText("Estimated Duration: " + totalDuration + " minutes");
        
        // Also refreshes the buttons, which is how adds and removes update Move and Remove without
        // calling updateButtonStates themselves.
        updateButtonStates();
    }
    
    /**
     * Validate form and save concert
     */
    public boolean validateAndSave() {
        try {
            // Validate required fields
            if (titleField.getText().trim().isEmpty()) {
                showError("Please enter a concert title.");
                return false;
            }
            
            if (datePicker.getValue() == null) {
                showError("Please select a concert date.");
                return false;
            }
            
            // Create concert object
            Concert concert = createConcertFromForm();
            
            // Save concert and update its movement associations
            if (editingConcert != null) {
                // createConcertFromForm always makes a new Concert, so the id has to be copied
                // over for updateConcert to target the existing record.
                concert.setId(editingConcert.getId()); // Preserve ID for updates
                dataService.updateConcert(concert);
                
                // Update movement associations for concerts being edited
                updateMovementsForConcertEdit(concert);
            } else {
                // The concert is stored before the links are made, and the link calls use
                // concert.getId().
                dataService.addConcert(concert);
                
                // Update movement associations for newly created concerts
                updateMovementsForNewConcert(concert);
            }
            
            return true;
            
        } catch (Exception e) {
            // Catches every exception from building, saving and linking, so links made before the
            // failure remain in place.
            logger.error("Error saving concert: {}", e.getMessage(), e);
            showError("Error saving concert: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Helper method to associate the program's movements with a new concert
     */
    private void updateMovementsForNewConcert(Concert concert) {
        // Add concert association for all movements in the program
        for (ProgramItemUI programItemUI : programItems) {
            if ("movement".equals(programItemUI.programItem.getType())) {
                String movementId = programItemUI.programItem.getRefId();
                
                // Handle grouped items - add all movements in the work
                if (programItemUI instanceof GroupedProgramItemUI groupedItem) {
                    for (Movement movement : groupedItem.allMovements) {
                        dataService.addMovementToConcert(movement.getId(), concert.getId());
                    }
                } else {
                    // Handle single items; a movement of a multi-movement work brings the whole work, as an edit does
                    Movement movement = dataService.getMovement(movementId);
                    if (movement != null && movement.getParentId() != null) {
                        dataService.addMultiMovementWorkToConcert(movement.getParentId(), concert.getId());
                    } else {
                        dataService.addMovementToConcert(movementId, concert.getId());
                    }
                }
            }
        }
    }
    
    /**
     * Helper method to update movement associations when editing concerts
     */
    private void updateMovementsForConcertEdit(Concert concert) {
        // Get original program movements
        Set<String> originalMovements = new HashSet<>();
        if (editingConcert.getProgram() != null) {
            for (Concert.ProgramItem item : editingConcert.getProgram()) {
                if ("movement".equals(item.getType())) {
                    Movement movement = dataService.getMovement(item.getRefId());
                    if (movement != null && movement.getParentId() != null) {
                        // Multi-movement work - add all movements from this work
                        List<Movement> allMovements = dataService.getAllMovements().stream()
                            .filter(m -> movement.getParentId().equals(m.getParentId()))
                            .collect(Collectors.toList());
                        for (Movement m : allMovements) {
                            originalMovements.add(m.getId());
                        }
                    } else {
                        // Single-movement piece
                        originalMovements.add(item.getRefId());
                    }
                }
            }
        }
        
        // Get current program movements
        Set<String> currentMovements = new HashSet<>();
        for (ProgramItemUI programItemUI : programItems) {
            if ("movement".equals(programItemUI.programItem.getType())) {
                String movementId = programItemUI.programItem.getRefId();
                Movement movement = dataService.getMovement(movementId);
                if (movement != null && movement.getParentId() != null) {
                    // Multi-movement work - add all movements from this work
                    List<Movement> allMovements = dataService.getAllMovements().stream()
                        .filter(m -> movement.getParentId().equals(m.getParentId()))
                        .collect(Collectors.toList());
                    for (Movement m : allMovements) {
                        currentMovements.add(m.getId());
                    }
                } else {
                    // Single-movement piece
                    currentMovements.add(movementId);
                }
            }
        }
        
        // Group removed movements by multi-movement work
        Map<String, List<String>> removedByParent = new HashMap<>();
        Set<String> removedSingleMovements = new HashSet<>();
        
        for (String removedMovementId : originalMovements) {
            if (!currentMovements.contains(removedMovementId)) {
                Movement movement = dataService.getMovement(removedMovementId);
                if (movement != null && movement.getParentId() != null) {
                    removedByParent.computeIfAbsent(movement.getParentId(), k -> new ArrayList<>())
                        .add(removedMovementId);
                } else {
                    removedSingleMovements.add(removedMovementId);
                }
            }
        }
        
        // Handle removed multi-movement works
        for (Map.Entry<String, List<String>> entry : removedByParent.entrySet()) {
            String parentId = entry.getKey();
            List<String> removedMovementIds = entry.getValue();
            
            // Check if this represents an entire work being removed
            List<Movement> allMovementsInWork = dataService.getAllMovements().stream()
                .filter(m -> parentId.equals(m.getParentId()))
                .collect(Collectors.toList());
            
            // When every movement of the work is in the removed list (3 of 3 in the example), the
            // whole work is removed as one unit; otherwise only the listed movements are removed.
            if (removedMovementIds.size() == allMovementsInWork.size()) {
                // ALL movements of this work removed - manage as atomic unit
                dataService.removeMultiMovementWorkFromConcert(parentId, concert.getId());
            } else {
                // PARTIAL work removal - remove only the dropped movements
                for (String movementId : removedMovementIds) {
                    dataService.removeMovementFromConcert(movementId, concert.getId());
                }
            }
        }
        
        // Handle removed single movements
        for (String removedMovementId : removedSingleMovements) {
            dataService.removeMovementFromConcert(removedMovementId, concert.getId());
        }
        
        // Add movements that are new to the program
        for (String addedMovementId : currentMovements) {
            if (!originalMovements.contains(addedMovementId)) {
                dataService.addMovementToConcert(addedMovementId, concert.getId());
            }
        }
    }
    
    /**
     * Create concert object from form data
     */
    private Concert createConcertFromForm() {
        Concert concert = new Concert();
        
        concert.setTitle(titleField.getText().trim());
        concert.setDate(datePicker.getValue());
        
        if (!venueField.getText().trim().isEmpty()) {
            concert.setVenue(venueField.getText().trim());
        }
        
        // Review information
        concert.setReviewed(reviewedCheckBox.isSelected());
        if (reviewedCheckBox.isSelected() && reviewDatePicker.getValue() != null) {
            concert.setReviewDate(reviewDatePicker.getValue());
        }
        
        // Convert UI program items to Concert.ProgramItem objects
        List<Concert.ProgramItem> simpleProgram = new ArrayList<>();
        for (int i = 0; i < programItems.size(); i++) {
            ProgramItemUI uiItem = programItems.get(i);
            uiItem.programItem.setOrder(i); // Update order based on current position
            simpleProgram.add(uiItem.programItem);
        }
        concert.setProgram(simpleProgram);
        
        return concert;
    }
    
    
    /**
     * Modal: showAndWait blocks the handler until the user closes the alert, and the null header
     * leaves only the message text.
     */
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Same modal layout as showInfo, but uses the error alert type.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    // Program item UI wrapper class
    private static class ProgramItemUI {
    /**
     * Stores the parts without copying; programItem is the object that later goes into the saved
     * concert's program.
     */
    ProgramItemUI(Concert.ProgramItem programItem, VBox uiElement, String displayName, int estimatedDuration) {
        this.programItem = programItem;
        this.uiElement = uiElement;
        this.displayName = displayName;
        this.estimatedDuration = estimatedDuration;
    }
        /**
         * Its order field is kept equal to this wrapper's index in programItems by
         * updateProgramItemOrders and createConcertFromForm.
         */
        Concert.ProgramItem programItem;
        VBox uiElement;
        String displayName;
        int estimatedDuration; // in minutes
    }
    
    /**
     * Grouped program item for multi-movement works in concert edit mode
     */
    private static class GroupedProgramItemUI extends ProgramItemUI {
        /**
         * Every movement of the work this entry stands for; updateMovementsForNewConcert links
         * each of them to a new concert.
         */
        List<Movement> allMovements;
        
        GroupedProgramItemUI(Concert.ProgramItem programItem, VBox uiElement, String displayName, int estimatedDuration, List<Movement> movements) {
            super(programItem, uiElement, displayName, estimatedDuration);
            this.allMovements = movements;
        }
        
        /**
         * Get all program items that represent this grouped work
         */
        List<Concert.ProgramItem> getProgramItems() {
            // Expands the work into consecutive orders that start at this entry's order; starting
            // at 2 with three movements gives 2, 3 and 4.
            List<Concert.ProgramItem> items = new ArrayList<>();
            for (int i = 0; i < allMovements.size(); i++) {
                Movement movement = allMovements.get(i);
                Concert.ProgramItem item = new Concert.ProgramItem("movement", movement.getId(), programItem.getOrder() + i);
                items.add(item);
            }
            return items;
        }
    }
    
}
