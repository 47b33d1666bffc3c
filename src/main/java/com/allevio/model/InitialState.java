package com.allevio.model;

import java.time.LocalDate;

/**
 * Centralized source of truth for default values for all state fields.
 *
 * This class provides default values that should be used when creating new entities.
 * To change default values for new pieces or movements, simply edit the values here
 * rather than hunting through multiple source files.
 *
 * USAGE:
 * - Movement constructor uses these values (via InitialStateService)
 *
 * TO CHANGE DEFAULTS: Edit the values below, then recompile.
 */
public class InitialState {

    // --- Practice Tracking ---

    /** Default accumulated practice minutes (0 = never practiced) */
    private final int practiceMinutesTotal = 0;

    /** Default exponentially weighted moving average of daily practice (0.0) */
    private final double practiceEWMA = 0.0;

    /** Default last practice update date (null) */
    private LocalDate lastPracticeUpdate;

    // --- Performance Metrics ---

    /** Default memory retention percentage (0-100%) - 0 = not evaluated yet */
    private final int memoryRetention = 0;

    /** Default tempo flow percentage (0-100%) - 0 = not evaluated yet */
    private final int tempoFlow = 0;

    /** Default level of confidence in the flow and retention data */
    private final double flowLevel = 0.0;

    /** Default last memory/flow evaluation date */
    private LocalDate lastFlowUpdate;

    // --- Spaced Repetition System (SRS) Parameters ---

    /** Default FSRS stability parameter (higher = stronger memory) */
    private final double stability = 1.0;

    /** Default FSRS difficulty parameter (used for intractable pieces, FSRS doesn't have its intrinsic difficulty) */
    private final double difficulty = 0.3;

    /** Default FSRS target retrievability for interval calculation */
    private final double retrievabilityTarget = 0.9;

    /** Default SM-2 ease factor (1.3-2.5 typical range) */
    private final double easeFactor = 2.5;

    /** Default number of successful repetitions (0 = new piece) */
    private final int repetitions = 0;

    /** Default scheduling interval in days (1 = review tomorrow) */
    private final int intervalDays = 1;

    /** Default last practiced date */
    private LocalDate lastPracticed;

    /** Default last practice rating (0 = not practiced yet) */
    private final int lastRating = 0;

    /** Default next scheduled review date */
    private LocalDate nextReview;

    // --- Memorization Milestone Tracking ---

    /** Default memorized date (null = not memorized yet) */
    private LocalDate memorizedDate;

    /** Default memorized timeframe description (null = not memorized yet) */
    private String memorizedTimeframe;

    /** Default concert performance flag (false = not performed yet) */
    private final boolean concertPerformed = false;

    /** Default concert performance date (null = never performed) */
    private LocalDate concertDate;

    /** Default performance due date (null = no deadline set) */
    private LocalDate performanceDue;

    /** Default ready for performance flag (false = not ready) */
    private final boolean readyForConcert = false;

    // --- Getters (Read-only for safety) ---

    /**
     * Gets the default accumulated practice minutes for new entities.
     *
     * @return 0 - new entities have no practice history
     */
    public int getPracticeMinutesTotal() {
        // Every instance holds the same values. The primitive fields are final with constant
        // initializers, and the LocalDate and String fields have no setter and are never assigned,
        // so they stay null.
        return practiceMinutesTotal;
    }

    /**
     * Gets the default exponentially weighted moving average of daily practice.
     * This smooths out daily practice variations for priority calculation.
     *
     * @return 0.0 - new entities have no practice history
     */
    public double getPracticeEWMA() {
        return practiceEWMA;
    }

    /**
     * Gets the default last practice update date.
     *
     * @return null
     */
    public LocalDate getLastPracticeUpdate() {
        // Always null, like every date getter in this class, because the field is never assigned.
        return lastPracticeUpdate;
    }

    /**
     * Gets the default memory retention percentage for new entities.
     * 0 indicates the piece has never been evaluated.
     *
     * @return 0 (piece starts unevaluated, user must set actual retention after practice)
     */
    public int getMemoryRetention() {
        // 0 marks "not evaluated yet", but 0 is also a legal percentage. This value alone
        // therefore cannot tell an unrated piece from one rated 0%.
        return memoryRetention;
    }

    /**
     * Gets the default tempo flow percentage for new entities.
     * 0 indicates the piece has never been evaluated.
     *
     * @return 0 (piece starts unevaluated, user must set actual flow after practice)
     */
    public int getTempoFlow() {
        return tempoFlow;
    }

    /**
     * Gets the default level of confidence in the flow and retention data
     *
     * @return 0  (piece starts with 0 flow level and only increases if the user evaluates memory and flow)
     */
    public double getFlowLevel() {
        return flowLevel;
    }

    /**
     * Gets the default last evaluation date for memory/flow.
     *
     * @return null
     */
    public LocalDate getLastFlowUpdate() {
        return lastFlowUpdate;
    }

    /**
     * Gets the default FSRS stability parameter for new entities.
     * Higher values indicate stronger memory retention.
     *
     * @return 1.0 - standard starting stability for spaced repetition
     */
    public double getStability() {
        // Movement also writes stability 1.0, difficulty 0.3, retrievabilityTarget 0.9, easeFactor
        // 2.5 and intervalDays 1 as its own field initializers. A change here leaves those
        // initializers untouched, so both sets must be kept matching.
        return stability;
    }

    /**
     * Gets the default FSRS difficulty parameter for new entities.
     * Range is typically 0.0-1.0, with higher values indicating harder-to-remember content.
     * Starting at 0.3 means new pieces are assumed to be moderately difficult.
     *
     * @return 0.3 - moderate starting difficulty
     */
    public double getDifficulty() {
        return difficulty;
    }

    /**
     * Gets the default FSRS target retrievability for interval calculation.
     * This determines what probability of recall to target when scheduling reviews.
     *
     * @return 0.9 - high retention target (90% probability of recall)
     */
    public double getRetrievabilityTarget() {
        // This is a probability between 0 and 1, not a 0-100 percentage like memoryRetention. 0.9
        // corresponds to the 90% target quoted in the settings help.
        return retrievabilityTarget;
    }

    /**
     * Gets the default SM-2 ease factor for new entities.
     * This determines how quickly intervals increase for successful reviews.
     *
     * @return 2.5 - standard starting ease factor for SM-2 algorithm
     */
    public double getEaseFactor() {
        return easeFactor;
    }

    /**
     * Gets the default number of successful repetitions.
     * This tracks review history for the piece.
     *
     * @return 0 - new entities start with no successful repetitions
     */
    public int getRepetitions() {
        return repetitions;
    }

    /**
     * Gets the default scheduling interval in days.
     * This controls when the piece should next be reviewed.
     *
     * @return 1 - new entities should be reviewed tomorrow
     */
    public int getIntervalDays() {
        return intervalDays;
    }

    /**
     * Gets the default last practiced date.
     *
     * @return null (new entities haven't been practiced)
     */
    public LocalDate getLastPracticed() {
        return lastPracticed;
    }

    /**
     * Gets the default last practice rating.
     * Ratings are typically 1-4 (Again/Hard/Good/Easy).
     *
     * @return 0 - new entities have no practice history
     */
    public int getLastRating() {
        // 0 lies outside the 1-4 rating scale, so it cannot be confused with a real rating.
        return lastRating;
    }

    /**
     * Gets the default next scheduled review date.
     *
     * @return null (new entities aren't scheduled for review yet)
     */
    public LocalDate getNextReview() {
        return nextReview;
    }

    /**
     * Gets the default memorized date for new entities.
     *
     * @return null (new pieces haven't achieved memorization milestone)
     */
    public LocalDate getMemorizedDate() {
        return memorizedDate;
    }

    /**
     * Gets the default memorized timeframe description for new entities.
     *
     * @return null (no default timeframe description)
     */
    public String getMemorizedTimeframe() {
        return memorizedTimeframe;
    }

    /**
     * Gets the default concert performance flag for new entities.
     * All new pieces start as not performed in concert.
     *
     * @return false (new pieces haven't been performed yet)
     */
    public boolean isConcertPerformed() {
        return concertPerformed;
    }

    /**
     * Gets the default concert performance date for new entities.
     *
     * @return null (pieces haven't been performed in concert)
     */
    public LocalDate getConcertDate() {
        return concertDate;
    }

    /**
     * Gets the default performance due date for new entities.
     *
     * @return null (no performance deadline set)
     */
    public LocalDate getPerformanceDue() {
        return performanceDue;
    }

    /**
     * Gets the default ready for performance flag for new entities.
     * All new pieces start as not ready for performance.
     *
     * @return false (new pieces aren't ready for performance yet)
     */
    public boolean isReadyForConcert() {
        return readyForConcert;
    }

    /**
     * Utility method to get all state as a formatted string for debugging/logging.
     */
    @Override
    public String toString() {
        // Omits retrievabilityTarget, lastRating, readyForConcert and all dates. With the current
        // values it yields "InitialState{practice=0min, ewma=0.0, memory=0%, flow=0%,
        // flowLevel=0.0, stability=1.0, difficulty=0.3, ef=2.5, repetitions=0, interval=1 days,
        // concertPerformed=false}".
        return "InitialState{practice=" + practiceMinutesTotal + "min, ewma=" + practiceEWMA
            + ", memory=" + memoryRetention + "%, flow=" + tempoFlow + "%, flowLevel=" + flowLevel
            + ", stability=" + stability + ", difficulty=" + difficulty + ", ef=" + easeFactor
            + ", repetitions=" + repetitions + ", interval=" + intervalDays + " days"
            + ", concertPerformed=" + concertPerformed + "}";
    }

    /**
     * Returns a detailed breakdown of all initial state values for documentation purposes.
     */
    public String getDetailedSummary() {
        // The dates line is literal text rather than read from the fields, and it stays accurate
        // only while those fields are never assigned.
        return "InitialState Summary:\n"
            + "  Practice: " + practiceMinutesTotal + " minutes, EWMA=" + practiceEWMA + "\n"
            + "  Memory: " + memoryRetention + "%, Flow: " + tempoFlow + "%, FlowLevel=" + flowLevel + "\n"
            + "  SRS: Stability=" + stability + ", Difficulty=" + difficulty + ", EF=" + easeFactor + "\n"
            + "  Repetitions=" + repetitions + ", Interval=" + intervalDays + " days\n"
            + "  All milestone dates: null, Concert performed: " + concertPerformed;
    }
}
