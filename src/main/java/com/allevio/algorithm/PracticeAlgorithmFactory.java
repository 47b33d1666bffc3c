package com.allevio.algorithm;

import com.allevio.model.Movement;
import com.allevio.model.Settings;
import com.allevio.service.DataService;
import com.allevio.service.InitialStateService;
import com.allevio.service.UserReviewService;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class that manages the SRS algorithm components and provides a unified interface
 * for practice functionality throughout the application.
 */
public class PracticeAlgorithmFactory {
    
    /**
     * Not final because recreateComponents swaps in a new engine and plan generator whenever
     * settings change.
     */
    private SpacedRepetitionEngine srsEngine;
    private PracticePlanGenerator planGenerator;
    /**
     * Final because it comes from PracticeSessionManager's own singleton; recreateComponents
     * pushes new components into it instead of replacing it.
     */
    private final PracticeSessionManager sessionManager;
    private final DataService dataService;
    private final UserReviewService userReviewService;
    private Settings settings;
    private static final Logger logger = LoggerFactory.getLogger(PracticeAlgorithmFactory.class);
    
    // Singleton instance
    private static PracticeAlgorithmFactory instance;
    
    /**
     * Private constructor for singleton pattern
     */
    private PracticeAlgorithmFactory(DataService dataService) {
        this.dataService = dataService;
        // Settings must be loaded before the engine and plan generator below are built from them.
        this.settings = dataService.loadSettings();
        this.userReviewService = new UserReviewService(dataService);
        
        // Initialize components
        this.srsEngine = new SpacedRepetitionEngine(settings, userReviewService);
        this.planGenerator = new PracticePlanGenerator(srsEngine, dataService, settings);
        this.sessionManager = PracticeSessionManager.getInstance(dataService);
    }
    
    /**
     * Gets the singleton instance of the factory
     */
    public static PracticeAlgorithmFactory getInstance(DataService dataService) {
        // The dataService argument only matters on the first call. Later calls return the existing
        // instance and ignore whatever service they pass.
        if (instance == null) {
            instance = new PracticeAlgorithmFactory(dataService);
        }
        return instance;
    }
    
    /**
     * Saves the given settings and rebuilds the components with them
     */
    public void updateSettings(Settings newSettings) {
        this.settings = newSettings;
        // Save before recreating, because recreateComponents reloads the settings from the data
        // service. The field therefore ends up holding the reloaded object, not newSettings
        // itself.
        dataService.saveSettings(newSettings);
        recreateComponents();
    }
    
    /**
     * Reloads the settings from the data service and rebuilds the engine and plan generator with them
     */
    private void recreateComponents() {
        this.settings = dataService.loadSettings();
        this.srsEngine = new SpacedRepetitionEngine(settings, userReviewService);
        this.planGenerator = new PracticePlanGenerator(srsEngine, dataService, settings);
        // The session manager keeps its own references, so without this call it would go on using
        // the engine and generator built from the old settings.
        sessionManager.updateComponents(srsEngine, planGenerator, settings);
    }
    
    // ===== PUBLIC API METHODS =====
    
    /**
     * Generates today's practice session
     */
    public PracticeSessionManager.PracticeSession generatePracticeSession(int availableMinutes) {
        return sessionManager.generatePracticeSession(availableMinutes, PracticeSessionManager.SessionType.AUTO);
    }
    
    /**
     * Generates a practice session with a specific type
     */
    public PracticeSessionManager.PracticeSession generatePracticeSession(int availableMinutes,
            PracticeSessionManager.SessionType sessionType) {
        return sessionManager.generatePracticeSession(availableMinutes, sessionType);
    }
    
    /**
     * Records a practice review for a movement
     */
    public PracticeSessionManager.ReviewResult recordPracticeReview(String movementId,
            int practiceMinutes, int flowPercent, int memoryPercent, boolean readyForConcert) {

        PracticeSessionManager.PracticeReview review = new PracticeSessionManager.PracticeReview(
            practiceMinutes, flowPercent, memoryPercent, readyForConcert, 0.0, 0.0);

        return sessionManager.recordPracticeReview(movementId, review);
    }
    
    /**
     * Gets the current practice session status
     */
    public PracticeSessionManager.SessionStatus getCurrentSessionStatus() {
        return sessionManager.getCurrentSessionStatus();
    }

    /**
     * Gets today's total practice minutes from all sessions
     */
    public int getTodaysTotalPracticeMinutes() {
        return sessionManager.getTodaysTotalPracticeMinutes();
    }

    /**
     * Gets all today's practice sessions
     */
    public List<PracticeSessionManager.PracticeSession> getTodaysPracticeSessions() {
        return sessionManager.getTodaysPracticeSessions();
    }

    /**
     * Checks if a session has remaining time
     */
    public boolean hasRemainingTime(PracticeSessionManager.PracticeSession session) {
        // Only completed items count as used time, so planned but unfinished items still leave
        // their minutes available.
        int usedMinutes = session.items.stream()
            .filter(item -> item.completed)
            .mapToInt(item -> item.duration)
            .sum();

        // For example, 30 available minutes with 26 completed gives 4, so this returns false. If
        // completed items exceed the available time, the result is also false.
        return (session.availableMinutes - usedMinutes) >= 5; // At least 5 minutes remaining
    }
    
    /**
     * Updates the completion status of a plan item
     */
    public void updatePlanItemCompletion(String planId, String movementId, boolean completed) {
        sessionManager.updatePlanItemCompletion(planId, movementId, completed);
    }
    
    /**
     * Calculates next review date for a movement
     */
    public LocalDate calculateNextReview(Movement movement, int memoryPercent) {
        return srsEngine.calculateNextReview(movement, memoryPercent);
    }
    
    /**
     * Calculates priority score for a movement
     */
    public double calculatePriority(Movement movement) {
        return srsEngine.calculatePriorityScore(movement);
    }
    
    /**
     * Gets suggested practice minutes for a movement
     */
    public int suggestPracticeMinutes(Movement movement) {
        return srsEngine.suggestPracticeMinutes(movement);
    }
    
    /**
     * Checks if a movement is considered stale
     */
    public boolean isStaleMovement(Movement movement) {
        return srsEngine.isStaleMovement(movement);
    }

    /**
     * Calculates developmental need for a movement
     */
    public double calculateDevelopmentalNeed(Movement movement) {
        return srsEngine.calculateDevelopmentalNeed(movement);
    }
    
    /**
     * Gets initial schedule for a memorized movement
     */
    public LocalDate getMemorizedInitialSchedule(LocalDate memorizedDate) {
        return srsEngine.getMemorizedInitialSchedule(memorizedDate);
    }
    
    /**
     * Gets practice statistics for a date range
     */
    public PracticeSessionManager.PracticeStatistics getPracticeStatistics(LocalDate startDate, LocalDate endDate) {
        return sessionManager.getPracticeStatistics(startDate, endDate);
    }
    
    /**
     * Gets today's practice statistics
     */
    public PracticeSessionManager.PracticeStatistics getTodaysPracticeStatistics() {
        LocalDate today = LocalDate.now();
        return sessionManager.getPracticeStatistics(today, today);
    }
    
    /**
     * Gets recent practice statistics (the last given number of days, including today)
     */
    public PracticeSessionManager.PracticeStatistics getRecentPracticeStatistics(int days) {
        LocalDate endDate = LocalDate.now();
        // The range is inclusive at both ends, so days = 7 covers today plus the six days before
        // it. With days = 1 it covers today only.
        LocalDate startDate = endDate.minusDays(days - 1);
        return sessionManager.getPracticeStatistics(startDate, endDate);
    }
    
    /**
     * Resets all practice statistics for a movement
     */
    public void resetMovementCompletely(String movementId) {
        Movement movement = dataService.getMovement(movementId);
        // An unknown id makes this a silent no-op: nothing is deleted and no error is raised.
        if (movement == null) {
            return;
        }

        // Clear user-specific data
        dataService.deleteUserReviewsForMovement(movementId);

        // Restore initial defaults
        InitialStateService.applyToMovement(movement);

        // Persist updates
        dataService.updateMovement(movement);
    }

    /**
     * Resets practice stats for a movement (clears practice reviews and restores initial state).
     */
    public void resetMovementPracticeStats(String movementId) {
        // Does the same steps as resetMovementCompletely, and also does nothing for an unknown id.
        Movement movement = dataService.getMovement(movementId);
        if (movement == null) {
            return;
        }

        dataService.deleteUserReviewsForMovement(movementId);
        InitialStateService.applyToMovement(movement);
        dataService.updateMovement(movement);
    }

    
    /**
     * Gets the current settings
     */
    public Settings getSettings() {
        // This reference is replaced on every settings update or reinitialization, so callers
        // should fetch it again rather than keep it.
        return settings;
    }
    
    /**
     * Reloads the settings from the data service and rebuilds the components
     */
    public void reinitializeAlgorithms() {
        this.settings = dataService.loadSettings();
        recreateComponents();
    }
    
    /**
     * Gets the SRS engine
     */
    public SpacedRepetitionEngine getSRSEngine() {
        // This reference is also replaced when settings change. A kept reference keeps scheduling
        // with the old settings.
        return srsEngine;
    }
    
    /**
     * Gets the plan generator
     */
    PracticePlanGenerator getPlanGenerator() {
        return planGenerator;
    }
    
    /**
     * Gets the session manager
     */
    PracticeSessionManager getSessionManager() {
        return sessionManager;
    }
    
    /**
     * Gets algorithm debug information for a movement
     */
    public String getMovementDebugInfo(String movementId) {
        Movement movement = dataService.getMovement(movementId);
        if (movement == null) {
            // A missing movement returns this text instead of null, so callers always get a
            // printable string.
            return "Movement not found";
        }
        
        StringBuilder info = new StringBuilder();
        info.append("Movement: ").append(movement.getTitle()).append(" - ").append(movement.getMovementName()).append("\n");
        info.append("Stage: ").append(movement.getStage()).append("\n");
        info.append("Category: ").append(movement.getCategory()).append("\n");
        info.append("Next Review: ").append(movement.getNextReview()).append("\n");
        // String.format uses the default locale, so the decimal separator in this output can
        // differ between machines.
        info.append("Stability: ").append(String.format("%.2f", movement.getStability())).append(" days\n");
        info.append("Difficulty: ").append(String.format("%.3f", movement.getDifficulty())).append("\n");
        info.append("Memory Retention: ").append(movement.getMemoryRetention()).append("%\n");
        info.append("Flow: ").append(movement.getTempoFlow()).append("%\n");
        // The derived values are computed by the current engine, so they reflect the settings in
        // effect when this is called.
        info.append("Priority Score: ").append(String.format("%.1f", srsEngine.calculatePriorityScore(movement))).append("\n");
        info.append("Developmental Need: ").append(String.format("%.3f", srsEngine.calculateDevelopmentalNeed(movement))).append("\n");
        info.append("Suggested Practice: ").append(srsEngine.suggestPracticeMinutes(movement)).append(" min\n");
        info.append("Practice EWMA: ").append(String.format("%.1f", movement.getPracticeEWMA())).append(" min\n");
        info.append("Is Stale: ").append(srsEngine.isStaleMovement(movement)).append("\n");
        
        return info.toString();
    }
}
