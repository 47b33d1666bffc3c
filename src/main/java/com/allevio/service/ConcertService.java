package com.allevio.service;

import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.model.Piece;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConcertService handles all concert-related business logic including
 * overlap resolution between spaced repetition and concert preparation.
 * 
 * Key responsibilities:
 * - Managing movement stage transitions during concert planning
 * - Preserving practice history when movements are removed from concerts
 * - Coordinating with existing SRS system for hybrid approach
 */
public class ConcertService {

    private static final Logger logger = LoggerFactory.getLogger(ConcertService.class);
    private final DataService dataService;

    public ConcertService(DataService dataService) {
        this.dataService = dataService;
    }

    /**
     * Adds a movement to a concert program.
     * 
     * This method handles the hybrid approach where concert preparation might be
     * needed even for pieces already in Active Memory. It preserves practice
     * history while promoting candidate pieces to Learning stage.
     * 
     * @param movementId The ID of the movement to add
     * @param concertId  The ID of the concert being modified
     */
    
    
    public void addMovementToConcert(String movementId, String concertId) {
    	// An unknown ID is logged and ignored, with no exception and no write.
    	Movement movement = dataService.getMovement(movementId);
	    if (movement == null) {
	        logger.error("Movement not found in addMovementToConcert: {}", movementId);
	        return;
	    }

        logger.debug("Adding movement to concert: {} -> {}", movementId, concertId);
        logger.debug("Current stage addMovementToConcert: {}, category: {}", movement.getStage(), movement.getCategory());

        // Promote candidate to learning stage
        if (movement.getStage() == Piece.Stage.CANDIDATE) {
            movement.setStage(Piece.Stage.LEARNING);
            logger.debug("Stage promoted: CANDIDATE -> LEARNING");
        }

        // Always assign CONCERT_PREPARATION category
        Piece.Category oldCategory = movement.getCategory();
        // The previous category is not stored anywhere, so a later removal cannot restore it and
        // sets DEFAULT_CAT instead.
        movement.setCategory(Piece.Category.CONCERT_PREPARATION);
        logger.debug("Category changed: {} -> CONCERT_PREPARATION", oldCategory);

        // concertId is only logged; the movement is saved the same way for any concert.
        dataService.updateMovement(movement);
        logger.debug("Movement updated successfully in addMovementToConcert");
    }

    /**
     * Removes a movement from concert preparation and assigns appropriate
     * maintenance responsibility based on practice history.
     * 
     * Logic: - Movements with reviews: Stay at current stage, move to daily rotation
     * - Movements without reviews: Return to candidate pool (DEFAULT category)
     * 
     * @param movementId The ID of the movement to remove
     * @param concertId  The ID of the concert being modified (for context)
     */
    
    public void removeMovementFromConcert(String movementId, String concertId) {
    	Movement movement = dataService.getMovement(movementId);
	    if (movement == null) {
	        logger.error("Movement not found: {}", movementId);
	        return;
	    }

        logger.debug("Removing movement from concert: {} from {}", movementId, concertId);
        logger.debug("Current stage: {}, category: {}", movement.getStage(), movement.getCategory());

        // Check if movement has been practiced before
        boolean hasReviews = hasUserReviews(movementId);
        logger.debug("Has user reviews: {}", hasReviews);

        // Check if movement remains in other concerts
        boolean inOtherConcerts = isMovementInOtherConcerts(movementId, concertId);
        logger.debug("In other concerts in removeMovementFromConcert: {}", inOtherConcerts);

        // Reviewed and not in another concert: only the category changes. Not reviewed and not in
        // another concert: reset to CANDIDATE and DEFAULT_CAT. In another concert: no change.
        if (hasReviews) {
            //Movement has been practiced
        	logger.debug("Movement has reviews - SRS maintains responsibility");
            if (!inOtherConcerts) {
                // Move from CONCERT_PREPARATION to DEFAULT - let SRS schedule it
                movement.setCategory(Piece.Category.DEFAULT_CAT);
                logger.debug("Category changed: CONCERT_PREPARATION -> ACTIVE_MEMORY (keeping current stage)");
            } else {
                logger.debug("Movement remains in other concerts - no category change needed");
            }
        } else {
        	// Movement never practiced
        	logger.debug("Movement never practiced - can return to candidate pool");
            if (!inOtherConcerts) {
                // Return to candidate pool
                movement.setStage(Piece.Stage.CANDIDATE);
                movement.setCategory(Piece.Category.DEFAULT_CAT);
                logger.debug("Stage/Category reset removeMovementFromConcert: -> CANDIDATE/NEW_PIECES");
            } else {
                logger.debug("Movement remains in other concerts - keeping concert preparation status");
            }
        }

        // Saved on every path, even when nothing changed.
        dataService.updateMovement(movement);
        logger.debug("Movement updated successfully in removeMovementFromConcert");
    }

    /**
     * Handles the bulk deletion of a concert, processing each movement
     * according to the same logic as individual removal.
     * 
     * @param concertId The ID of the concert being deleted
     */
    public void handleConcertDeletion(String concertId) {
        logger.debug("Handling concert deletion: {}", concertId);

        // Get all movements in the concert
        List<String> movementIds = getAllMovementsInConcert(concertId);
        logger.debug("Found {} movements in concert", movementIds.size());

        // Process each movement individually
        for (String movementId : movementIds) {
            logger.debug("Processing movement for concert deletion: {}", movementId);
            // The deleted concert is excluded by ID, so its own program does not count as another
            // concert even if it is still stored.
            removeMovementFromConcert(movementId, concertId);
        }

        logger.debug("Concert deletion processing complete");
    }

    /**
     * Checks if a movement has any user review records.
     * 
     * Used to determine whether a movement has been practiced and should
     * maintain its SRS responsibility after concert completion.
     * 
     * @param movementId The movement to check
     * @return true if movement has review history
     */
    private boolean hasUserReviews(String movementId) {
        int reviewCount = dataService.getUserReviewCountForMovement(movementId);
        boolean hasReviews = reviewCount > 0;

        logger.debug("Review check for {}: {} reviews found", movementId, reviewCount);
        return hasReviews;
    }

    /**
     * Checks if a movement is scheduled in other concerts.
     * 
     * @param movementId       The movement to check
     * @param excludeConcertId The concert to exclude from the check (the one being modified)
     * @return true if movement appears in other concert programs
     */
    private boolean isMovementInOtherConcerts(String movementId, String excludeConcertId) {
        List<Concert> allConcerts = dataService.getAllConcerts();

        for (Concert concert : allConcerts) {
            // Skip the concert being modified
            if (excludeConcertId != null && excludeConcertId.equals(concert.getId())) {
                continue;
            }

            if (concert.includesMovement(movementId)) {
                logger.debug("Movement {} found in other concert: {}", movementId, concert.getId());
                return true;
            }
        }

        logger.debug("Movement {} not found in any other concerts", movementId);
        return false;
    }

    /**
     * Utility method to get all movement IDs from a concert program.
     * Filters for movement-type program items only (not multi-movement works).
     * 
     * @param concertId The concert to inspect
     * @return List of movement IDs in the concert program
     */
    private List<String> getAllMovementsInConcert(String concertId) {
        Concert concert = dataService.getConcert(concertId);
        if (concert != null && concert.getProgram() != null) {
        	// Filter to only include movement-type program items
            List<String> movementIds = concert.getProgram().stream()
                    .filter(item -> "movement".equals(item.getType()))
                    .map(item -> item.getRefId())
                    .collect(Collectors.toList());

            logger.debug("Concert {} contains movements: {}", concertId, movementIds);
            return movementIds;
        }

        logger.debug("Concert not found or has no program: {}", concertId);
        // Returns an immutable empty list for an unknown concert or a null program.
        return List.of();
    }

    /**
     * Utility method for when multi-movement work is added to concert program.
     * This gets called when the user selects a parent work rather than individual movements.
     * 
     * @param parentId  The ID of the parent work
     * @param concertId The ID of the concert
     */
    
    public void addMultiMovementWorkToConcert(String parentId, String concertId) {
        logger.debug("Adding multi-movement work to concert: {} -> {}", parentId, concertId);

        // Get all movements for the parent work
        List<Movement> movements = dataService.getAllMovements().stream()
                .filter(m -> parentId.equals(m.getParentId()))
                .collect(Collectors.toList());

        logger.debug("Found {} movements for parent in addMultiMovementWorkToConcert: {}", movements.size(), parentId);

        // Add each movement individually using existing logic
        for (Movement movement : movements) {
            addMovementToConcert(movement.getId(), concertId);
        }
    }

    /**
     * Utility method for when multi-movement work is removed from concert program.
     * Handles work-level logic for multi-movement works.
     * 
     * @param parentId  The ID of the parent work
     * @param concertId The ID of the concert being modified
     */
    public void removeMultiMovementWorkFromConcert(String parentId, String concertId) {
        logger.debug("Removing multi-movement work from concert: {} from {}", parentId, concertId);

        List<Movement> movements = dataService.getAllMovements().stream()
                .filter(m -> parentId.equals(m.getParentId()))
                .collect(Collectors.toList());

        logger.debug("Found {} movements for parent: {}", movements.size(), parentId);

        // Check if ANY movement in the work has been reviewed
        boolean workHasBeenStarted = movements.stream()
                .anyMatch(m -> hasUserReviews(m.getId()));

        logger.debug("Work has been started (any movement reviewed): {}", workHasBeenStarted);

        for (Movement movement : movements) {
            logger.debug("Processing movement: {}", movement.getId());
            boolean inOtherConcerts = isMovementInOtherConcerts(movement.getId(), concertId);
            logger.debug("In other concerts: {}", inOtherConcerts);
            
            // Checked per movement, so one work can end up partly in concert preparation and
            // partly reset.
            if (inOtherConcerts) {
                logger.debug("Movement remains in other concerts - skipping stage changes");
                continue; // Keep concert prep status
            }

            if (workHasBeenStarted) {
                // Work has been started - move to daily rotation, maintain current stages
                movement.setCategory(Piece.Category.DEFAULT_CAT);
                logger.debug("Category changed: CONCERT_PREPARATION -> ACTIVE_MEMORY (keeping LEARNING)");
            } else {
                // Work not started - return entire work to candidate pool
                movement.setStage(Piece.Stage.CANDIDATE);
                movement.setCategory(Piece.Category.DEFAULT_CAT);
                logger.debug("Stage/Category reset: -> CANDIDATE/NEW_PIECES");
            }
            dataService.updateMovement(movement);
            logger.debug("Movement updated successfully");
        }
        logger.debug("Multi-movement work removal complete");
    }

    /**
     * Debug method to test the service functionality.
     */
    public static void testConcertService(DataService dataService) {
        Logger testLogger = LoggerFactory.getLogger("ConcertService.Test");
        ConcertService concertService = new ConcertService(dataService);

        testLogger.info("=== CONCERT SERVICE TEST ===");

        // Use the first stored movement as the test subject
        List<Movement> movements = dataService.getAllMovements();
        if (movements.isEmpty()) {
            testLogger.warn("No movements found - add some movements first");
            return;
        }

        Movement testMovement = movements.get(0);
        String testConcertId = "test-concert-123";

        testLogger.info("Testing with movement: {}", testMovement.getTitle());
        testLogger.info("Initial stage: {}", testMovement.getStage());
        testLogger.info("Initial category: {}", testMovement.getCategory());

        // Test adding to concert
        testLogger.info("--- Test 1: Adding movement to concert ---");
        concertService.addMovementToConcert(testMovement.getId(), testConcertId);

        // Refresh and check
        Movement updatedMovement = dataService.getMovement(testMovement.getId());
        testLogger.info("After adding to concert:");
        testLogger.info("  Stage: {}", updatedMovement.getStage());
        testLogger.info("  Category: {}", updatedMovement.getCategory());

        // Test has reviews check
        boolean hasReviews = concertService.hasUserReviews(testMovement.getId());
        testLogger.info("  Has reviews: {}", hasReviews);

        // Test removing from concert
        testLogger.info("--- Test 2: Removing movement from concert ---");
        concertService.removeMovementFromConcert(testMovement.getId(), testConcertId);

        // Refresh and check
        updatedMovement = dataService.getMovement(testMovement.getId());
        testLogger.info("After removing from concert:");
        testLogger.info("  Stage: {}", updatedMovement.getStage());
        testLogger.info("  Category: {}", updatedMovement.getCategory());

        testLogger.info("=== TEST COMPLETE ===");
    }

    /**
     * Debug method to print all movements with their current states
     */
    public void debugPrintAllMovements() {
        logger.debug("=== CURRENT MOVEMENT STATES ===");
        List<Movement> movements = dataService.getAllMovements();
        for (Movement movement : movements) {
            int reviewCount = dataService.getUserReviewCountForMovement(movement.getId());
            logger.debug("Movement: {} | Stage: {} | Category: {} | Reviews: {}", 
            		movement.getTitle(), movement.getStage(), movement.getCategory().getDescription(), reviewCount);
        }
        logger.debug("=== END MOVEMENT STATES ===");
    }

    /**
     * Debug method to print all concerts with their current states
     */
    public void debugPrintAllConcerts() {
        logger.debug("=== CURRENT CONCERT STATES ===");
        List<Concert> concerts = dataService.getAllConcerts();
        for (Concert concert : concerts) {
            logger.debug("Concert: {} (ID: {})", concert.getTitle(), concert.getId());
            if (concert.getProgram() != null) {
                for (Concert.ProgramItem item : concert.getProgram()) {
                    if ("movement".equals(item.getType())) {
                        Movement movement = dataService.getMovement(item.getRefId());
                        if (movement != null) {
                            logger.debug("  - {} | Stage: {}", 
                            		movement.getTitle(), movement.getStage());
                        }
                    }
                }
            }
        }
        logger.debug("=== END CONCERT STATES ===");
    }
}
