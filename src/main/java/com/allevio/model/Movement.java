package com.allevio.model;

import com.allevio.service.InitialStateService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * One movement of a piece, holding both descriptive data and its own scheduling, practice and
 * milestone state.
 */
public class Movement {
    private String id;                    // Unique identifier for the movement
    private String parentId;              // Links to parent Piece.id
    private String title;                 // Movement title (copied from parent for convenience)
    private String composer;              // Composer (copied from parent for convenience)
    private String movementName;          // Movement name/number (e.g., "I", "Allegro maestoso")
    private int movementOrder;            // Order within parent piece (1, 2, 3...)
    private int duration;                 // Duration in minutes for this movement
    private Piece.Stage stage;                   // CANDIDATE / LEARNING / MASTERED
    private Piece.Category category;             // CONCERT_PREPARATION / DEFAULT_CAT
    /**
     * A null value means unscheduled: getNextReviewLabel shows "Not scheduled" for a mastered
     * movement, and isStale treats it as stale unless recently practiced.
     */
    private LocalDate nextReview;         // Scheduled review date
    private String notes;                 // Optional notes

    // Spaced repetition fields
    private double EF = 2.5;                // Easiness Factor (starting value)
    private int repetitions = 0;          // Number of successful repetitions
    private int interval = 1;             // Current interval (days)
    private LocalDate lastPracticed;      // When the piece was last practiced
    /**
     * 0 is outside the 1-4 scale and means no rating yet.
     */
    private int lastRating = 0;           // Last self-rating (1=Again, 2=Hard, 3=Good, 4=Easy)

    // FSRS-specific fields for adaptive scheduling
    private double stability = 1.0;         // Memory stability in days (starting value)
    private double difficulty = 0.3;        // Item difficulty (0-1, starting value)
    private double retrievabilityTarget = 0.9; // Target retention probability

    // Practice time tracking
    private int practiceMinutesTotal = 0;     // Total minutes practiced historically
    private double practiceEWMA = 0.0;        // Exponentially weighted moving average of daily practice
    private LocalDate lastPracticeUpdate;     // When practice time was last calculated

    // Most recent user evaluation values and day it got evaluated
    private int memoryRetention = 0;
    private int tempoFlow = 0;
    private double flowLevel = 0.0;
    private LocalDate lastFlowUpdate;

    // Concert milestone tracking
    private boolean readyForConcert = false;   // Track concert readiness
    private boolean concertPerformed = false;  // Track if piece has been performed in concert
    private LocalDate concertDate;             // Date when piece was first performed in concert

    // Movement-specific memorization milestone tracking
    private LocalDate memorizedDate;
    private String memorizedTimeframe;

    // Performance dates
    private LocalDate masteredDate;
    private LocalDate performanceDue;
    /**
     * Set when the object is built, so a Movement created to hold loaded data carries construction
     * time until setCreatedAt overwrites it.
     */
    private LocalDateTime createdAt = LocalDateTime.now(); // When the movement was added (movements.created_at)

    private static final boolean DEBUG_CONSTRUCTOR = false;
    private static final boolean DEBUG_CACHE = false;

    /**
     * Simple constructor - static information only
     */
    public Movement() {
        this.id = generateId();

        // Default values for NEW movements
        this.stage = Piece.Stage.CANDIDATE;
        // Field initializers have already run at this point. applyToMovement runs after these two
        // assignments, so any value it sets, stage or category included, wins over both.
        this.category = Piece.Category.DEFAULT_CAT;

        // Apply initial state values from InitialState class
        InitialStateService.applyToMovement(this);
    }

    /**
     * Convenience constructor for quick static data entry
     */
    public Movement(String parentId, String title, String composer, String movementName, int duration) {
        // Delegating first gives the movement a fresh id and all defaults before the descriptive
        // fields are filled.
        this();
        this.parentId = parentId;
        this.title = title;
        this.composer = composer;
        this.movementName = movementName;
        this.duration = duration;
    }

    /**
     * Generates the display label for next review status.
     * This helps users understand when they should practice the piece.
     *
     * @param movement The movement to generate label for
     * @param settings Current user settings (to check if scheduling is paused)
     * @return Human-readable next review status
     */
    public static String getNextReviewLabel(Movement movement, Settings settings) {

        // Non-mastered movements show their stage instead of any date, even if nextReview is set.
        if (movement.getStage() != Piece.Stage.MASTERED) return movement.getStage().toString();
        if (movement.getNextReview() == null) return "Not scheduled";

        LocalDate today = LocalDate.now();

        // Check if scheduling is paused first
        if (settings.schedulingPaused) {
            // A pause takes precedence, so while paused no movement is labelled due or overdue.
            // pauseStartDate must be ISO yyyy-MM-dd, or parse throws DateTimeParseException. A
            // pause started today reads "Taking a break (0 days)", and one started two days ago
            // gives "(2 days)".
            if (settings.pauseStartDate != null) {
                LocalDate pauseStart = LocalDate.parse(settings.pauseStartDate);
                long daysPaused = ChronoUnit.DAYS.between(pauseStart, today);
                if (daysPaused == 1) {
                    return "Taking a break (1 day)";
                }
                return "Taking a break (" + daysPaused + " days)";
            }
            return "Taking a break";
        }

        // Positive means the review is ahead, and negative means it is overdue by that many days.
        long daysDiff = ChronoUnit.DAYS.between(today, movement.getNextReview());

        // Bands are as follows. More than 7 days overdue gives "Ready for review", 1-7 overdue
        // gives "Due for review", and 0 gives "Due today". 1-3 days ahead gives "Due in N day(s)",
        // and 4 or more ahead gives the short date.
        if (daysDiff < -7) {
            return "Ready for review";
        } else if (daysDiff < 0) {
            return "Due for review";
        } else if (daysDiff == 0) {
            return "Due today";
        } else if (daysDiff <= 3) {
            return "Due in " + daysDiff + " day" + (daysDiff == 1 ? "" : "s");
        } else {
            return "Due " + formatDateShort(movement.getNextReview());
        }
    }

    /**
     * Helper method to format dates in a short format (e.g., "Oct 5").
     */
    private static String formatDateShort(LocalDate date) {
        // The month abbreviation follows the JVM default locale and the year is dropped, so a date
        // a year out looks like a near one.
        return date.format(DateTimeFormatter.ofPattern("MMM d"));
    }

    private String generateId() {
        // The random UUID keeps two ids made in the same millisecond distinct. The timestamp
        // prefix makes ids sort by creation time as strings while timestamps have the same digit
        // count.
        return System.currentTimeMillis() + "_" + java.util.UUID.randomUUID();
    }

    /**
     * Practice on or after the threshold day counts as recent. With a threshold of 14, practice
     * exactly 14 days ago is recent and 15 days ago is not. Without a review date, a movement is
     * stale unless recently practiced. With one, it is stale only when the review is more than 30
     * days ahead, so overdue movements are never stale.
     */
    public boolean isStale(int staleThresholdDays) {
        LocalDate threshold = LocalDate.now().minusDays(staleThresholdDays);
        boolean hasRecentPractice = lastPracticed != null && !lastPracticed.isBefore(threshold);

        if (nextReview == null) {
            return !hasRecentPractice; // Stale if never practiced recently
        }

        long daysToReview = ChronoUnit.DAYS.between(LocalDate.now(), nextReview);
        return daysToReview > 30 && !hasRecentPractice; // Stale if far in future without practice
    }

    // Getters and setters - this is a POJO (Plain Old Java Object)
    public String getId() { return id; }
    /**
     * Accessors store and return values as given, with no null or range checks, so bounds noted on
     * the fields are not enforced here.
     */
    public void setId(String id) { this.id = id; }

    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getComposer() { return composer; }
    public void setComposer(String composer) { this.composer = composer; }

    public String getMovementName() { return movementName; }
    public void setMovementName(String movementName) { this.movementName = movementName; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public int getMovementOrder() { return movementOrder; }
    public void setMovementOrder(int movementOrder) { this.movementOrder = movementOrder; }

    public Piece.Stage getStage() { return stage; }
    public void setStage(Piece.Stage stage) { this.stage = stage; }

    public Piece.Category getCategory() { return category; }
    public void setCategory(Piece.Category category) { this.category = category; }

    public LocalDate getNextReview() { return nextReview; }
    public void setNextReview(LocalDate nextReview) { this.nextReview = nextReview; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    // Spaced repetition getters and setters
    public double getEF() { return EF; }
    public void setEF(double EF) { this.EF = EF; }

    public int getRepetitions() { return repetitions; }
    public void setRepetitions(int repetitions) { this.repetitions = repetitions; }

    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }

    public LocalDate getLastPracticed() { return lastPracticed; }
    public void setLastPracticed(LocalDate lastPracticed) { this.lastPracticed = lastPracticed; }

    public int getLastRating() { return lastRating; }
    public void setLastRating(int lastRating) { this.lastRating = lastRating; }

    public double getStability() { return stability; }
    public void setStability(double stability) { this.stability = stability; }

    public double getDifficulty() { return difficulty; }
    public void setDifficulty(double difficulty) { this.difficulty = difficulty; }

    public double getRetrievabilityTarget() { return retrievabilityTarget; }
    public void setRetrievabilityTarget(double retrievabilityTarget) { this.retrievabilityTarget = retrievabilityTarget; }

    // Practice time tracking getters and setters
    public int getPracticeMinutesTotal() { return practiceMinutesTotal; }
    public void setPracticeMinutesTotal(int practiceMinutesTotal) { this.practiceMinutesTotal = practiceMinutesTotal; }

    public double getPracticeEWMA() { return practiceEWMA; }
    public void setPracticeEWMA(double practiceEWMA) { this.practiceEWMA = practiceEWMA; }

    public LocalDate getLastPracticeUpdate() { return lastPracticeUpdate; }
    public void setLastPracticeUpdate(LocalDate lastPracticeUpdate) { this.lastPracticeUpdate = lastPracticeUpdate; }

    public int getMemoryRetention() { return memoryRetention; }
    public void setMemoryRetention(int memoryRetention) { this.memoryRetention = memoryRetention; }

    public int getTempoFlow() { return tempoFlow; }
    public void setTempoFlow(int tempoFlow) { this.tempoFlow = tempoFlow; }

    public double getFlowLevel() { return flowLevel; }
    public void setFlowLevel(double flowLevel) { this.flowLevel = flowLevel; }

    public LocalDate getLastFlowUpdate() { return lastFlowUpdate; }
    public void setLastFlowUpdate(LocalDate lastFlowUpdate) { this.lastFlowUpdate = lastFlowUpdate; }

    // Milestone tracking getters and setters
    public boolean isReadyForConcert() { return readyForConcert; }
    public void setReadyForConcert(boolean readyForConcert) { this.readyForConcert = readyForConcert; }

    public boolean isConcertPerformed() { return concertPerformed; }
    public void setConcertPerformed(boolean concertPerformed) { this.concertPerformed = concertPerformed; }

    public LocalDate getConcertDate() { return concertDate; }
    public void setConcertDate(LocalDate concertDate) { this.concertDate = concertDate; }

    // Movement-specific memorization milestone getters and setters
    public LocalDate getMemorizedDate() { return memorizedDate; }
    public void setMemorizedDate(LocalDate memorizedDate) { this.memorizedDate = memorizedDate; }

    public String getMemorizedTimeframe() { return memorizedTimeframe; }
    public void setMemorizedTimeframe(String memorizedTimeframe) { this.memorizedTimeframe = memorizedTimeframe; }

    // Performance dates
    public LocalDate getMasteredDate() { return masteredDate; }
    public void setMasteredDate(LocalDate masteredDate) { this.masteredDate = masteredDate; }

    public LocalDate getPerformanceDue() { return performanceDue; }
    public void setPerformanceDue(LocalDate performanceDue) { this.performanceDue = performanceDue;}

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    @Override
    public String toString() {
        // A null movementName prints as the word null, e.g. "Sonata - null (Composer)".
        return String.format("%s - %s (%s)", title, movementName, composer);
    }
}
