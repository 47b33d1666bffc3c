/*
 * Coordinates a musician's practice sessions. Plans come from the plan generator, the active
 * session and today's sessions are held in memory, and each session is stored as a practice plan
 * through DataService. A review goes through recordPracticeReview, which updates the movement's
 * practice average, memory and flow metrics and stage, stores a UserReview, ticks the matching
 * item of the active session and reports whether a refill session would fit. One shared instance
 * comes from getInstance. Its in-memory state (currentSession, and dailySessions keyed by date
 * string) is plain unsynchronized fields. Today's minutes and statistics are read from stored
 * reviews, not from session items.
 */
package com.allevio.algorithm;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.PlanItem;
import com.allevio.model.PracticePlan;
import com.allevio.model.Settings;
import com.allevio.model.UserReview;
import com.allevio.service.DataService;
import com.allevio.service.UserReviewService;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.TimestampUtil;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages practice sessions with multiple session types and refill system
 */
public class PracticeSessionManager {
    /**
     * Not final so updateComponents can swap in an engine rebuilt from new settings; planGenerator
     * and settings below follow the same rule.
     */
    private SpacedRepetitionEngine srsEngine;
    private PracticePlanGenerator planGenerator;
    private final DataService dataService;
    /**
     * Built in the constructor from dataService, so it is a separate object from the
     * UserReviewService that getInstance hands to the engine.
     */
    private final UserReviewService userReviewService;
    private Settings settings;
    
    // Current session tracking
    private PracticeSession currentSession;
    /**
     * Keys are LocalDate.toString() values such as "2024-03-05" style ISO dates, so every lookup
     * must build its key the same way; the list for a day holds the PracticeSession objects
     * themselves.
     */
    private final Map<String, List<PracticeSession>> dailySessions = new HashMap<>();
    
    // Constants
    private static volatile PracticeSessionManager instance;
    /**
     * Only used as N in the smoothing factor 2/(N+1), which gives 2/11 ≈ 0.18.
     */
    private static final int EWMA_HALF_LIFE_DAYS = 10;
    
    private static final Logger logger = LoggerFactory.getLogger(PracticeSessionManager.class);
    
    // Enums and data classes
    
    public enum SessionType {
        /**
         * AUTO becomes NEW_REPERTOIRE once any practice minutes are stored for today; otherwise
         * it, like NORMAL, falls to the generator's default plan.
         */
        AUTO,
        NORMAL,
        NEW_REPERTOIRE,
        REPEAT_PLUS_NEW,
        REFILL
    }
    
    /**
     * Mutable holder shared by the in-memory tracking and the persistence code; items may be
     * replaced but is never left null by the converters here.
     */
    public static class PracticeSession {
        public String id;
        public Date timestamp;
        public int availableMinutes;
        public int totalMinutes;
        public String sourceType;
        public SessionType sessionType;
        public List<SessionItem> items;
    }
    
    /**
     * The completed flag is what status and refill checks read; only status is written to the
     * database, and on load completed is derived from status being "completed".
     */
    public static class SessionItem {
        public String movementId;
        public int duration;
        public String status;
        public boolean completed;
    }
    
    /**
     * Percent fields must lie in 0–100 and practiceMinutes in 1–600 or isValidReview rejects the
     * whole review.
     */
    public static class PracticeReview {
        public int practiceMinutes;
        public int flowPercent;
        public int memoryPercent;
        public boolean readyForConcert;
        
        public PracticeReview(int practiceMinutes, int flowPercent, int memoryPercent, boolean readyForConcert) {
            this.practiceMinutes = practiceMinutes;
            this.flowPercent = flowPercent;
            this.memoryPercent = memoryPercent;
            this.readyForConcert = readyForConcert;
        }
        
        // Accepts struggle values, which are ignored
        public PracticeReview(int practiceMinutes, int flowPercent, int memoryPercent, boolean readyForConcert, 
                            double technicalStruggle, double musicalStruggle) {
            this(practiceMinutes, flowPercent, memoryPercent, readyForConcert);
        }
    }
    
    /**
     * nextReview is null unless the movement ended the review at the MASTERED stage; needsRefill
     * is only meaningful when success is true.
     */
    public static class ReviewResult {
        public final boolean success;
        public final String message;
        public final LocalDate nextReview;
        public final boolean needsRefill;
        
        public ReviewResult(boolean success, String message) {
            this(success, message, null, false);
        }
        
        public ReviewResult(boolean success, String message, LocalDate nextReview, boolean needsRefill) {
            this.success = success;
            this.message = message;
            this.nextReview = nextReview;
            this.needsRefill = needsRefill;
        }
    }
    
    /**
     * Snapshot taken by getCurrentSessionStatus; it is not updated when items are later ticked.
     */
    public static class SessionStatus {
        public final boolean hasActiveSession;
        public final int totalItems;
        public final int completedItems;
        public final int totalMinutes;
        public final int completedMinutes;
        
        public SessionStatus(boolean hasActiveSession, int totalItems, int completedItems, int totalMinutes, int completedMinutes) {
            this.hasActiveSession = hasActiveSession;
            this.totalItems = totalItems;
            this.completedItems = completedItems;
            this.totalMinutes = totalMinutes;
            this.completedMinutes = completedMinutes;
        }
        
        /**
         * Requires at least one item, so an active session with no items never counts as complete.
         */
        public boolean isComplete() {
            return hasActiveSession && totalItems > 0 && completedItems == totalItems;
        }
        
        public double getProgress() {
            // Item-based, not minute-based: 3 of 4 items done gives 0.75 regardless of their
            // durations.
            return totalItems > 0 ? (double) completedItems / totalItems : 0.0;
        }
        
        public int getRemainingMinutes() {
            // Not clamped, so the difference is returned as is even if completed minutes exceed
            // the planned total.
            return totalMinutes - completedMinutes;
        }
    }
    
    public static class PracticeStatistics {
        public final int totalMinutes;
        public final int totalSessions;
        public final Map<String, Integer> minutesByPiece;
        public final Map<LocalDate, Integer> minutesByDay;
        
        public PracticeStatistics(int totalMinutes, int totalSessions, 
                                Map<String, Integer> minutesByPiece, Map<LocalDate, Integer> minutesByDay) {
            this.totalMinutes = totalMinutes;
            this.totalSessions = totalSessions;
            this.minutesByPiece = minutesByPiece;
            this.minutesByDay = minutesByDay;
        }
        
        /**
         * Sessions here are counted reviews, so 90 minutes over 4 reviews averages 22.5.
         */
        public double getAverageSessionLength() {
            return totalSessions > 0 ? (double) totalMinutes / totalSessions : 0.0;
        }
        
        /**
         * Traced examples: 45 gives "45m", 60 gives "1h", 135 gives 2 hours and 15 left over, "2h
         * 15m".
         */
        public String formatTime(int minutes) {
            if (minutes < 60) {
                return minutes + "m";
            }
            int hours = minutes / 60;
            int mins = minutes % 60;
            return mins > 0 ? hours + "h " + mins + "m" : hours + "h";
        }
    }
    
    // Singleton pattern
    private PracticeSessionManager(SpacedRepetitionEngine srsEngine, PracticePlanGenerator planGenerator, 
                                 DataService dataService, Settings settings) {
        // Components come from getInstance, which builds them all from the same loaded Settings.
        this.srsEngine = srsEngine;
        this.planGenerator = planGenerator;
        this.dataService = dataService;
        this.userReviewService = new UserReviewService(dataService);
        this.settings = settings;
    }
    
    /**
     * Double-checked locking on the volatile instance: the lock is only taken while instance is
     * still null. The dataService argument is used only by the call that creates the instance;
     * later calls return the existing one and ignore it.
     */
    public static PracticeSessionManager getInstance(DataService dataService) {
        if (instance == null) {
            synchronized (PracticeSessionManager.class) {
                if (instance == null) {
                    // Settings are read once here and the same object is shared by the engine, the
                    // generator and this manager until updateComponents replaces them.
                    Settings settings = dataService.loadSettings();
                    UserReviewService userReviewService = new UserReviewService(dataService);
                    SpacedRepetitionEngine srsEngine = new SpacedRepetitionEngine(settings, userReviewService);
                    PracticePlanGenerator planGenerator = new PracticePlanGenerator(srsEngine, dataService, settings);
                    instance = new PracticeSessionManager(srsEngine, planGenerator, dataService, settings);
                }
            }
        }
        return instance;
    }

    /**
     * Uses the engine, plan generator and settings rebuilt after a settings change
     */
    void updateComponents(SpacedRepetitionEngine srsEngine, PracticePlanGenerator planGenerator, Settings settings) {
        // dataService and userReviewService stay as they are; only the settings-dependent parts
        // change, so the caller must pass an engine and generator built for the same settings.
        this.srsEngine = srsEngine;
        this.planGenerator = planGenerator;
        this.settings = settings;
    }
    
    /**
     * Get the current active practice session
     */
    public PracticeSession getCurrentSession() {
        return currentSession;
    }
    
    /**
     * Check if we have any loaded sessions
     */
    public boolean hasLoadedSessions() {
        // True once any date key exists, even one mapped to an empty list such as the one
        // loadTodaysSessions stores after a failed load.
        return !dailySessions.isEmpty();
    }

    /**
     * Get current session status
     */
    public SessionStatus getCurrentSessionStatus() {
        // With no active session every count is zero and hasActiveSession is false.
        if (currentSession == null) {
            return new SessionStatus(false, 0, 0, 0, 0);
        }
        
        int totalItems = currentSession.items.size();
        int completedItems = (int) currentSession.items.stream()
            .filter(item -> item.completed)
            .count();
        
        int totalMinutes = currentSession.totalMinutes;
        // Counts the durations of completed items only; totalMinutes comes from the plan, so the
        // two can differ if item durations do not add up to it.
        int completedMinutes = currentSession.items.stream()
            .filter(item -> item.completed)
            .mapToInt(item -> item.duration)
            .sum();
        
        return new SessionStatus(true, totalItems, completedItems, totalMinutes, completedMinutes);
    }
    
    /**
     * Get today's total practice minutes
     */
    public int getTodaysTotalPracticeMinutes() {
        // Uses stored reviews, so minutes logged through recordPracticeReview count even if they
        // belong to no session.
        LocalDate today = LocalDate.now();
        List<UserReview> todaysReviews = userReviewService.getReviewsForDate(today);
        return todaysReviews.stream().mapToInt(UserReview::getMinutes).sum();
    }

    
    /**
     * Get today's practice plans
     */
    public List<PracticeSession> getTodaysPracticeSessions() {
        // Reads straight from the database each call and neither reads nor updates dailySessions
        // or currentSession.
        LocalDate today = LocalDate.now();
        
        // Get plans from database
        List<PracticePlan> plans = dataService.getPracticePlansForDate(today.toString());
        
        return plans.stream()
            .map(this::convertPlanToSession)
            .collect(Collectors.toList());
    }
    
    /**
     * Set the current active session
     */
    public void setCurrentSession(PracticeSession session) {
        // Passing null clears the active session without touching storage or the daily list.
        this.currentSession = session;
        
        // Persist to database when setting current session
        if (session != null) {
            // Saved before the in-memory list is updated; savePracticeSession logs and swallows
            // its own errors, so the session still becomes current if the save fails.
            savePracticeSession(session);
            
            // Add to daily sessions tracking
            LocalDate today = LocalDate.now();
            String todayKey = today.toString();
            // getOrDefault hands back a fresh list when today has no entry yet; the put below is
            // what stores it.
            List<PracticeSession> todaySessions = dailySessions.getOrDefault(todayKey, new ArrayList<>());
            
            // Remove any existing session with same ID to avoid duplicates
            todaySessions.removeIf(s -> s.id.equals(session.id));
            
            // Add the new/updated session
            todaySessions.add(session);
            dailySessions.put(todayKey, todaySessions);
        }
    }
    
    /**
     * Load today's sessions from database into memory
     */
    public void loadTodaysSessions() {
        // Replaces today's in-memory list wholesale with what the database holds, dropping
        // sessions added since then that were not saved.
        LocalDate today = LocalDate.now();
        String todayKey = today.toString();
        
        try {
            List<PracticePlan> plans = dataService.getPracticePlansForDate(todayKey);
            List<PracticeSession> sessions = plans.stream()
                .map(this::convertPlanToSession)
                .collect(Collectors.toList());
            
            dailySessions.put(todayKey, sessions);
            logger.debug("\ud83d\udcc5 Loaded {} sessions for today", sessions.size());
        } catch (Exception e) {
            logger.error("Error loading today's sessions: {}", e.getMessage());
            // On any failure today's key still gets an empty list, so hasLoadedSessions becomes
            // true.
            dailySessions.put(todayKey, new ArrayList<>());
        }
    }
    
    /**
     * Generate a new practice session with the specified session type
     */
    public PracticeSession generatePracticeSession(int availableMinutes, SessionType sessionType) {
        LocalDate today = LocalDate.now();
        String todayKey = today.toString();
        // Sessions from earlier days are kept under their own keys; only today's list is appended
        // to.
        List<PracticeSession> todaySessions = dailySessions.getOrDefault(todayKey, new ArrayList<>());
        
        // Get today's practice activity
        int todaysPracticeMinutes = getTodaysTotalPracticeMinutes();
        
        // Auto-determine session type if AUTO
        if (todaysPracticeMinutes > 0 && sessionType == SessionType.AUTO) {
            // Only AUTO is rewritten; with no minutes today AUTO is left as is and reaches the
            // default branch.
            sessionType = SessionType.NEW_REPERTOIRE;
        }
        
        PracticePlanGenerator.PracticePlanResult planResult;
        String sourceType;
        
        switch (sessionType) {
            case NEW_REPERTOIRE:
                planResult = generateNewRepertoirePlan(availableMinutes);
                sourceType = "new-repertoire";
                break;
                
            case REPEAT_PLUS_NEW:
                planResult = generateRepeatPlan(availableMinutes);
                sourceType = "repeat-plus-new";
                break;
                
            case REFILL:
                planResult = generateRefillPlan(availableMinutes);
                sourceType = "refill";
                break;
                
            default:
                planResult = planGenerator.generatePracticePlan(availableMinutes);
                // The label only records which mode was on; the same generator call is made either
                // way.
                sourceType = settings.aiAssistEnabled ? "ai" : "base";
                break;
        }
        
        // Create session object
        PracticeSession session = new PracticeSession();
        // A fresh id each time, so no duplicate check is needed before adding to today's list.
        session.id = generateId();
        session.timestamp = new Date();
        session.availableMinutes = availableMinutes;
        session.totalMinutes = planResult.totalMinutes;
        session.sourceType = sourceType;
        session.sessionType = sessionType;
        // Every item starts not completed with the candidate's status label.
        session.items = planResult.plan.stream()
            .map(this::convertToSessionItem)
            .collect(Collectors.toList());
        
        todaySessions.add(session);
        dailySessions.put(todayKey, todaySessions);
        // Becomes current before saving, so a failed save still leaves the new session active in
        // memory.
        currentSession = session;
        
        // Save to database
        savePracticeSession(session);
        
        return session;
    }
    
    /**
     * Load an existing plan into a session for practice
     */
    public void loadPlanIntoSession(String planId) {
        // Only today's stored plans are searched, so a plan saved under another date cannot be
        // loaded.
        List<PracticePlan> plans = 
            dataService.getPracticePlansForDate(LocalDate.now().toString());
        
        plans.stream()
            .filter(plan -> plan.id.equals(planId))
            .findFirst()
            .ifPresent(plan -> {
                // When no plan has the id nothing changes and the previous current session stays
                // active; the loaded plan is not saved back.
                currentSession = convertPlanToSession(plan);
                
                // Add to daily sessions tracking
                String todayKey = LocalDate.now().toString();
                List<PracticeSession> todaySessions = dailySessions.getOrDefault(todayKey, new ArrayList<>());
                
                // Remove any existing session with same ID to avoid duplicates
                todaySessions.removeIf(session -> session.id.equals(planId));
                todaySessions.add(currentSession);
                
                dailySessions.put(todayKey, todaySessions);
            });
    }
    
    /**
     * Create a manual session from selected movements
     */
    public PracticeSession createManualSession(List<Movement> selectedMovements, int availableMinutes) {
        // Null and empty are both rejected with IllegalArgumentException before any state changes.
        if (selectedMovements == null || selectedMovements.isEmpty()) {
            throw new IllegalArgumentException("Selected movements list cannot be empty");
        }
        
        // Create session items from selected movements
        List<SessionItem> items = new ArrayList<>();
        for (Movement movement : selectedMovements) {
            SessionItem item = new SessionItem();
            item.movementId = movement.getId();
            // Each movement gets the engine's suggested minutes, not a share of availableMinutes.
            item.duration = srsEngine.suggestPracticeMinutes(movement);
            item.status = "scheduled";
            item.completed = false;
            items.add(item);
        }
        
        // Calculate total planned time
        int totalMinutes = items.stream().mapToInt(i -> i.duration).sum();
        
        // Create the session
        PracticeSession session = new PracticeSession();
        session.id = generateId();
        session.timestamp = new Date();
        session.availableMinutes = availableMinutes;
        session.totalMinutes = totalMinutes;
        session.sourceType = "manual";
        session.sessionType = SessionType.NORMAL;
        session.items = items;
        
        // Set as current session
        setCurrentSession(session);
        
        return session;
    }
    
    /**
     * Record practice measurements for a movement
     */
    public ReviewResult recordPracticeReview(String movementId, PracticeReview review) {
        // An unknown id returns a failure before anything is logged or changed.
        Movement movement = dataService.getMovement(movementId);
        
        if (movement == null) {
            return new ReviewResult(false, "Movement not found");
        }
        
        // Add debug logging
        logger.debug("=== REVIEW SUBMISSION DEBUG ===");
        logger.debug("Movement: {} - {}", movement.getTitle(), movement.getMovementName());
        logger.debug("Practice Minutes: {}", review.practiceMinutes);
        logger.debug("Memory: {}%", review.memoryPercent);
        logger.debug("Flow: {}%", review.flowPercent);
        logger.debug("BEFORE - Stage: {}", movement.getStage());
        logger.debug("BEFORE - NextReview: {}", movement.getNextReview());
        logger.debug("BEFORE - LastPracticed: {}", movement.getLastPracticed());
        
        // Validate input
        if (!isValidReview(review)) {
            return new ReviewResult(false, "Invalid review data");
        }
        
        // Mark as practiced today
        movement.setLastPracticed(LocalDate.now());
        
        // Update practice tracking
        updatePracticeAggregates(movement, review);
        
        // Update Memory, Flow, Concert readiness
        updateMemoryFlowConcertReady(movement, review);
        
        // Handle stage progression
        updateStageProgression(movement, review);

        // Calculate next review - only for mastered pieces
        LocalDate nextReview = null;
        // Checks the stage after updateStageProgression, so a CANDIDATE or LEARNING movement
        // reviewed at 100% memory and flow qualifies here.
        if (movement.getStage() == Piece.Stage.MASTERED) {
            nextReview = srsEngine.calculateNextReview(movement, review.memoryPercent);
        }
        
        // Save practice measurement data to UserReview
        UserReview userReview = new UserReview(
            movementId,
            review.practiceMinutes,
            review.memoryPercent,
            review.flowPercent,
            review.readyForConcert
        );
        // Stored before the refill check and before the next call to
        // getTodaysTotalPracticeMinutes, which both rely on today's reviews.
        userReviewService.saveReview(userReview);
        
        // Check work mastering status after measurements
        updateWorkMasteringStatus(movement);
        
        // Ticks the item only in memory; the stored plan's item status is changed only through
        // updatePlanItemCompletion.
        markSessionItemCompleted(movementId);
        
        // Save changes
        dataService.updateMovement(movement);
        
        // Add post-save logging
        logger.debug("AFTER - Stage: {}", movement.getStage());
        logger.debug("AFTER - NextReview: {}", movement.getNextReview());
        logger.debug("AFTER - LastPracticed: {}", movement.getLastPracticed());
        logger.debug("Database save completed");
        logger.debug("===============================");
        
        // Check for refill opportunity
        boolean needsRefill = checkForRefillOpportunity();
        
        return new ReviewResult(true, "Review recorded successfully", nextReview, needsRefill);
    }
    
    /**
     * Update plan item completion status
     */
    public void updatePlanItemCompletion(String planId, String movementId, boolean completed) {
        // Update database
        dataService.updatePracticePlanItemStatus(
            planId, 
            movementId, 
            completed ? "completed" : "scheduled"
        );
        
        // Update current session if matching
        if (currentSession != null && currentSession.id.equals(planId)) {
            // Only the completed flag changes in memory; item.status keeps its old text. Only the
            // first item with the movement id is updated.
            currentSession.items.stream()
                .filter(item -> item.movementId.equals(movementId))
                .findFirst()
                .ifPresent(item -> item.completed = completed);
        }
    }
    
    /**
     * Mark a session item as completed
     */
    private void markSessionItemCompleted(String movementId) {
        if (currentSession != null && currentSession.items != null) {
            // Calling equals on the argument tolerates items with a null movementId; only the
            // first match is ticked, so a movement listed twice needs two reviews.
            currentSession.items.stream()
                .filter(item -> movementId.equals(item.movementId))
                .findFirst()
                .ifPresent(item -> item.completed = true);
        }
    }
    
    /**
     * Check if we should offer a refill session
     */
    private boolean checkForRefillOpportunity() {
        if (currentSession != null && currentSession.items != null) {
            // allMatch is true for an empty list, so a session without items counts as fully done
            // and the result depends only on availableMinutes.
            boolean allCompleted = currentSession.items.stream().allMatch(item -> item.completed);
            if (allCompleted) {
                // Sums every item since all are completed: with 45 available and items of 20 and
                // 15, 10 minutes remain, which meets the 5-minute minimum, so the result is true.
                int completedMinutes = currentSession.items.stream()
                    .mapToInt(item -> item.duration)
                    .sum();
                
                // Check if we have at least 5 minutes remaining
                int remainingMinutes = currentSession.availableMinutes - completedMinutes;
                return remainingMinutes >= 5;
            }
        }
        return false;
    }

    
    /**
     * Get practice statistics for a date range
     */
    public PracticeStatistics getPracticeStatistics(LocalDate startDate, LocalDate endDate) {
        // Get review service to access practice data
        List<UserReview> reviews = userReviewService.getReviewsInDateRange(startDate, endDate);
        
        int totalMinutes = 0;
        int totalSessions = 0;
        Map<String, Integer> pieceMinutes = new HashMap<>();
        Map<LocalDate, Integer> dailyMinutes = new HashMap<>();
        
        for (UserReview review : reviews) {
            if (review.getMinutes() > 0) {
                totalMinutes += review.getMinutes();
                totalSessions++;
                
                // Track by piece
                Movement movement = dataService.getMovement(review.getMovementId());
                // A review whose movement no longer exists still counts toward totals and days,
                // just not per piece.
                if (movement != null) {
                    // Keyed by title and composer, so movements sharing both merge into one entry.
                    String pieceKey = movement.getTitle() + " - " + movement.getComposer();
                    pieceMinutes.merge(pieceKey, review.getMinutes(), Integer::sum);
                }
                
                // Track by day
                dailyMinutes.merge(review.getDate(), review.getMinutes(), Integer::sum);
            }
        }
        
        return new PracticeStatistics(totalMinutes, totalSessions, pieceMinutes, dailyMinutes);
    }
    
    // Private helper methods
    
    private void updatePracticeAggregates(Movement movement, PracticeReview review) {
        // Update practice EWMA and totals
        double currentEWMA = movement.getPracticeEWMA();
        // With alpha 2/11, a current average of 20 and a 31-minute review gives 62/11 + 180/11 =
        // 242/11 = 22.0.
        double alpha = calculateEWMAAlpha();
        double newEWMA = alpha * review.practiceMinutes + (1 - alpha) * currentEWMA;
        
        movement.setPracticeEWMA(newEWMA);
        // Running total grows by exactly the reviewed minutes, independent of the average.
        movement.setPracticeMinutesTotal(movement.getPracticeMinutesTotal() + review.practiceMinutes);
        movement.setLastPracticeUpdate(LocalDate.now());
    }
    
    private void updateMemoryFlowConcertReady(Movement movement, PracticeReview review) {
        // Update metrics directly (0-100 scale)
        movement.setMemoryRetention(review.memoryPercent);
        movement.setTempoFlow(review.flowPercent);
        movement.setFlowLevel(review.flowPercent); // Keep in sync with tempo flow
        movement.setLastFlowUpdate(LocalDate.now());
        movement.setReadyForConcert(review.readyForConcert);
    }
    
    /**
     * Compares against the stage captured before any change, so one review can move CANDIDATE
     * through LEARNING to MASTERED.
     */
    private void updateStageProgression(Movement movement, PracticeReview review) {
        Piece.Stage currentStage = movement.getStage();
        boolean stageChanged = false;

        // Update stage in order of priority
        if (currentStage == Piece.Stage.CANDIDATE) {
            // Any review of a candidate starts learning, whatever its scores; for example memory
            // 100 with flow 90 ends at LEARNING.
            movement.setStage(Piece.Stage.LEARNING);
            stageChanged = true;
        }

        // MASTERED and any other stage are left unchanged here, so this method never demotes a
        // movement.
        if (currentStage == Piece.Stage.LEARNING || currentStage == Piece.Stage.CANDIDATE) {
            // Automatic transition to mastered when 100% memory and flow
            if (review.memoryPercent == 100 && review.flowPercent == 100) {
                movement.setStage(Piece.Stage.MASTERED);
                movement.setMasteredDate(LocalDate.now());
                movement.setMemorizedDate(LocalDate.now());
                stageChanged = true;
            }
        }
        
        // Notify if stage changed
        if (stageChanged) {
            // Fires at most once per review even when two transitions happen.
            DataChangeNotifier.notifyChange("PRACTICE_REVIEW_ADDED", movement.getId());
        }
    }
    
    private void updateWorkMasteringStatus(Movement movement) {
        // Standalone movements have no parent and skip the work check.
        String parentId = movement.getParentId();
        if (parentId == null) return;
        
        // Get all movements for this work
        List<Movement> allMovements = dataService.getAllMovements().stream()
            .filter(m -> parentId.equals(m.getParentId()))
            .collect(Collectors.toList());
        
        if (allMovements.isEmpty()) return;
        
        // Check if ALL movements are at mastered stage
        boolean allMastered = allMovements.stream()
            .allMatch(m -> m.getStage() == Piece.Stage.MASTERED);
        
        // DEBUG: Log the current state
        for (Movement m : allMovements) {
            // Prints each sibling's name and stage to standard output on every review of a
            // movement with a parent.
            System.out.println("  - " + m.getMovementName() + ": " + m.getStage());
        }
        
        // Re-save all movements of a fully mastered work
        if (allMastered) {
            // Writes each sibling back unchanged through updateMovement only when every one is
            // MASTERED.
            for (Movement m : allMovements) {
                dataService.updateMovement(m);
            }
        }
    }
    
    private boolean isValidReview(PracticeReview review) {
        // Null reviews, zero or negative minutes, more than 600 minutes and percentages outside
        // 0–100 are rejected; boundaries 1, 600, 0 and 100 pass.
        return review != null &&
               review.practiceMinutes > 0 && 
               review.practiceMinutes <= 600 && // max 10 hours
               review.memoryPercent >= 0 && 
               review.memoryPercent <= 100 &&
               review.flowPercent >= 0 && 
               review.flowPercent <= 100;
    }

    
    private PracticePlanGenerator.PracticePlanResult generateNewRepertoirePlan(int availableMinutes) {
        // Generate plan for unpracticed repertoire only
        Set<String> practicedToday = getPracticedMovementsToday();
        
        // Filter out movements already practiced today
        List<Movement> allMovements = dataService.getAllMovements();
        List<Movement> unpracticedMovements = allMovements.stream()
            .filter(m -> !practicedToday.contains(m.getId()))
            .collect(Collectors.toList());
        
        return generatePlanWithMovements(unpracticedMovements, availableMinutes);
    }
    
    private PracticePlanGenerator.PracticePlanResult generateRepeatPlan(int availableMinutes) {
        // Generate plan for repeated practice (same movements as earlier) + new items
        Set<String> practicedToday = getPracticedMovementsToday();
        
        // Generate plan for movements practiced today (repeat)
        List<Movement> allMovements = dataService.getAllMovements();
        List<Movement> practicedMovements = allMovements.stream()
            .filter(m -> practicedToday.contains(m.getId()))
            .collect(Collectors.toList());
            
        List<Movement> unpracticedMovements = allMovements.stream()
            .filter(m -> !practicedToday.contains(m.getId()))
            .collect(Collectors.toList());
        
        // Generate repeat plan with the full available time
        PracticePlanGenerator.PracticePlanResult repeatPlan = generatePlanWithMovements(practicedMovements, availableMinutes);
        
        // Fill remaining time with new items if time remaining
        int remainingTime = availableMinutes - repeatPlan.totalMinutes;
        if (remainingTime >= 5) { // Minimum 5 minutes for new practice
            PracticePlanGenerator.PracticePlanResult newPlan = generatePlanWithMovements(unpracticedMovements, remainingTime);
            
            // Combine plans
            List<PracticePlanGenerator.PracticeCandidate> combinedPlan = new ArrayList<>();
            combinedPlan.addAll(repeatPlan.plan);
            combinedPlan.addAll(newPlan.plan);
            
            // Total is the sum of both plans' totals, while available stays the original figure.
            return new PracticePlanGenerator.PracticePlanResult(combinedPlan, repeatPlan.totalMinutes + newPlan.totalMinutes, availableMinutes);
        }
        
        return repeatPlan;
    }
    
    private PracticePlanGenerator.PracticePlanResult generateRefillPlan(int availableMinutes) {
        // Generate a regular plan for the remaining time
        return planGenerator.generatePracticePlan(availableMinutes);
    }
    
    private PracticePlanGenerator.PracticePlanResult generatePlanWithMovements(List<Movement> movements, int availableMinutes) {
        // The movement list is not used; delegates to the existing generator
        return planGenerator.generatePracticePlan(availableMinutes);
    }
    
    private Set<String> getPracticedMovementsToday() {
        LocalDate today = LocalDate.now();
        // Collected into a set, so several reviews of one movement today count once.
        List<UserReview> todaysReviews = userReviewService.getReviewsForDate(today);
        return todaysReviews.stream()
            .map(UserReview::getMovementId)
            .collect(Collectors.toSet());
    }

    private void savePracticeSession(PracticeSession session) {
        try {
            // Stored under today's date key, not the date of session.timestamp, so a session saved
            // after midnight is filed under the new day.
            LocalDate today = LocalDate.now();
            
            // Convert session to database plan format
            PracticePlan plan = new PracticePlan();
            plan.id = session.id;
            plan.timestamp = TimestampUtil.toSqlTimestamp(session.timestamp);
            plan.totalMinutes = session.totalMinutes;
            plan.availableMinutes = session.availableMinutes;
            // sessionType is not part of the stored plan, which is why loaded sessions come back
            // as NORMAL.
            plan.source = session.sourceType;
            
            // Convert session items to plan items
            if (session.items != null) {
                plan.items = session.items.stream()
                    .map(item -> {
                        PlanItem planItem = new PlanItem();
                        planItem.movementId = item.movementId;
                        planItem.duration = item.duration;
                        // Only the status string is written; the completed flag is not stored, so
                        // a ticked item keeps its old status unless updatePlanItemCompletion wrote
                        // "completed".
                        planItem.status = item.status != null ? item.status : "scheduled";
                        return planItem;
                    }).collect(Collectors.toList());
            } else {
                plan.items = new ArrayList<>();
            }
            
            // Save to database through DataService
            dataService.savePracticePlan(today.toString(), plan);
            
        } catch (Exception e) {
            // Errors are logged and swallowed so callers carry on with the in-memory session.
            logger.error("Error saving practice session: {}", e.getMessage());
        }
    }

    private PracticeSession convertPlanToSession(PracticePlan plan) {
        PracticeSession session = new PracticeSession();
        session.id = plan.id;
        session.timestamp = TimestampUtil.parseToDate(plan.timestamp);
        session.totalMinutes = plan.totalMinutes;
        session.availableMinutes = plan.availableMinutes;
        // A missing source reads as "base", the same label the default branch uses when AI assist
        // is off.
        session.sourceType = plan.source != null ? plan.source : "base";
        session.sessionType = SessionType.NORMAL; // Default for loaded sessions
        
        // Convert plan items to session items
        if (plan.items != null) {
            session.items = plan.items.stream()
                .map(item -> {
                    SessionItem sessionItem = new SessionItem();
                    sessionItem.movementId = item.movementId;
                    sessionItem.duration = item.duration;
                    sessionItem.status = item.status != null ? item.status : "scheduled";
                    // Only the exact text "completed" marks an item done; a null status becomes
                    // "scheduled" and is not completed.
                    sessionItem.completed = "completed".equals(item.status);
                    return sessionItem;
                }).collect(Collectors.toList());
        } else {
            session.items = new ArrayList<>();
        }
        
        return session;
    }
    
    private SessionItem convertToSessionItem(PracticePlanGenerator.PracticeCandidate candidate) {
        SessionItem item = new SessionItem();
        // The candidate's practice id becomes the item's movement id, which later review and
        // completion lookups match against.
        item.movementId = candidate.getPracticeId(); // This will be movement ID
        item.duration = candidate.duration;
        item.status = candidate.getStatusLabel();
        item.completed = false;
        return item;
    }
    
    private MovementSummary createMovementSummary(Movement movement) {
        MovementSummary summary = new MovementSummary();
        summary.id = movement.getId();
        summary.title = movement.getTitle();
        summary.movementName = movement.getMovementName();
        summary.composer = movement.getComposer();
        summary.nextReview = movement.getNextReview();
        summary.category = movement.getCategory();
        summary.stage = movement.getStage();
        
        if (movement.getNextReview() != null) {
            // Days from today to the next review: a review three days ago gives -3, tomorrow gives
            // 1; with no next review it stays 0.
            summary.daysDiff = ChronoUnit.DAYS.between(LocalDate.now(), movement.getNextReview());
        }
        
        return summary;
    }
    
    private double calculateEWMAAlpha() {
        // Equals 2/11 ≈ 0.1818 for the current constant.
        return 2.0 / (EWMA_HALF_LIFE_DAYS + 1);
    }
    
    private String generateId() {
        // Current epoch milliseconds, an underscore and a random number from 0 to 999.
        return System.currentTimeMillis() + "_" + (int)(Math.random() * 1000);
    }
    
    /**
     * Simplified movement summary
     */
    public static class MovementSummary {
        public String id;
        public String title;
        public String movementName;
        public String composer;
        public LocalDate nextReview;
        public Piece.Category category;
        public Piece.Stage stage;
        public long daysDiff;
        
        public String getDisplayName() {
            // Appends the movement name after an em dash only when it is non-empty and differs
            // from the title; title must not be null here.
            if (movementName != null && !movementName.isEmpty() && !title.equals(movementName)) {
                return title + " \u2014 " + movementName;
            }
            return title;
        }
        
        public String getFullDescription() {
            String displayName = movementName != null && !movementName.isEmpty() && !title.equals(movementName) 
                ? title + " \u2014 " + movementName 
                : title;
            // Prefixes the same display name with the composer and a colon, so a null composer
            // prints as "null".
            return composer + ": " + displayName;
        }
    }
}
