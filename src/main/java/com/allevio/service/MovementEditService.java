/*
 * Validates and stores edits to musical movements in three flows: editing one movement, creating
 * one or more new movements, and editing a whole multi-movement work. Each public method runs its
 * validator first and returns a failure EditResult with no movement list before touching any data.
 * Only then does it change Movement objects and write them through DataService. Exceptions raised
 * while writing are caught and returned as failure results, so callers check isSuccess() instead
 * of catching. Movements of one work share a parentId and carry a 1-based movementOrder, while a
 * standalone movement has a null parentId.
 */
package com.allevio.service;

import com.allevio.model.Movement;
import com.allevio.model.Piece;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Its only state is the final DataService, so calls do not depend on each other and no state is
 * kept between them.
 */
public class MovementEditService {

	/**
	 * Receives every write: addMovement for new movements, updateMovement for existing ones and
	 * deleteMovement by id.
	 */
	private final DataService dataService;

	public MovementEditService(DataService dataService) {
		this.dataService = dataService;
	}

	/**
	 * Validates and saves changes to a single movement
	 */
	public EditResult validateAndSaveSingleMovement(SingleMovementEditData editData) {
		// Validate the edit data
		ValidationResult validation = validateSingleMovement(editData);
		// Validation runs before any setter, so a rejected edit leaves the caller's Movement
		// exactly as it was.
		if (!validation.isValid()) {
			return new EditResult(false, validation.getErrorMessage(), null);
		}

		try {
			// Apply changes to movement
			Movement movement = editData.getMovement();
			// The setters change the caller's own Movement object, so the new values stay on it
			// even if updateMovement later throws. The title is set first because the
			// movement-name fallback reads getTitle().
			movement.setTitle(editData.getTitle());
			movement.setComposer(editData.getComposer());
			movement.setStage(editData.getStage());
			movement.setDuration(editData.getDuration());

			// Handle movement name and parentId logic
			handleMovementNameAndParent(movement, editData.getMovementName());

			// Handle memorized timeframe and concert date
			if (editData.getStage() == Piece.Stage.MASTERED) {
				// For stages other than MASTERED, the stored memorized timeframe, memorized date
				// and concert date are left as they were.
				handleMemorizedFields(movement, editData);
			}

			// Clear notes
			movement.setNotes("");

			// Save to database
			dataService.updateMovement(movement);

			// On success the list holds just this one changed movement, wrapped in an immutable
			// List.of.
			return new EditResult(true, "Movement updated successfully", List.of(movement));

		} catch (Exception e) {
			// An exception with no message yields the text "Error saving changes: null", because
			// string concatenation turns a null into "null".
			return new EditResult(false, "Error saving changes: " + e.getMessage(), null);
		}
	}

	/**
	 * Validates single movement edit data
	 */
	private ValidationResult validateSingleMovement(SingleMovementEditData editData) {
		// The checks run in order and the first one that fails returns, so only one error message
		// is reported. Null is tested before trim(), and a title of only spaces is rejected.
		if (editData.getTitle() == null || editData.getTitle().trim().isEmpty()) {
			return new ValidationResult(false, "Please enter a title.");
		}

		if (editData.getComposer() == null || editData.getComposer().trim().isEmpty()) {
			return new ValidationResult(false, "Please enter a composer name.");
		}

		// Bounds are inclusive: 1 and 300 pass, while 0 and 301 fail.
		if (editData.getDuration() <= 0 || editData.getDuration() > 300) {
			return new ValidationResult(false, "Duration must be between 1 and 300 minutes.");
		}

		return new ValidationResult(true, null);
	}

	/**
	 * Handles logic for movement name and parent ID assignment
	 */
	private void handleMovementNameAndParent(Movement movement, String movementName) {
		// A given name is trimmed, so "  Adagio " is stored as "Adagio", and the existing parentId
		// is kept. A blank or null name makes the movement standalone, named after its
		// already-updated title.
		if (movementName != null && !movementName.trim().isEmpty()) {
			// Has movement name - keep the existing parent ID
			movement.setMovementName(movementName.trim());
		} else {
			// No movement name - remove parent ID to make it standalone
			movement.setMovementName(movement.getTitle());
			// A null parentId makes MovementGroupingService.groupMovementsByParent put this
			// movement in its own "STANDALONE_" group.
			movement.setParentId(null);
		}
	}

	/**
	 * Handles memorized timeframe and concert date for mastered movements
	 */
	private void handleMemorizedFields(Movement movement, SingleMovementEditData editData) {
		// A null timeframe leaves both the stored timeframe and the memorized date unchanged.
		if (editData.getMemorizedTimeframe() != null) {
			movement.setMemorizedTimeframe(editData.getMemorizedTimeframe());

			// Calculate approximate memorized date based on timeframe
			LocalDate approximateDate = calculateApproximateMemorizedDate(editData.getMemorizedTimeframe());
			// The date is recomputed from today on every save, so saving the same timeframe later
			// moves the date forward.
			movement.setMemorizedDate(approximateDate);
		}

		// A null concert date keeps the stored one, so this path cannot clear it.
		if (editData.getConcertDate() != null) {
			movement.setConcertDate(editData.getConcertDate());
		}
	}

	/**
	 * Calculates approximate memorized date based on selected timeframe
	 */
	private LocalDate calculateApproximateMemorizedDate(String timeframe) {
		// Uses the system default clock and time zone.
		LocalDate now = LocalDate.now();

		// Labels must match exactly, including spaces and symbols. The caller guarantees a
		// non-null value, because a String switch throws on null. Each label maps to a fixed
		// offset: for example "5-10 years" gives 7 years 6 months before today, and any unknown
		// label gives 2 years.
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
	 * Creates new movements for a work (works for both single and multiple
	 * movements)
	 */
	public EditResult createNewMovements(NewMovementCreationData creationData) {
		// Validate the creation data
		ValidationResult validation = validateNewMovementData(creationData);
		if (!validation.isValid()) {
			return new EditResult(false, validation.getErrorMessage(), null);
		}

		try {
			List<Movement> createdMovements = new ArrayList<>();

			// The list size picks the shape of the result: one input becomes a standalone
			// movement, and two or more share a new parentId. An empty list was already rejected
			// by validation.
			if (creationData.getMovementInputs().size() == 1) {
				// Single movement
				Movement movement = createSingleMovement(creationData, 0);
				dataService.addMovement(movement);
				createdMovements.add(movement);
			} else {
				// Multiple movements
				String parentId = UUID.randomUUID().toString();

				// Each movement is stored as soon as it is built. If addMovement throws partway
				// through, the movements already added stay stored while the result reports
				// failure with no list.
				for (int i = 0; i < creationData.getMovementInputs().size(); i++) {
					Movement movement = createMovementInWork(creationData, i, parentId);
					dataService.addMovement(movement);
					createdMovements.add(movement);
				}
			}

			// The returned list follows the order of the inputs.
			return new EditResult(true, "Movement(s) created successfully", createdMovements);

		} catch (Exception e) {
			return new EditResult(false, "Error creating movements: " + e.getMessage(), null);
		}
	}

	/**
	 * Validates new movement creation data
	 */
	private ValidationResult validateNewMovementData(NewMovementCreationData creationData) {
		if (creationData.getTitle() == null || creationData.getTitle().trim().isEmpty()) {
			return new ValidationResult(false, "Please enter a title.");
		}

		if (creationData.getComposer() == null || creationData.getComposer().trim().isEmpty()) {
			return new ValidationResult(false, "Please enter a composer name.");
		}

		// getMovementInputs() must not be null. Movement names are not checked here, unlike in the
		// multi-movement edit.
		if (creationData.getMovementInputs().isEmpty()) {
			return new ValidationResult(false, "At least one movement is required.");
		}

		for (MovementInputData input : creationData.getMovementInputs()) {
			// Every input is checked, and the first duration out of range fails the whole request.
			if (input.getDuration() <= 0 || input.getDuration() > 300) {
				return new ValidationResult(false, "Duration must be between 1 and 300 minutes.");
			}
		}

		return new ValidationResult(true, null);
	}

	/**
	 * Creates a single movement (no parent ID)
	 */
	private Movement createSingleMovement(NewMovementCreationData creationData, int index) {
		// The caller always passes index 0. Every new movement starts in DEFAULT_CAT with empty
		// notes.
		Movement movement = new Movement();
		movement.setId(UUID.randomUUID().toString());
		movement.setTitle(creationData.getTitle());
		movement.setComposer(creationData.getComposer());
		movement.setStage(creationData.getStage());
		movement.setCategory(Piece.Category.DEFAULT_CAT);
		movement.setNotes("");

		// Set mastered date if applicable
		if (creationData.getStage() == Piece.Stage.MASTERED && creationData.getMasteredDate() != null) {
			// A mastered date is set only when the stage is MASTERED and a date was supplied, and
			// the memorized date takes the same value.
			movement.setMasteredDate(creationData.getMasteredDate());
			movement.setMemorizedDate(creationData.getMasteredDate()); // Same as mastered date
		}

		MovementInputData input = creationData.getMovementInputs().get(index);
		String movementName = input.getMovementName();
		// For single movements: if movement name is blank, use work title; no parent ID
		if (movementName != null && !movementName.trim().isEmpty()) {
			// Both branches leave parentId null. A blank name falls back to the work title.
			movement.setMovementName(movementName.trim());
			movement.setParentId(null); // No parent ID for single movements
		} else {
			// No specific movement name - use work title
			movement.setMovementName(creationData.getTitle());
			movement.setParentId(null); // No parent ID for single movements
		}

		movement.setDuration(input.getDuration());
		// A standalone movement is always first in its own group.
		movement.setMovementOrder(1);

		return movement;
	}

	/**
	 * Creates a movement within a work (with parent ID)
	 */
	private Movement createMovementInWork(NewMovementCreationData creationData, int index, String parentId) {
		Movement movement = new Movement();
		movement.setId(UUID.randomUUID().toString());
		movement.setTitle(creationData.getTitle());
		movement.setComposer(creationData.getComposer());
		movement.setStage(creationData.getStage());
		movement.setCategory(Piece.Category.DEFAULT_CAT);
		movement.setNotes("");

		// Set mastered date if applicable
		if (creationData.getStage() == Piece.Stage.MASTERED && creationData.getMasteredDate() != null) {
			movement.setMasteredDate(creationData.getMasteredDate());
			movement.setMemorizedDate(creationData.getMasteredDate()); // Same as mastered date
		}

		MovementInputData input = creationData.getMovementInputs().get(index);
		// The name is stored as given, with no trim and no fallback to the title, so it may be
		// null or blank.
		movement.setMovementName(input.getMovementName());
		movement.setDuration(input.getDuration());
		// The shared parentId is what groups these movements as one work.
		movement.setParentId(parentId);
		// The order is the list position plus one, so index 0 becomes order 1 and index 2 becomes
		// order 3.
		movement.setMovementOrder(index + 1);

		return movement;
	}

	/**
	 * Data container for new movement creation
	 */
	public static class NewMovementCreationData {
		private final String title;
		private final String composer;
		private final Piece.Stage stage;
		/**
		 * Each entry becomes one movement, and a single entry selects the standalone path.
		 */
		private final List<MovementInputData> movementInputs;
		/**
		 * Read only when the stage is MASTERED.
		 */
		private final LocalDate masteredDate;

		public NewMovementCreationData(String title, String composer, Piece.Stage stage,
				List<MovementInputData> movementInputs, LocalDate masteredDate) {
			this.title = title;
			this.composer = composer;
			this.stage = stage;
			this.movementInputs = movementInputs;
			this.masteredDate = masteredDate;
		}

		public String getTitle() {
			return title;
		}

		public String getComposer() {
			return composer;
		}

		public Piece.Stage getStage() {
			return stage;
		}

		public List<MovementInputData> getMovementInputs() {
			return movementInputs;
		}

		public LocalDate getMasteredDate() {
			return masteredDate;
		}
	}

	/**
	 * Data container for movement input
	 */
	public static class MovementInputData {
		private final String movementName;
		/**
		 * In minutes, and validation accepts 1 to 300.
		 */
		private final int duration;

		public MovementInputData(String movementName, int duration) {
			this.movementName = movementName;
			this.duration = duration;
		}

		public String getMovementName() {
			return movementName;
		}

		public int getDuration() {
			return duration;
		}
	}

	/**
	 * Validates and saves changes to a multi-movement work
	 */
	public EditResult validateAndSaveMultiMovementWork(MultiMovementEditData editData) {
		// Validate the edit data
		ValidationResult validation = validateWorkLevelFields(editData);
		// Nothing is deleted or saved unless every movement passes validation.
		if (!validation.isValid()) {
			return new EditResult(false, validation.getErrorMessage(), null);
		}

		// The parentId is settled before any write so that all saved movements get the same one.
		// Deletions run before saves, and they stay done if a later save throws.
		try {
			// Generate or get parentId
			String parentId = generateOrGetParentId(editData.getOriginalMovements());

			// Delete removed movements
			deleteRemovedMovements(editData.getMovementsToDelete());

			// Update/save movements
			List<Movement> updatedMovements = saveMovements(editData, parentId);

			return new EditResult(true, "Changes saved successfully", updatedMovements);

		} catch (Exception e) {
			return new EditResult(false, "Error saving changes: " + e.getMessage(), null);
		}
	}

	/**
	 * Validates work-level fields
	 */
	private ValidationResult validateWorkLevelFields(MultiMovementEditData editData) {
		if (editData.getWorkTitle() == null || editData.getWorkTitle().trim().isEmpty()) {
			return new ValidationResult(false, "Please enter a work title.");
		}

		if (editData.getWorkComposer() == null || editData.getWorkComposer().trim().isEmpty()) {
			return new ValidationResult(false, "Please enter a composer name.");
		}

		if (editData.getMovementEdits().isEmpty()) {
			return new ValidationResult(false, "A work must have at least one movement.");
		}

		for (MovementEditData movementEdit : editData.getMovementEdits()) {
			// Every movement of a work needs a non-blank name, although the name is later stored
			// without trimming.
			if (movementEdit.getMovementName() == null || movementEdit.getMovementName().trim().isEmpty()) {
				return new ValidationResult(false, "Please enter a name for all movements.");
			}
			if (movementEdit.getDuration() <= 0 || movementEdit.getDuration() > 300) {
				return new ValidationResult(false, "Duration must be between 1 and 300 minutes.");
			}
		}

		return new ValidationResult(true, null);
	}

	/**
	 * Generates or retrieves parentId for the work
	 */
	private String generateOrGetParentId(List<Movement> originalMovements) {
		// Only the first original is consulted. When it has no parent, as with a standalone
		// movement being turned into a work, a fresh UUID becomes the parent.
		if (originalMovements != null && !originalMovements.isEmpty()) {
			String existingParentId = originalMovements.get(0).getParentId();
			if (existingParentId != null) {
				return existingParentId;
			}
		}
		return UUID.randomUUID().toString();
	}

	/**
	 * Deletes movements that were removed
	 */
	private void deleteRemovedMovements(List<Movement> movementsToDelete) {
		// The list must not be null, and removal goes by id alone.
		for (Movement movement : movementsToDelete) {
			dataService.deleteMovement(movement.getId());
		}
	}

	/**
	 * Saves or updates movements
	 */
	private List<Movement> saveMovements(MultiMovementEditData editData, String parentId) {
		List<Movement> updatedMovements = new ArrayList<>();

		for (MovementEditData movementEdit : editData.getMovementEdits()) {
			Movement movement = createOrUpdateMovement(movementEdit, editData, parentId);

			// A reused original has an id found in the originals list, so it is updated. A newly
			// built movement has a fresh UUID that is not in the list, so it is added.
			if (isNewMovement(movement, editData.getOriginalMovements())) {
				dataService.addMovement(movement);
			} else {
				dataService.updateMovement(movement);
			}

			updatedMovements.add(movement);
		}

		return updatedMovements;
	}

	/**
	 * Creates or updates a movement with the given data
	 */
	private Movement createOrUpdateMovement(MovementEditData movementEdit, MultiMovementEditData workData,
			String parentId) {
		Movement movement;

		// An originalMovement is reused only if its id appears among the work's originals.
		// Otherwise a new Movement with a new id is built, even when an originalMovement was
		// given.
		if (movementEdit.getOriginalMovement() != null
				&& !isNewMovement(movementEdit.getOriginalMovement(), workData.getOriginalMovements())) {
			// Update existing movement
			movement = movementEdit.getOriginalMovement();
		} else {
			// Create new movement
			movement = new Movement();
			movement.setId(UUID.randomUUID().toString());
		}

		// Update all fields
		movement.setTitle(workData.getWorkTitle());
		movement.setComposer(workData.getWorkComposer());
		movement.setStage(workData.getWorkStage());
		movement.setParentId(parentId);
		movement.setNotes(""); // Always clear notes
		movement.setMovementName(movementEdit.getMovementName());
		movement.setDuration(movementEdit.getDuration());
		// indexOf finds the entry by equals, which MovementEditData does not override, so it
		// matches the same object. The result is its 1-based position, and an object listed twice
		// gets the first position both times.
		movement.setMovementOrder(workData.getMovementEdits().indexOf(movementEdit) + 1);

		return movement;
	}

	/**
	 * Checks if a movement is new (not in original list)
	 */
	private boolean isNewMovement(Movement movement, List<Movement> originalMovements) {
		// A movement with no id counts as new.
		if (movement.getId() == null) {
			return true;
		}

		// Checks ids one by one, and every original must have a non-null id because equals is
		// called on it.
		if (originalMovements != null && !originalMovements.isEmpty()) {
			for (Movement original : originalMovements) {
				if (original.getId().equals(movement.getId())) {
					return false;
				}
			}
		}

		// With null or empty originals, every movement counts as new.
		return true;
	}

	/**
	 * Data container for single movement edits
	 */
	public static class SingleMovementEditData {
		/**
		 * This Movement is changed in place by validateAndSaveSingleMovement.
		 */
		private final Movement movement;
		private final String title;
		private final String composer;
		private final Piece.Stage stage;
		private final int duration;
		private final String movementName;
		/**
		 * Should be one of the labels in calculateApproximateMemorizedDate to get its own offset,
		 * since any other value falls back to two years.
		 */
		private final String memorizedTimeframe;
		private final LocalDate concertDate;
		private final String notes;

		public SingleMovementEditData(Movement movement, String title, String composer, Piece.Stage stage, int duration,
				String movementName, String memorizedTimeframe, LocalDate concertDate, String notes) {
			this.movement = movement;
			this.title = title;
			this.composer = composer;
			this.stage = stage;
			this.duration = duration;
			this.movementName = movementName;
			this.memorizedTimeframe = memorizedTimeframe;
			this.concertDate = concertDate;
			this.notes = notes;
		}

		public Movement getMovement() {
			return movement;
		}

		public String getTitle() {
			return title;
		}

		public String getComposer() {
			return composer;
		}

		public Piece.Stage getStage() {
			return stage;
		}

		public int getDuration() {
			return duration;
		}

		public String getMovementName() {
			return movementName;
		}

		public String getMemorizedTimeframe() {
			return memorizedTimeframe;
		}

		public LocalDate getConcertDate() {
			return concertDate;
		}

		public String getNotes() {
			return notes;
		}
	}

	/**
	 * Data container for multi-movement work edits
	 */
	public static class MultiMovementEditData {
		private final String workTitle;
		private final String workComposer;
		private final Piece.Stage workStage;
		private final String workNotes;
		private final List<MovementEditData> movementEdits;
		/**
		 * Must not be null, because it is iterated directly.
		 */
		private final List<Movement> movementsToDelete;
		/**
		 * May be null, in which case every movement counts as new and a fresh parentId is
		 * generated.
		 */
		private final List<Movement> originalMovements;

		public MultiMovementEditData(String workTitle, String workComposer, Piece.Stage workStage, String workNotes,
				List<MovementEditData> movementEdits, List<Movement> movementsToDelete,
				List<Movement> originalMovements) {
			this.workTitle = workTitle;
			this.workComposer = workComposer;
			this.workStage = workStage;
			// A null value is stored as an empty string.
			this.workNotes = workNotes != null ? workNotes : "";
			this.movementEdits = movementEdits;
			this.movementsToDelete = movementsToDelete;
			this.originalMovements = originalMovements;
		}

		public String getWorkTitle() {
			return workTitle;
		}

		public String getWorkComposer() {
			return workComposer;
		}

		public Piece.Stage getWorkStage() {
			return workStage;
		}

		public String getWorkNotes() {
			return workNotes;
		}

		public List<MovementEditData> getMovementEdits() {
			return movementEdits;
		}

		public List<Movement> getMovementsToDelete() {
			return movementsToDelete;
		}

		public List<Movement> getOriginalMovements() {
			return originalMovements;
		}
	}

	/**
	 * Data container for individual movement edits
	 */
	public static class MovementEditData {
		/**
		 * Null marks a movement added during the edit.
		 */
		private final Movement originalMovement;
		private final String movementName;
		private final int duration;

		public MovementEditData(Movement originalMovement, String movementName, int duration) {
			this.originalMovement = originalMovement;
			this.movementName = movementName;
			this.duration = duration;
		}

		public Movement getOriginalMovement() {
			return originalMovement;
		}

		public String getMovementName() {
			return movementName;
		}

		public int getDuration() {
			return duration;
		}
	}

	/**
	 * Result of validation operation
	 */
	public static class ValidationResult {
		private final boolean isValid;
		/**
		 * Null when the result is valid.
		 */
		private final String errorMessage;

		public ValidationResult(boolean isValid, String errorMessage) {
			this.isValid = isValid;
			this.errorMessage = errorMessage;
		}

		public boolean isValid() {
			return isValid;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/**
	 * Result of edit operation
	 */
	public static class EditResult {
		private final boolean success;
		private final String message;
		/**
		 * Null on failure. On success it holds the stored movements in processing order.
		 */
		private final List<Movement> updatedMovements;

		public EditResult(boolean success, String message, List<Movement> updatedMovements) {
			this.success = success;
			this.message = message;
			this.updatedMovements = updatedMovements;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getMessage() {
			return message;
		}

		public List<Movement> getUpdatedMovements() {
			return updatedMovements;
		}
	}
}
