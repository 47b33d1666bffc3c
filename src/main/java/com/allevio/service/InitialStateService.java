package com.allevio.service;

import com.allevio.model.InitialState;
import com.allevio.model.Movement;
import com.allevio.model.MovementStats;
import com.allevio.model.PieceStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for consistent initialization of movement and piece statistics
 */
public class InitialStateService {

    /**
     * Default initial values configuration
     */
    private static final InitialState DEFAULT_STATE = new InitialState();

    private static final Logger logger = LoggerFactory.getLogger(InitialStateService.class);

    /**
     * Initialize proper default values for a freshly added movement
     */
    public static void applyToMovement(Movement movement) {
        // Only the passed object changes; nothing is saved here, so callers persist it themselves,
        // as resetMovementCompletely does. Null is rejected before any field is written.
        if (movement == null) {
            throw new IllegalArgumentException("Movement cannot be null");
        }

        // The same field list is repeated in createMovementStats, createPieceStats and
        // applyStatisticalFieldsOnly. A field added to InitialState has to be added to all four,
        // or new and reset objects start from different values.
        logger.debug("Applying initial state to movement: {}", movement.getId());

        // Apply all initial state values from DEFAULT_STATE

        // Practice statistics
        movement.setPracticeMinutesTotal(DEFAULT_STATE.getPracticeMinutesTotal());
        movement.setPracticeEWMA(DEFAULT_STATE.getPracticeEWMA());
        movement.setLastPracticeUpdate(DEFAULT_STATE.getLastPracticeUpdate());
        movement.setMemoryRetention(DEFAULT_STATE.getMemoryRetention());
        movement.setTempoFlow(DEFAULT_STATE.getTempoFlow());
        movement.setFlowLevel(DEFAULT_STATE.getFlowLevel());
        movement.setLastFlowUpdate(DEFAULT_STATE.getLastFlowUpdate());
        movement.setStability(DEFAULT_STATE.getStability());
        movement.setDifficulty(DEFAULT_STATE.getDifficulty());
        movement.setRetrievabilityTarget(DEFAULT_STATE.getRetrievabilityTarget());

        // Spaced repetition (SM-2)
        movement.setEF(DEFAULT_STATE.getEaseFactor());
        movement.setRepetitions(DEFAULT_STATE.getRepetitions());
        // Movement calls these fields EF and interval, while the stats classes use ef and
        // intervalDays. All of them read the same DEFAULT_STATE getters.
        movement.setInterval(DEFAULT_STATE.getIntervalDays());
        movement.setLastPracticed(DEFAULT_STATE.getLastPracticed());
        movement.setLastRating(DEFAULT_STATE.getLastRating());
        movement.setNextReview(null); // Initial state - no next review to calculate

        // Memory milestone and performance tracking
        movement.setMemorizedDate(DEFAULT_STATE.getMemorizedDate());
        movement.setMemorizedTimeframe(DEFAULT_STATE.getMemorizedTimeframe());
        movement.setConcertPerformed(DEFAULT_STATE.isConcertPerformed());
        movement.setConcertDate(DEFAULT_STATE.getConcertDate());
        movement.setPerformanceDue(DEFAULT_STATE.getPerformanceDue());
        movement.setReadyForConcert(DEFAULT_STATE.isReadyForConcert());
    }

    /**
     * Creates MovementStats with proper initial values
     */
    public static MovementStats createMovementStats() {
        // A new instance is created on each call, so callers may change it without affecting other
        // stats objects. The starting values all come from DEFAULT_STATE.
        MovementStats stats = new MovementStats();

        // Apply consistent initial statistical values from DEFAULT_STATE
        // Practice statistics
        stats.setPracticeMinutesTotal(DEFAULT_STATE.getPracticeMinutesTotal());
        stats.setPracticeEWMA(DEFAULT_STATE.getPracticeEWMA());
        stats.setLastPracticeUpdate(DEFAULT_STATE.getLastPracticeUpdate());
        stats.setMemoryRetention(DEFAULT_STATE.getMemoryRetention());
        stats.setTempoFlow(DEFAULT_STATE.getTempoFlow());
        stats.setFlowLevel(DEFAULT_STATE.getFlowLevel());
        stats.setLastFlowUpdate(DEFAULT_STATE.getLastFlowUpdate());
        stats.setStability(DEFAULT_STATE.getStability());
        stats.setDifficulty(DEFAULT_STATE.getDifficulty());
        stats.setRetrievabilityTarget(DEFAULT_STATE.getRetrievabilityTarget());

        // Spaced repetition metrics (practice tracking)
        stats.setEf(DEFAULT_STATE.getEaseFactor());
        stats.setRepetitions(DEFAULT_STATE.getRepetitions());
        stats.setIntervalDays(DEFAULT_STATE.getIntervalDays());
        stats.setLastPracticed(DEFAULT_STATE.getLastPracticed());
        stats.setLastRating(DEFAULT_STATE.getLastRating());
        stats.setNextReview(null); // Initial state - no next review to calculate

        // Memory milestone and performance tracking
        stats.setMemorizedDate(DEFAULT_STATE.getMemorizedDate());
        stats.setMemorizedTimeframe(DEFAULT_STATE.getMemorizedTimeframe());
        stats.setConcertPerformed(DEFAULT_STATE.isConcertPerformed());
        stats.setConcertDate(DEFAULT_STATE.getConcertDate());
        stats.setPerformanceDue(DEFAULT_STATE.getPerformanceDue());
        stats.setReadyForConcert(DEFAULT_STATE.isReadyForConcert());

        return stats;
    }

    /**
     * Creates PieceStats with correct initial values
     */
    public static PieceStats createPieceStats() {
        // This applies the same fields and values as createMovementStats, but to a PieceStats, so
        // the two methods have to be kept in step.
        PieceStats stats = new PieceStats();

        // Apply consistent initial statistical values from DEFAULT_STATE
        // Practice statistics
        stats.setPracticeMinutesTotal(DEFAULT_STATE.getPracticeMinutesTotal());
        stats.setPracticeEWMA(DEFAULT_STATE.getPracticeEWMA());
        stats.setLastPracticeUpdate(DEFAULT_STATE.getLastPracticeUpdate());
        stats.setMemoryRetention(DEFAULT_STATE.getMemoryRetention());
        stats.setTempoFlow(DEFAULT_STATE.getTempoFlow());
        stats.setFlowLevel(DEFAULT_STATE.getFlowLevel());
        stats.setLastFlowUpdate(DEFAULT_STATE.getLastFlowUpdate());
        stats.setStability(DEFAULT_STATE.getStability());
        stats.setDifficulty(DEFAULT_STATE.getDifficulty());
        stats.setRetrievabilityTarget(DEFAULT_STATE.getRetrievabilityTarget());

        // Spaced repetition metrics (practice tracking)
        stats.setEf(DEFAULT_STATE.getEaseFactor());
        stats.setRepetitions(DEFAULT_STATE.getRepetitions());
        stats.setIntervalDays(DEFAULT_STATE.getIntervalDays());
        stats.setLastPracticed(DEFAULT_STATE.getLastPracticed());
        stats.setLastRating(DEFAULT_STATE.getLastRating());
        stats.setNextReview(null); // Initial state - no next review to calculate

        // Memory milestone and performance tracking
        stats.setMemorizedDate(DEFAULT_STATE.getMemorizedDate());
        stats.setMemorizedTimeframe(DEFAULT_STATE.getMemorizedTimeframe());
        stats.setConcertPerformed(DEFAULT_STATE.isConcertPerformed());
        stats.setConcertDate(DEFAULT_STATE.getConcertDate());
        stats.setPerformanceDue(DEFAULT_STATE.getPerformanceDue());
        stats.setReadyForConcert(DEFAULT_STATE.isReadyForConcert());

        return stats;
    }

    /**
     * Complete movement reset: removes history and resets to initial state
     */
    public static void resetMovementCompletely(String movementId, DataService dataService) {
        // Both arguments are checked before the review history is deleted, so a rejected call
        // leaves stored data untouched.
        if (movementId == null || dataService == null) {
            throw new IllegalArgumentException("MovementId and DataService cannot be null");
        }

        logger.debug("Performing complete reset for movement: {}", movementId);

        // 1. Remove all user review history
        dataService.deleteUserReviewsForMovement(movementId);

        // 2. Get current movement
        Movement movement = dataService.getMovement(movementId);
        // A missing movement is skipped without error. Its reviews were already deleted above, and
        // the completion message is not logged.
        if (movement != null) {
            // 3. Apply correct initial state
            applyToMovement(movement);

            // 4. Save updated movement
            dataService.updateMovement(movement);

            logger.debug("Complete reset completed for movement: {}", movementId);
        }
    }

    /**
     * Reset movement practice statistics
     */
    public static void resetMovementPracticeStats(String movementId, DataService dataService) {
        if (movementId == null || dataService == null) {
            throw new IllegalArgumentException("MovementId and DataService cannot be null");
        }

        logger.debug("Resetting practice stats for movement: {}", movementId);

        // 1. Remove user review history (clears spaced repetition data)
        dataService.deleteUserReviewsForMovement(movementId);

        // 2. Get current movement
        Movement movement = dataService.getMovement(movementId);
        // This path calls applyStatisticalFieldsOnly instead of applyToMovement. Both write the
        // same fields, so both resets store the same values.
        if (movement != null) {
            // 3. Apply correct initial state for all practice and scientific statistics
            applyStatisticalFieldsOnly(movement);

            // 4. Save updated movement
            dataService.updateMovement(movement);
        }

        // This is logged whether or not a movement was found, unlike in the complete reset.
        logger.debug("Practice stats reset completed for movement: {}", movementId);
    }

    /**
     * Applies only statistical fields without resetting musical structure
     */
    private static void applyStatisticalFieldsOnly(Movement movement) {
        // Scientific metrics (EWMA, etc.)
        movement.setPracticeMinutesTotal(DEFAULT_STATE.getPracticeMinutesTotal());
        // There is no null check here, because the only caller passes a movement already tested
        // for null. These setters mirror applyToMovement, so a field added there belongs here too.
        movement.setPracticeEWMA(DEFAULT_STATE.getPracticeEWMA());
        movement.setLastPracticeUpdate(DEFAULT_STATE.getLastPracticeUpdate());
        movement.setMemoryRetention(DEFAULT_STATE.getMemoryRetention());
        movement.setTempoFlow(DEFAULT_STATE.getTempoFlow());
        movement.setFlowLevel(DEFAULT_STATE.getFlowLevel());
        movement.setLastFlowUpdate(DEFAULT_STATE.getLastFlowUpdate());
        movement.setStability(DEFAULT_STATE.getStability());
        movement.setDifficulty(DEFAULT_STATE.getDifficulty());
        movement.setRetrievabilityTarget(DEFAULT_STATE.getRetrievabilityTarget());

        // SM-2 spaced repetition state
        movement.setEF(DEFAULT_STATE.getEaseFactor());
        movement.setRepetitions(DEFAULT_STATE.getRepetitions());
        movement.setInterval(DEFAULT_STATE.getIntervalDays());
        movement.setLastPracticed(DEFAULT_STATE.getLastPracticed());
        movement.setLastRating(DEFAULT_STATE.getLastRating());
        movement.setNextReview(null); // Reset for fresh learning

        // Memory milestone and performance tracking
        movement.setMemorizedDate(DEFAULT_STATE.getMemorizedDate());
        movement.setMemorizedTimeframe(DEFAULT_STATE.getMemorizedTimeframe());
        movement.setConcertPerformed(DEFAULT_STATE.isConcertPerformed());
        movement.setConcertDate(DEFAULT_STATE.getConcertDate());
        movement.setPerformanceDue(DEFAULT_STATE.getPerformanceDue());
        movement.setReadyForConcert(DEFAULT_STATE.isReadyForConcert());
    }

    /**
     * Returns the default initial state
     */
    public static InitialState getDefaultState() {
        // This returns the shared instance that every apply and create call reads from, not a
        // copy. Changing it changes the defaults for all later calls.
        return DEFAULT_STATE;
    }

    /**
     * Returns a summary of the default values
     */
    public static String getDefaultValuesSummary() {
        return DEFAULT_STATE.getDetailedSummary();
    }
}
