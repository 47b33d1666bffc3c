package com.allevio.service;

import com.allevio.model.Movement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Service responsible for aggregating movements into selectable pieces.
 * Handles the business logic of grouping movements by piece and creating
 * PieceSelectionItems.
 */
public class PieceSelectionService {
    
    private final DataService dataService;
    
    public PieceSelectionService(DataService dataService) {
        this.dataService = dataService;
    }
    
    /**
     * Gets all available pieces from the movement repository.
     * Groups movements by piece (title+composer) and creates selectable items.
     * 
     * @return List of PieceSelectionItems sorted by display name
     */
    public List<PieceSelectionItem> getAvailablePieces() {
        List<Movement> allMovements = dataService.getAllMovements();
        
        if (allMovements.isEmpty()) {
            return new ArrayList<>();
        }
        
        // Group movements by piece (title + composer)
        Map<String, List<Movement>> groupedByPiece = groupMovementsByPiece(allMovements);
        
        // Sorts by display name, which starts with the title, so pieces order by title and then
        // composer.
        return groupedByPiece.entrySet().stream()
            .map(this::createPieceSelectionItem)
            .sorted(Comparator.comparing(PieceSelectionItem::getDisplayName))
            .collect(Collectors.toList());
    }
    
    /**
     * Gets all movements as individual selectable items.
     * Each movement becomes its own item, with multi-movement works showing
     * movement details (e.g., "Mvt. 1") for clarity.
     * 
     * @return List of PieceSelectionItems, one per movement, sorted by composer, title, movementOrder
     */
    public List<PieceSelectionItem> getAllMovementsAsIndividualItems() {
        List<PieceSelectionItem> items = new ArrayList<>();
        List<Movement> allMovements = dataService.getAllMovements();

        // Group movements by their parent ID
        Map<String, List<Movement>> movementsByParent = new HashMap<>();
        // The first pass must finish before any item is built, because whether a movement gets a
        // movement suffix depends on how many siblings share its parent.
        for (Movement movement : allMovements) {
            String parentId = movement.getParentId();
            if (parentId != null) {
                movementsByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(movement);
            } else {
                // Movements with no parent are their own parent
                movementsByParent.computeIfAbsent(movement.getId(), k -> new ArrayList<>()).add(movement);
            }
        }

        // Now create items for each movement
        for (Movement movement : allMovements) {
            // A movement is part of a multi-movement work if more than one
            // movement shares its parent ID (its own ID when it has no parent)
            String parentId = movement.getParentId() != null ? movement.getParentId() : movement.getId();
            List<Movement> siblingsWithSameParent = movementsByParent.get(parentId);
            // A parent group with a single movement counts as a standalone work and gets no
            // movement suffix.
            boolean isPartOfMultiMovementWork = siblingsWithSameParent != null && siblingsWithSameParent.size() > 1;

            PieceSelectionItem item = createIndividualMovementItem(movement, isPartOfMultiMovementWork);
            items.add(item);
        }
        
        // Sort by composer, title, movement order
        items.sort(Comparator
            .comparing((PieceSelectionItem item) -> item.movements.get(0).getComposer())
            .thenComparing(item -> item.movements.get(0).getTitle())
            .thenComparing(item -> item.movements.get(0).getMovementOrder()));
        
        return items;
    }
    
    /**
     * Creates a PieceSelectionItem for a single movement.
     * For multi-movement works, includes movement details in the title for clarity.
     * 
     * @param movement The movement to create item for
     * @param isMultiMovementWork Whether this movement is part of a multi-movement work
     * @return PieceSelectionItem for this movement
     */
    private PieceSelectionItem createIndividualMovementItem(Movement movement, boolean isMultiMovementWork) {
        String displayName = formatMovementDisplay(movement, isMultiMovementWork);
        // A duration of 12 gives "(12m)".
        String description = String.format("(%dm)", movement.getDuration());
        
        List<Movement> movementList = Collections.singletonList(movement);
        
        // Always false here because the item holds one movement, even when that movement belongs
        // to a multi-movement work.
        return new PieceSelectionItem(displayName, description, movementList, false, movement.getDuration());
    }
    
    /**
     * Formats the display name for a movement.
     * For multi-movement works, includes movement details.
     * 
     * @param movement The movement to format
     * @param isMultiMovementWork Whether this is part of a multi-movement work
     * @return Formatted display name
     */
    private String formatMovementDisplay(Movement movement, boolean isMultiMovementWork) {
        StringBuilder display = new StringBuilder();
        display.append(movement.getComposer()).append(" - ");
        display.append(movement.getTitle());
        
        // A movement name takes precedence over the order number. With no name and an order of 0
        // or below, nothing is appended. For example, composer "A", title "Suite", order 2, no
        // name gives "A - Suite, Mvt. 2".
        if (isMultiMovementWork) {
            if (movement.getMovementName() != null && !movement.getMovementName().isEmpty()) {
                display.append(", ").append(movement.getMovementName());
            } else if (movement.getMovementOrder() > 0) {
                display.append(", Mvt. ").append(movement.getMovementOrder());
            }
        }
        
        return display.toString();
    }
    
    /**
     * Groups movements by their piece (title + composer combination).
     * 
     * @param movements List of all movements
     * @return Map with piece key as key and list of movements as value
     */
    private Map<String, List<Movement>> groupMovementsByPiece(List<Movement> movements) {
        // A null title or composer becomes the text "null" in the key. The key format must stay in
        // step with the split in createPieceSelectionItem.
        return movements.stream()
            .collect(Collectors.groupingBy(
                movement -> movement.getTitle() + "|" + movement.getComposer()
            ));
    }
    
    /**
     * Creates a PieceSelectionItem from a group of movements for one piece.
     * 
     * @param entry Map entry with piece key and movement list
     * @return PieceSelectionItem for the piece
     */
    private PieceSelectionItem createPieceSelectionItem(Map.Entry<String, List<Movement>> entry) {
        // The pipe is escaped because split takes a regular expression, where a bare "|" means
        // alternation.
        String[] parts = entry.getKey().split("\\|");
        String title = parts[0];
        String composer = parts[1];
        List<Movement> movements = entry.getValue();
        
        // Sort movements by movement name (unnamed movements last)
        movements.sort(Comparator.comparing(Movement::getMovementName,
            Comparator.nullsLast(Comparator.naturalOrder())));
        
        // Three movements of 10, 12 and 8 minutes give 30, which is shown as "Complete work (3
        // movements, 30m)".
        int totalDuration = movements.stream().mapToInt(Movement::getDuration).sum();
        boolean isMultiMovement = movements.size() > 1;
        
        String displayName;
        String description;
        
        // The display name is the same in both branches; only the description tells single and
        // multi-movement pieces apart.
        if (isMultiMovement) {
            displayName = String.format("%s - %s", title, composer);
            description = String.format("Complete work (%d movements, %dm)", movements.size(), totalDuration);
        } else {
            displayName = String.format("%s - %s", title, composer);
            description = String.format("Single movement (%dm)", totalDuration);
        }
        
        return new PieceSelectionItem(displayName, description, movements, isMultiMovement, totalDuration);
    }
    
    /**
     * Data class representing a selectable piece item.
     * Contains all information needed for display and selection.
     */
    public static class PieceSelectionItem {
        private final String displayName;
        private final String description;
        private final List<Movement> movements;
        private final boolean isMultiMovement;
        private final int totalDuration;
        
        public PieceSelectionItem(String displayName, String description, List<Movement> movements, 
                                boolean isMultiMovement, int totalDuration) {
            this.displayName = displayName;
            this.description = description;
            // Copying keeps the item's list independent of the caller's list, including the
            // immutable singleton list passed in by createIndividualMovementItem.
            this.movements = new ArrayList<>(movements); // Defensive copy
            this.isMultiMovement = isMultiMovement;
            this.totalDuration = totalDuration;
        }
        
        // Getters
        public String getDisplayName() {
            return displayName;
        }
        
        public String getDescription() {
            return description;
        }
        
        public List<Movement> getMovements() {
            // Callers get a fresh copy, so changes to it never reach the item.
            return new ArrayList<>(movements); // Defensive copy
        }
        
        public boolean isMultiMovement() {
            return isMultiMovement;
        }
        
        public int getTotalDuration() {
            return totalDuration;
        }
        
        /**
         * Gets formatted text for display in UI components.
         * 
         * @return Formatted string for display
         */
        public String getFullDisplayText() {
            // This gives, for example, "Suite - A - Complete work (3 movements, 30m)".
            return displayName + " - " + description;
        }
    }
}
