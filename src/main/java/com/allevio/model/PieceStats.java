package com.allevio.model;

import com.allevio.service.InitialStateService;

import java.time.LocalDate;

/**
 * PieceStats - Performance tracking data for individual pieces
 * 
 * Default values for new pieces come from InitialStateService.
 */
public class PieceStats {
    
    // === CORE PRACTICE TRACKING ===
    
    /** Total cumulative practice time in minutes for this piece */
    private int practiceMinutesTotal = 0;
    
    /** Exponentially Weighted Moving Average of daily practice minutes */
    private double practiceEWMA = 0.0;
    
    /** Date of last practice statistics update */
    private LocalDate lastPracticeUpdate;
    
    /**
     * Public field with no accessor, read and written directly. It is not added into
     * practiceMinutesTotal and does not appear in toString().
     */
    public int todayMinutes = 0;

    /** Memory retention level (0-100%) - how well piece is memorized */
    private int memoryRetention = 0;
    
    /** Tempo and flow coordination level (0-100%) - timing accuracy and musical flow */
    private int tempoFlow = 0;
    
    
    // === FSRS COMPATIBILITY FIELDS ===
    // These fields provide compatibility with FSRS scheduling algorithm
    // while maintaining the core tracking above
    private double flowLevel = 0.0;
    private LocalDate lastFlowUpdate;

    /**
     * These defaults match MovementStats (1.0, 0.3, 0.9). The 0.9 also matches
     * Settings.defaultRetrievabilityTarget.
     */
    private double stability = 1.0;
    private double difficulty = 0.3;
    private double retrievabilityTarget = 0.9;
    
    /** SM-2 Easiness Factor */
    private double ef = 2.5;
    
    /** Current repetition count for long-term memory calculations */
    private int repetitions = 0;
    
    /** Current interval in days between practice sessions */
    private int intervalDays = 1;
    
    /** Date of last practice session */
    private LocalDate lastPracticed;
    
    /** Last practice quality rating for algorithm tracking */
    private int lastRating = 0;
    
    // === SCHEDULING FIELDS ===
    /** Next scheduled practice/retrieval date, as determined by the scheduler */
    private LocalDate nextReview;
    
    // === MEMORIZATION TRACKING ===
    
    /** Date when piece was marked as memorized (null if not memorized) */
    private LocalDate memorizedDate;
    
    /** Timeframe used for memorization */
    private String memorizedTimeframe;
    
    // === PERFORMANCE/CONCERT TRACKING ===
    
    /** Whether this piece was performed at a concert */
    private boolean concertPerformed = false;
    
    /** Date of concert performance (null if never performed) */
    private LocalDate concertDate;
    
    /** Date when performance is due for this piece */
    private LocalDate performanceDue;
    
    /** Whether piece is ready for concert performance */
    private boolean readyForConcert = false;
    
    // === CONSTRUCTORS ===
    
    /**
     * Default constructor
     * Note: This creates empty defaults. Use InitialStateService.createPieceStats() 
     * for new pieces.
     */
    public PieceStats() {
        // All fields initialized with default values above
        // Context-aware initialization should be done via service layer
    }
    
    /**
     * Constructor with basic parameters
     */
    public PieceStats(int practiceMinutes, int memoryRetention, int tempoFlow) {
        // Values are stored as given, with no clamping to 0-100. A retention of 100 or more makes
        // isMemorized() true at once. Fields not passed in keep their declared defaults.
        this.practiceMinutesTotal = practiceMinutes;
        this.memoryRetention = memoryRetention;
        this.tempoFlow = tempoFlow;
        // FSRS fields will use default initialization
    }
    
    // === GETTERS AND SETTERS ===
    
    public int getPracticeMinutesTotal() { return practiceMinutesTotal; }
    public void setPracticeMinutesTotal(int practiceMinutesTotal) { this.practiceMinutesTotal = practiceMinutesTotal; }
    
    public double getPracticeEWMA() { return practiceEWMA; }
    public void setPracticeEWMA(double practiceEWMA) { this.practiceEWMA = practiceEWMA; }
    
    public LocalDate getLastPracticeUpdate() { return lastPracticeUpdate; }
    public void setLastPracticeUpdate(LocalDate lastPracticeUpdate) { this.lastPracticeUpdate = lastPracticeUpdate; }
    
    public int getMemoryRetention() { return memoryRetention; }
    /**
     * No range check here, unlike PerformanceMetrics. Any int is stored, including values outside
     * 0-100.
     */
    public void setMemoryRetention(int memoryRetention) { this.memoryRetention = memoryRetention; }
    
    public int getTempoFlow() { return tempoFlow; }
    public void setTempoFlow(int tempoFlow) { this.tempoFlow = tempoFlow; }
    
    public double getFlowLevel() { return flowLevel; }
    public void setFlowLevel(double flowLevel) { this.flowLevel = flowLevel; }
    
    public LocalDate getLastFlowUpdate() { return lastFlowUpdate; }
    public void setLastFlowUpdate(LocalDate lastFlowUpdate) { this.lastFlowUpdate = lastFlowUpdate; }
    
    public double getStability() { return stability; }
    public void setStability(double stability) { this.stability = stability; }
    
    public double getDifficulty() { return difficulty; }
    public void setDifficulty(double difficulty) { this.difficulty = difficulty; }
    
    public double getRetrievabilityTarget() { return retrievabilityTarget; }
    public void setRetrievabilityTarget(double retrievabilityTarget) { this.retrievabilityTarget = retrievabilityTarget; }
    
    public double getEf() { return ef; }
    public void setEf(double ef) { this.ef = ef; }
    
    public int getRepetitions() { return repetitions; }
    public void setRepetitions(int repetitions) { this.repetitions = repetitions; }
    
    public int getIntervalDays() { return intervalDays; }
    public void setIntervalDays(int intervalDays) { this.intervalDays = intervalDays; }
    
    public LocalDate getLastPracticed() { return lastPracticed; }
    public void setLastPracticed(LocalDate lastPracticed) { this.lastPracticed = lastPracticed; }
    
    public int getLastRating() { return lastRating; }
    public void setLastRating(int lastRating) { this.lastRating = lastRating; }
    
    public LocalDate getNextReview() { return nextReview; }
    public void setNextReview(LocalDate nextReview) { this.nextReview = nextReview; }
    
    public LocalDate getMemorizedDate() { return memorizedDate; }
    public void setMemorizedDate(LocalDate memorizedDate) { this.memorizedDate = memorizedDate; }
    
    public String getMemorizedTimeframe() { return memorizedTimeframe; }
    public void setMemorizedTimeframe(String memorizedTimeframe) { this.memorizedTimeframe = memorizedTimeframe; }
    
    public boolean isConcertPerformed() { return concertPerformed; }
    public void setConcertPerformed(boolean concertPerformed) { this.concertPerformed = concertPerformed; }
    
    public LocalDate getConcertDate() { return concertDate; }
    public void setConcertDate(LocalDate concertDate) { this.concertDate = concertDate; }
    
    public LocalDate getPerformanceDue() { return performanceDue; }
    public void setPerformanceDue(LocalDate performanceDue) { this.performanceDue = performanceDue; }
    
    public boolean isReadyForConcert() { return readyForConcert; }
    public void setReadyForConcert(boolean readyForConcert) { this.readyForConcert = readyForConcert; }
    
    // === UTILITY METHODS ===
    
    /**
     * Delegates to InitialStateService for consistent defaults
     */
    public static PieceStats createDefaultStats() {
        // Unlike MovementStats.createDefaultStats(), this writes nothing to standard output. The
        // result comes from InitialStateService, not from the field defaults above.
        return InitialStateService.createPieceStats();
    }
    

    
    /**
     * Check if piece is considered memorized (memory retention at 100% or more)
     */
    public boolean isMemorized() {
        // Depends on memoryRetention alone, and memorizedDate is not consulted. This can disagree
        // with the memorized flag in toString().
        return memoryRetention >= 100;
    }
    
    /**
     * Get formatted practice time as "Xh Ym" string
     */
    public String getFormattedPracticeTime() {
        // For example, 135 gives "2h 15m", 120 gives "2h 0m" and 45 gives "45m". Minutes are not
        // zero-padded.
        int hours = practiceMinutesTotal / 60;
        int minutes = practiceMinutesTotal % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }
    
    @Override
    public String toString() {
        // Only a summary is printed. "memorized" reflects whether memorizedDate is set, not
        // memoryRetention.
        return "PieceStats{" +
                "practiceTotal=" + practiceMinutesTotal + "min" +
                ", memory=" + memoryRetention + "%" +
                ", flow=" + tempoFlow + "%" +
                ", memorized=" + (memorizedDate != null) +
                '}';
    }
}
