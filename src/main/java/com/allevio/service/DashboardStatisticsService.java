/*
 * Sorts the movements into dashboard buckets and sums today's practice minutes.
 * categorizeMovementsForDashboard takes all movements from DataService and reduces them to one
 * representative per piece with PieceGroupingUtil. It drops CANDIDATE items and passes each
 * remaining one to categorizeMovement with a single shared "today". categorizeMovement builds a
 * MovementSummary and files it by stage, review history and days until the next review.
 * isMovementWellConsolidated adds a stricter check for the consolidated bucket. Review data comes
 * from UserReviewService: per movement when sorting, and per date for the minute total.
 */
package com.allevio.service;

import com.allevio.algorithm.PracticeSessionManager.MovementSummary;
import com.allevio.algorithm.SpacedRepetitionEngine;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.UserReview;
import com.allevio.util.PieceGroupingUtil;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for calculating dashboard statistics and categorizing movements
 */
public class DashboardStatisticsService {

    private final DataService dataService;
    private final UserReviewService userReviewService;
    private final SpacedRepetitionEngine srsEngine;

    private static final Logger logger = LoggerFactory.getLogger(DashboardStatisticsService.class);

    public DashboardStatisticsService(DataService dataService,
                                      UserReviewService userReviewService,
                                      SpacedRepetitionEngine srsEngine) {
        this.dataService = dataService;
        this.userReviewService = userReviewService;
        this.srsEngine = srsEngine;
    }

    /**
     * Categorize movements into different pools for dashboard display
     * Handles both standalone pieces and multi-movement works correctly
     */
    public Map<String, List<MovementSummary>> categorizeMovementsForDashboard() {
        // The full movement list is read here and grouped just below, so a multi-movement work
        // reaches the buckets only once, through its representative.
        List<Movement> allMovements = dataService.getAllMovements();

        // Use PieceGroupingUtil to consolidate movements
        List<Movement> pieceRepresentatives = PieceGroupingUtil.getPieceRepresentatives(allMovements);

        // DEBUG: Log piece representatives
        logger.info("=== DASHBOARD DEBUG ===");
        logger.info("Total movements from database: {}", allMovements.size());
        logger.info("Piece representatives: {}", pieceRepresentatives.size());
        for (Movement m : pieceRepresentatives) {
            logger.info("  - {} (parentId: {})", m.getTitle(), m.getParentId());
        }
        logger.info("========================");

        // Read once and passed down, so every movement in one call is measured against the same
        // day.
        LocalDate today = LocalDate.now();

        // Initialize categories
        Map<String, List<MovementSummary>> buckets = new HashMap<>();
        // All five keys are created up front, so callers can call get on any of them without a
        // null check, even when a bucket stays empty.
        buckets.put("learningPool", new ArrayList<>());
        buckets.put("needsVerification", new ArrayList<>());
        buckets.put("due", new ArrayList<>());
        buckets.put("upcoming", new ArrayList<>());
        buckets.put("consolidated", new ArrayList<>());

        // Process only piece representatives (no duplicates)
        for (Movement movement : pieceRepresentatives) {
            // FILTER: Skip purgatory items (CANDIDATE stage)
            if (movement.getStage() == Piece.Stage.CANDIDATE) {
                continue;
            }
            // Mutates the shared map in place; nothing is returned per movement.
            categorizeMovement(movement, today, buckets);
        }

        return buckets;
    }

    /**
     * Files one summary into at most three buckets. LEARNING goes only to learningPool. MASTERED
     * with no reviews goes only to needsVerification. MASTERED with reviews can land in due or
     * upcoming and also in consolidated. A stage other than LEARNING or MASTERED adds the summary
     * nowhere.
     */
    private void categorizeMovement(Movement movement, LocalDate today, Map<String, List<MovementSummary>> buckets) {
        // Build the summary for this movement
        MovementSummary summary = createMovementSummary(movement, today);

        // Learning items are listed regardless of review date, so the method returns before any
        // review lookup.
        if (movement.getStage() == Piece.Stage.LEARNING) {
            buckets.get("learningPool").add(summary);
            return;
        }

        if (movement.getStage() == Piece.Stage.MASTERED) {
            // This lookup runs only for mastered movements, which keeps learning items from
            // costing a query.
            List<UserReview> reviews = userReviewService.getReviewsForMovement(movement.getId());
            if (reviews.isEmpty()) {
                buckets.get("needsVerification").add(summary);
                return;
            }

            // Defaulting to today gives a day count of 0, so a mastered movement with reviews but
            // no date lands in due. The change is made on the Movement object only; no save is
            // called here.
            if (movement.getNextReview() == null) {
                movement.setNextReview(today);
            }

            // Positive when the review is ahead, zero for today, negative when overdue; for
            // example, a review due three days from now gives 3.
            long daysUntilReview = ChronoUnit.DAYS.between(today, movement.getNextReview());
            // Overdue and due-today items share this bucket because both count as days <= 0.
            if (daysUntilReview <= 0) {
                buckets.get("due").add(summary);
            } else if (daysUntilReview <= 7) {
                // Covers 1 to 7 days ahead. A review 8 or more days away lands in neither due nor
                // upcoming, but can still reach consolidated below.
                buckets.get("upcoming").add(summary);
            }

            // Checked separately from the date buckets, so one summary may appear both in due or
            // upcoming and in consolidated.
            if (isMovementWellConsolidated(movement)) {
                buckets.get("consolidated").add(summary);
            }
        }
    }

    /**
     * Returns true only if the movement is MASTERED, has a mastered date at least 90 days back,
     * and scores exactly 100 for both memory retention and tempo flow.
     */
    private boolean isMovementWellConsolidated(Movement movement) {
        logger.debug("Checking well-consolidated status for movement: {}", movement.getTitle());
        logger.debug("  Stage: {}, MasteredDate: {}, Memory: {}%, Flow: {}%",
            movement.getStage(), movement.getMasteredDate(), movement.getMemoryRetention(), movement.getTempoFlow());

        // Repeats the caller's stage test, so the result holds even if the method is called from
        // elsewhere.
        if (movement.getStage() != Piece.Stage.MASTERED) {
            logger.debug("Well-consolidated check failed: Not mastered");
            return false;
        }
        // Without a date the age can't be measured, so the movement counts as not consolidated.
        if (movement.getMasteredDate() == null) {
            logger.debug("Well-consolidated check failed: No mastered date");
            return false;
        }

        // Uses LocalDate.now() rather than the caller's "today", so the two dates can differ if a
        // call crosses midnight. Mastered 89 days ago fails; 90 days ago passes this step.
        long daysSinceMastered = ChronoUnit.DAYS.between(movement.getMasteredDate(), LocalDate.now());
        if (daysSinceMastered < 90) {
            logger.debug("Well-consolidated check failed: Only {} days since mastered", daysSinceMastered);
            return false;
        }

        // Exact equality: 99 on either score fails the check.
        boolean perfectMemory = movement.getMemoryRetention() == 100;
        boolean perfectFlow = movement.getTempoFlow() == 100;

        logger.debug("Days since memorized: {}, Perfect memory: {}, Perfect flow: {}, Result: {}",
            daysSinceMastered, perfectMemory, perfectFlow, perfectMemory && perfectFlow);

        return perfectMemory && perfectFlow;
    }

    /**
     * Create a MovementSummary for dashboard display
     */
    private MovementSummary createMovementSummary(Movement movement, LocalDate today) {
        // Copies fields straight from the movement; nextReview is whatever the movement holds when
        // the summary is built.
        MovementSummary summary = new MovementSummary();
        summary.id = movement.getId();
        summary.composer = movement.getComposer();
        summary.nextReview = movement.getNextReview();
        summary.category = movement.getCategory();
        summary.stage = movement.getStage();

        // Handle naming based on piece type
        if (movement.getParentId() != null) {
            // Part of a multi-movement work: show the title only
            summary.title = movement.getTitle();
            // A movement inside a multi-movement work gets an empty movementName, while a
            // standalone piece keeps its own; title is set the same way in both branches.
            summary.movementName = "";
        } else {
            // Standalone piece: show title and movement name
            summary.title = movement.getTitle();
            summary.movementName = movement.getMovementName();
        }

        // Calculate days difference
        if (movement.getNextReview() != null) {
            // Left unset when there is no review date. For example, a review two days ago gives
            // -2.
            summary.daysDiff = ChronoUnit.DAYS.between(today, movement.getNextReview());
        }

        return summary;
    }

    /**
     * Get total practice minutes for today
     */
    public int getTodaysTotalPracticeMinutes() {
        // Sums minutes over every review logged for the current date; with no reviews the stream
        // sum is 0.
        LocalDate today = LocalDate.now();
        List<UserReview> todaysReviews = userReviewService.getReviewsForDate(today);
        return todaysReviews.stream()
            .mapToInt(UserReview::getMinutes)
            .sum();
    }
}
