package com.allevio.model;

/**
 * Settings - Consolidated application settings with defaults
 */
public class Settings {
    
    // === NEW MATERIAL CONTROL ===
    public boolean newMaterialCap = true;
    public int maxNewMovements = 4;
    public boolean microSpacedRamp = true;
    public boolean pauseWhenOverdue = true;
    public boolean topUpEnabled = false;
    public int topUpDays = 3;
    
    // === DEVELOPMENT PIECES ===
    public boolean devEnabled = true;
    public int devPriorityBoost = 120;
    public double devTimeBoostCap = 0.8;
    
    // === REPERTOIRE VERIFICATION ===
    public boolean verifyStaleRepertoire = true;
    public int staleThresholdDays = 90;
    public int maxStaleVerificationsPerSession = 1;
    /**
     * Matches the retrievabilityTarget default in PieceStats and MovementStats.
     */
    public double defaultRetrievabilityTarget = 0.9;
    
    // === AI ASSISTANCE ===
    public boolean aiAssistEnabled = false;
    
    // === PERFORMANCE PRIORITY SYSTEM ===
    public int concertPriorityBoost = 1000;
    public int nonConcertMinPercent = 20;

    // === NEW MATERIAL INTERVAL RANGES ===
    // User-configurable spreading phases for new movements
    public int phase1MinDays = 7;
    /**
     * Nothing here checks that each min is at most its max or that the phases ascend.
     */
    public int phase1MaxDays = 12;
    public int phase2MinDays = 14;
    public int phase2MaxDays = 21;
    public int phase3MinDays = 22;
    public int phase3MaxDays = 35;
    
    /**
     * Scheduling pause fields for global vacation/pause mode
     */
    public boolean schedulingPaused = false;
    /**
     * Null by default, when no pause has been recorded.
     */
    public String pauseStartDate = null;
    public int totalPausedDays = 0;       // Accumulated pause duration
}
