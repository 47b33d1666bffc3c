package com.allevio.service;

import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.UserReview;
import com.allevio.util.DataChangeNotifier;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for processing concert reviews and updating movement practice history.
 * Handles expanding program movements to their whole works, marking movements as mastered,
 * creating concert UserReview entries, and scheduling future reviews.
 */
public class ConcertReviewService {
    /**
     * Checks a concert's program and applies the result to each movement: stage, category, next
     * review date and a concert UserReview.
     */
    private final DataService dataService;
    private final PracticeAlgorithmFactory algorithmFactory;
    private static final Logger logger = LoggerFactory.getLogger(ConcertReviewService.class);

    public ConcertReviewService(DataService dataService) {
        this.dataService = dataService;
        this.algorithmFactory = PracticeAlgorithmFactory.getInstance(dataService);
        logger.debug("ConcertReviewService initialized");
    }

    /**
     * Processes a complete concert review with satisfaction rating.
     * Expands program to all movements and processes each one individually.
     * Handles shared movement logic based on other upcoming concert assignments.
     *
     * @param concert The concert being reviewed
     * @param satisfaction Concert satisfaction rating (0-100)
     * @return ReviewResult containing success status and processing details
     */
    public ReviewResult processConcertReview(Concert concert, int satisfaction) {
        logger.info("Starting concert review process for: {}",
                concert != null ? concert.getTitle() : "null");

        if (concert == null) {
            logger.warn("Concert review failed: Concert cannot be null");
            return new ReviewResult(false, "Concert cannot be null", 0);
        }

        // The accepted range is 0 to 100 inclusive. Nothing is written when this check fails.
        if (satisfaction < 0 || satisfaction > 100) {
            logger.warn("Concert review failed: Invalid satisfaction rating: {}", satisfaction);
            return new ReviewResult(false, "Satisfaction must be between 0 and 100", 0);
        }

        if (concert.getProgram() == null || concert.getProgram().isEmpty()) {
            logger.warn("Concert review failed: Concert {} has no program items", concert.getTitle());
            return new ReviewResult(false, "Concert has no program items", 0);
        }

        try {
            logger.info("Processing concert review: {} (satisfaction: {})",
                    concert.getTitle(), satisfaction);

            // 1. Mark concert as reviewed in database
            concert.markAsReviewed();
            // The concert is saved as reviewed before any movement is touched. If a later movement
            // fails, the concert stays reviewed, because per-movement errors are caught and only
            // lower the count.
            dataService.updateConcert(concert);
            logger.debug("Concert marked as reviewed in database");

            // 2. Expand program to all movements
            Set<String> allMovementIds = expandProgramToAllMovements(concert);
            logger.info("Expanded program to {} total movements", allMovementIds.size());

            // 3. Process each movement individually
            int processedCount = 0;
            // A set is used so each movement is processed once, even when it is listed twice or
            // pulled in through two sibling movements. Iteration order is unspecified.
            for (String movementId : allMovementIds) {
                if (processMovementReview(movementId, concert, satisfaction)) {
                    processedCount++;
                }
            }

            logger.info("Successfully processed {} of {} movements",
                    processedCount, allMovementIds.size());
            // Reports success even when fewer movements than expected, or none, were processed
            // (for example, a program with only non-movement items). Check
            // getProcessedMovementCount for partial results.
            return new ReviewResult(true, "Concert reviewed successfully", processedCount);

        } catch (Exception e) {
            logger.error("Error processing concert review for {}: {}",
                    concert.getTitle(), e.getMessage(), e);
            // Reached only by failures outside the per-movement loop, such as updateConcert or
            // program expansion. markAsReviewed may already have been applied to the in-memory
            // concert.
            return new ReviewResult(false, "Error processing review: " + e.getMessage(), 0);
        }
    }

    /**
     * Checks if a movement is scheduled in other upcoming concerts.
     * Used to determine whether to change movement category from CONCERT_PREPARATION.
     *
     * @param movementId The movement to check
     * @param excludeConcertId Concert ID to exclude from the check
     * @return true if movement is in other upcoming concerts
     */
    public boolean isMovementInOtherUpcomingConcerts(String movementId, String excludeConcertId) {
        logger.debug("Checking if movement {} is in other upcoming concerts (excluding {})",
                movementId, excludeConcertId);

        LocalDate today = LocalDate.now();

        // excludeConcertId must be non-null because equals is called on it. Concerts with no date
        // are ignored, and a concert dated today still counts as upcoming.
        boolean inOtherConcerts = dataService.getAllConcerts().stream()
                // Exclude the concert being reviewed
                .filter(c -> !excludeConcertId.equals(c.getId()))
                // Only consider concerts that are today or in the future
                .filter(c -> c.getDate() != null && !c.getDate().isBefore(today))
                // Check if this concert includes the movement
                .anyMatch(c -> c.includesMovement(movementId));

        logger.debug("Movement {} is {} in other upcoming concerts",
                movementId, inOtherConcerts ? "" : "not");
        return inOtherConcerts;
    }

    /**
     * Expands concert program to a flat set of all movement IDs.
     * Movements that belong to a multi-movement work pull in every movement of that work;
     * non-movement program items are skipped.
     *
     * @param concert The concert to expand
     * @return Set of all movement IDs performed in this concert
     */
    private Set<String> expandProgramToAllMovements(Concert concert) {
        Set<String> allMovementIds = new HashSet<>();

        logger.debug("Expanding concert program for: {}", concert.getTitle());

        for (Concert.ProgramItem item : concert.getProgram()) {
            if (!"movement".equals(item.getType())) {
                logger.debug("Skipping non-movement program item: {}", item.getType());
                continue;
            }

            Movement movement = dataService.getMovement(item.getRefId());
            // A missing reference is skipped, so the review continues with the remaining items.
            if (movement == null) {
                logger.warn("Movement not found in database: {}", item.getRefId());
                continue;
            }

            // If movement has a parent, include all movements from that work
            if (movement.getParentId() != null) {
                // Scans every stored movement for siblings, so the listed movement is included
                // too. A program listing only movement 2 of a 4-movement work yields all 4 IDs.
                List<Movement> allMovementsInWork = dataService.getAllMovements().stream()
                        .filter(m -> movement.getParentId().equals(m.getParentId()))
                        .collect(Collectors.toList());

                logger.debug("Expanded multi-movement work: {} ({} movements)",
                        movement.getTitle(), allMovementsInWork.size());
                for (Movement m : allMovementsInWork) {
                    allMovementIds.add(m.getId());
                }
            } else {
                // Single movement work
                allMovementIds.add(movement.getId());
                logger.debug("Added single movement: {}", movement.getTitle());
            }
        }

        logger.debug("Program expansion complete: {} total movements", allMovementIds.size());
        return allMovementIds;
    }

    /**
     * Processes review for individual movement using established pattern.
     * Marks as mastered, creates concert UserReview entry, changes category, schedules review.
     *
     * @param movementId The movement to process
     * @param concert The concert context
     * @param satisfaction User satisfaction rating
     * @return true if successfully processed
     */
    private boolean processMovementReview(String movementId, Concert concert, int satisfaction) {
        Movement movement = dataService.getMovement(movementId);
        if (movement == null) {
            logger.warn("Cannot process review: Movement not found: {}", movementId);
            return false;
        }

        logger.debug("Processing movement review: {} - {}",
                movement.getTitle(), movement.getMovementName());

        // The UserReview is saved first. If a later step throws, that review stays stored while
        // the movement itself is not updated, and false is returned.
        try {
            // 1. Create concert UserReview entry for satisfaction tracking
            createConcertUserReview(movement, concert, satisfaction);

            // 2. ALWAYS mark as MASTERED
            movement.setStage(Piece.Stage.MASTERED);
            logger.debug("Updated {} stage to MASTERED", movement.getTitle());

            // 3. Update category if no other upcoming concerts
            updateMovementCategory(movement, concert.getId());

            // 4. Set memorized date if not already set
            if (movement.getMemorizedDate() == null) {
                movement.setMemorizedDate(concert.getDate());
                logger.debug("Set memorized date for {} to concert date: {}",
                        movement.getTitle(), concert.getDate());
            }

            // 5. Schedule first review using established algorithm
            LocalDate nextReview = algorithmFactory.getMemorizedInitialSchedule(concert.getDate());
            movement.setNextReview(nextReview);
            logger.debug("Scheduled next review for {} on: {}", movement.getTitle(), nextReview);

            // 6. Update practice information for sorting and analytics
            movement.setLastPracticed(concert.getDate());

            // 7. Update movement in database
            dataService.updateMovement(movement);
            // Listeners are notified only after the movement has been saved.
            DataChangeNotifier.notifyChange("PRACTICE_REVIEW_ADDED", movementId);

            logger.debug("Successfully processed review for: {}", movement.getTitle());
            return true;

        } catch (Exception e) {
            logger.error("Error processing movement review for {}: {}",
                    movementId, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Creates UserReview entry for concert performance
     *
     * @param movement The movement that was performed
     * @param concert The concert context
     * @param satisfaction User satisfaction rating
     */
    private void createConcertUserReview(Movement movement, Concert concert, int satisfaction) {
        UserReview review = new UserReview();
        review.setMovementId(movement.getId());
        review.setDate(concert.getDate());
        review.setType(UserReview.ReviewType.CONCERT);
        // A movement with no duration gives the review no real practice time.
        review.setMinutes(movement.getDuration()); // Use movement duration as estimate

        // Add satisfaction and concert reference
        review.addCriterion("satisfaction", satisfaction);
        // Links the review back to the concert so satisfaction can be grouped per performance.
        review.addCriterion("concertId", concert.getId());

        // Save concert review to database
        dataService.saveUserReview(review);

        logger.debug("Created UserReview for {} performance (satisfaction: {})",
                movement.getTitle(), satisfaction);
    }

    /**
     * Updates movement category if no other upcoming concerts.
     * Changes from CONCERT_PREPARATION to DEFAULT only if this is the last upcoming concert.
     *
     * @param movement The movement to update
     * @param currentConcertId The concert being reviewed (to exclude from check)
     */
    private void updateMovementCategory(Movement movement, String currentConcertId) {
        boolean inOtherConcerts = isMovementInOtherUpcomingConcerts(movement.getId(), currentConcertId);

        // Sets DEFAULT_CAT whatever the current category is, not only when it is
        // CONCERT_PREPARATION.
        if (!inOtherConcerts) {
            // No other upcoming concerts - move from CONCERT_PREPARATION to DEFAULT
            movement.setCategory(Piece.Category.DEFAULT_CAT);
            logger.debug("Movement {} changed to DEFAULT category (no other concerts)", movement.getTitle());
        } else {
            logger.debug("Movement {} staying in CONCERT_PREPARATION (in other concerts)", movement.getTitle());
        }
    }

    /**
     * Result object for concert review processing.
     * Contains success status, descriptive message, and processing statistics.
     */
    public static class ReviewResult {
        private final boolean success;
        private final String message;
        private final int processedMovementCount;

        public ReviewResult(boolean success, String message, int processedMovementCount) {
            this.success = success;
            this.message = message;
            this.processedMovementCount = processedMovementCount;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getProcessedMovementCount() { return processedMovementCount; }

        @Override
        public String toString() {
            return String.format("ReviewResult{success=%s, message='%s', processedCount=%d}",
                    success, message, processedMovementCount);
        }

    }
}
