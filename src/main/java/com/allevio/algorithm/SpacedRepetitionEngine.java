package com.allevio.algorithm;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.Settings;
import com.allevio.model.UserReview;
import com.allevio.service.UserReviewService;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advanced Spaced Repetition System with developmental awareness.
 * 
 * This implementation uses an FSRS-style algorithm with:
 * - Memory retention tracking
 * - Developmental need calculation
 * - Concert priority boosting
 * - Stale repertoire detection
 * - Musical-specific interval adjustments
 * 
 */
public class SpacedRepetitionEngine {

    private final Settings settings;
    private final UserReviewService userReviewService;
    private static final Logger logger = LoggerFactory.getLogger(SpacedRepetitionEngine.class);

    // FSRS Algorithm Constants
    private static final double DEFAULT_STABILITY = 1.0; // Initial stability in days
    private static final double DEFAULT_DIFFICULTY = 0.3; // Default difficulty (0-1) - low for established repertoire
    private static final double DEFAULT_RETRIEVABILITY_TARGET = 0.9; // Target memory retention
    private static final double MIN_STABILITY = 0.5; // Minimum stability (days)
    private static final double MAX_STABILITY = 365.0; // Maximum stability (days)
    private static final double MIN_DIFFICULTY = 0.05; // Minimum difficulty - much more aggressive scheduling
    private static final double MAX_DIFFICULTY = 0.95; // Maximum difficulty - allows truly hard pieces
    private static final double MEMORY_DECAY_RATE = 0.1; // Memory decay per day
    private static final double STABILITY_GAIN_FACTOR = 1.8; // How much stability increases on success
    private static final double DIFFICULTY_ADJUSTMENT_RATE = 0.1; // How much difficulty changes per review
    private static final double EWMA_ALPHA = 0.6; // Weight for new values
    private static final int EWMA_HALF_LIFE_DAYS = 10; // Half-life for exponential moving average

    // Constants for newly mastered pieces (within 90 days of MASTERED status)
    private static final int NEWLY_MASTERED_PERIOD_DAYS = 90;

    public SpacedRepetitionEngine(Settings settings, UserReviewService userReviewService) {
        // A null settings object is replaced with defaults. userReviewService is kept as given and
        // is used only by isStaleMovement.
        this.settings = settings != null ? settings : new Settings();
        this.userReviewService = userReviewService;
    }

    /**
     * Calculates the next review date based on memory performance using FSRS algorithm.
     * Optimized for musical learning with retrievability-based scheduling.
     * For newly MASTERED pieces, uses a different schedule (non-FSRS).
     */
    public LocalDate calculateNextReview(Movement movement, int memoryPercent) {
        LocalDate today = LocalDate.now();

        // Debug logging
        logger.debug("=== SRS DEBUG ===");
        logger.debug("Movement: {} - {}", movement.getTitle(), movement.getMovementName());
        logger.debug("MasteredDate: {}", movement.getMasteredDate());
        logger.debug("MemorizedDate: {}", movement.getMemorizedDate());
        logger.debug("NextReview: {}", movement.getNextReview());
        logger.debug("LastPracticed: {}", movement.getLastPracticed());
        logger.debug("MemoryPercent: {}", memoryPercent);
        logger.debug("Today: {}", today);

        // Check if this is a newly mastered piece (within 90 days of MASTERED status)
        // ONLY apply non-FSRS scheduling if masteredDate is explicitly set and within 90 days
        // For MASTERED pieces without masteredDate, set it and always use SRS (never fall through to FSRS)
        if (movement.getMasteredDate() != null) {
            // A masteredDate in the future gives a negative count. Like 90 or more days, it falls
            // through to FSRS without the error log.
            long daysSinceMastered = ChronoUnit.DAYS.between(movement.getMasteredDate(), today);
            // Only use newly-mastered schedule if within the 90-day window (0 <= days < 90)
            if (daysSinceMastered >= 0 && daysSinceMastered < NEWLY_MASTERED_PERIOD_DAYS) {
                logger.debug("Using newly mastered schedule - days since mastered: {}", daysSinceMastered);
                int interval = calculateNewlyMasteredInterval(movement, memoryPercent, daysSinceMastered);
                LocalDate nextReview = today.plusDays(interval);

                logger.debug("Calculated interval in calculateNextReview: {} days", interval);
                logger.debug("New NextReview in calculateNextReview: {}", nextReview);
                logger.debug("========================");

                // Update movement properties directly (matching FSRS behavior)
                movement.setNextReview(nextReview);
                movement.setLastPracticed(today);
                // This path stores memoryPercent as given. Only the FSRS path clamps it to 0 to
                // 100.
                movement.setMemoryRetention(memoryPercent);
                movement.setRepetitions(movement.getRepetitions() + 1);
                movement.setInterval(interval);

                return nextReview;
            }
            // If daysSinceMastered >= 90, fall through to FSRS (graduated from newly mastered window)
        } else {
            // Check if piece is actually in MASTERED stage but missing masteredDate
            if (movement.getStage() == Piece.Stage.MASTERED) {
                logger.debug("MASTERED piece without masteredDate - setting date and using newly mastered schedule");
                // Set masteredDate to today and always use SRS (don't fall through to FSRS)
                movement.setMasteredDate(today);

                // Zero days since mastery always selects the phase 1 bucket.
                int interval = calculateNewlyMasteredInterval(movement, memoryPercent, 0);
                LocalDate nextReview = today.plusDays(interval);

                logger.debug("Set masteredDate to today: {}", today);
                logger.debug("Calculated interval: {} days", interval);
                logger.debug("New NextReview: {}", nextReview);
                logger.debug("===============================");

                movement.setNextReview(nextReview);
                movement.setLastPracticed(today);
                movement.setMemoryRetention(memoryPercent);
                movement.setRepetitions(movement.getRepetitions() + 1);
                movement.setInterval(interval);
                return nextReview;
            }
            // Movements that have no masteredDate and are not MASTERED reach here. FSRS then
            // starts from default stability and difficulty unless values are already stored.
            logger.error("SRS called for non-MASTERED piece - falling back to standard FSRS");
            logger.debug("============================");
        }

        // Use standard FSRS algorithm for established pieces (90+ days since mastered) and non-MASTERED pieces
        logger.debug("Using standard FSRS algorithm for established piece");
        logger.debug("================================");
        return calculateStandardFSRSReview(movement, memoryPercent, today);
    }

    /**
     * Calculates review interval for newly MASTERED pieces (0-90 days).
     * Uses randomized scheduling within settings phase buckets:
     * A) 0-29 days: phase1 range
     * B) 30-59 days: phase2 range
     * C) 60-89 days: phase3 range
     * Performance rules:
     * - If <80%: minimum of that phase bucket
     * - If <90%: random within phase bucket range
     * - If >=90%: anywhere from (minimum + 1) to maximum (the maximum when both are equal)
     */
    private int calculateNewlyMasteredInterval(Movement movement, int memoryPercent, long daysSinceMastered) {
        // All three phases are checked on every call, so one inverted pair throws even when the
        // movement falls in another phase.
        if (settings.phase1MaxDays < settings.phase1MinDays
                || settings.phase2MaxDays < settings.phase2MinDays
                || settings.phase3MaxDays < settings.phase3MinDays) {
            throw new IllegalStateException("SRS phase settings are misconfigured");
        }
        int interval;

        // Days 0 to 29 use phase 1, days 30 to 59 use phase 2, and 60 or more use phase 3. Callers
        // pass only 0 to 89.
        if (daysSinceMastered < 30) {
            int range = settings.phase1MaxDays - settings.phase1MinDays;
            if (memoryPercent >= 90) {
                // Excellent recall draws from min + 1 to max. With phase bounds 3 and 7 the range
                // is 4, so the result is 4 to 7. When min equals max, Math.max(1, range) makes the
                // draw 0 and the cap returns max.
                interval = Math.min(settings.phase1MaxDays, settings.phase1MinDays + 1 + (int) (Math.random() * Math.max(1, range)));
            } else if (memoryPercent >= 80) {
                // Recall of 80 to 89 draws uniformly from min to max inclusive. The + 1 keeps max
                // reachable, so bounds 3 and 7 give 3 to 7.
                interval = settings.phase1MinDays + (int) (Math.random() * (range + 1));
            } else {
                interval = settings.phase1MinDays;
            }
        } else if (daysSinceMastered < 60) {
            int range = settings.phase2MaxDays - settings.phase2MinDays;
            if (memoryPercent >= 90) {
                interval = Math.min(settings.phase2MaxDays, settings.phase2MinDays + 1 + (int) (Math.random() * Math.max(1, range)));
            } else if (memoryPercent >= 80) {
                interval = settings.phase2MinDays + (int) (Math.random() * (range + 1));
            } else {
                interval = settings.phase2MinDays;
            }
        } else {
            int range = settings.phase3MaxDays - settings.phase3MinDays;
            if (memoryPercent >= 90) {
                interval = Math.min(settings.phase3MaxDays, settings.phase3MinDays + 1 + (int) (Math.random() * Math.max(1, range)));
            } else if (memoryPercent >= 80) {
                interval = settings.phase3MinDays + (int) (Math.random() * (range + 1));
            } else {
                interval = settings.phase3MinDays;
            }
        }

        return interval;
    }

    /**
     * Calculates review using standard FSRS algorithm with musical optimizations.
     */
    private LocalDate calculateStandardFSRSReview(Movement movement, int memoryPercent, LocalDate today) {
        // Input validation
        if (memoryPercent < 0 || memoryPercent > 100) {
            // Out-of-range scores are clamped before use, so 120 counts as 100 and −5 counts as 0.
            memoryPercent = Math.max(0, Math.min(100, memoryPercent));
        }

        // Needs zero repetitions, mastery at least 90 days ago and a score of exactly 100. Both
        // newly mastered branches add a repetition, so a movement scheduled there never qualifies
        // later.
        boolean isFirstTimeVerification = movement.getRepetitions() == 0 &&
            movement.getMasteredDate() != null &&
            ChronoUnit.DAYS.between(movement.getMasteredDate(), today) >= NEWLY_MASTERED_PERIOD_DAYS &&
            memoryPercent == 100;

        logger.debug("FSRS DEBUG - Checking first-time verification:");
        logger.debug("  Repetitions: {}", movement.getRepetitions());
        logger.debug("  MasteredDate: {}", movement.getMasteredDate());
        if (movement.getMasteredDate() != null) {
            long daysSince = ChronoUnit.DAYS.between(movement.getMasteredDate(), today);
            logger.debug("  Days since mastered: {}", daysSince);
        } else {
            logger.debug("  Days since mastered: null");
        }
        logger.debug("  Memory percent: {}", memoryPercent);
        logger.debug("  Is first-time verification? {}", isFirstTimeVerification);

        // If this is the first-time verification, seed the parameters from the mastery age
        if (isFirstTimeVerification) {
            // Use the mastery-age based stability instead of the defaults from initializeFSRSParameters()
            long daysSinceMastered = ChronoUnit.DAYS.between(movement.getMasteredDate(), today);
            // Seeded stability runs from 400 to 800 days, above MAX_STABILITY. The success branch
            // of updateStability never lowers a value already past that cap. With a 0.9 target,
            // 400 gives about 400 × 0.105 ≈ 42 days.
            double initialStability = calculateInitialStabilityForEstablishedPiece(daysSinceMastered);
            movement.setStability(initialStability);
            // updateDifficulty still runs after this, and a perfect score lowers difficulty by
            // 0.05, so the stored value ends at 0.10.
            movement.setDifficulty(0.15); // Very easy for established pieces
            movement.setRetrievabilityTarget(settings.defaultRetrievabilityTarget);
            logger.debug("FIRST-TIME VERIFICATION: Set initial stability to {}", initialStability);
        } else {
            // Initialize FSRS parameters if not set
            initializeFSRSParameters(movement);
        }

        // Calculate retrievability (memory strength) from performance
        double retrievability = memoryPercent / 100.0;

        // Calculate days since last practice (if applicable)
        long daysSinceLastPractice = movement.getLastPracticed() != null
            ? ChronoUnit.DAYS.between(movement.getLastPracticed(), today) : 0;

        // Update difficulty based on performance
        updateDifficulty(movement, retrievability);

        // Update stability based on performance
        // Skip stability update for first-time verification to preserve initial calculation
        if (!isFirstTimeVerification) {
            updateStability(movement, retrievability, daysSinceLastPractice);
        } else {
            logger.debug("SKIPPING updateStability() to preserve initial stability");
        }

        // Calculate optimal interval using FSRS formula
        int interval = calculateOptimalInterval(movement);

        // Safety checks
        interval = Math.max(1, interval);

        LocalDate nextReview = today.plusDays(interval);
        movement.setNextReview(nextReview);
        movement.setLastPracticed(today);
        movement.setMemoryRetention(memoryPercent);
        movement.setRepetitions(movement.getRepetitions() + 1);
        movement.setInterval(interval);

        // Update legacy EF for compatibility
        updateLegacyEF(movement, retrievability);

        return nextReview;
    }

    /**
     * Initializes FSRS parameters if not set.
     */
    private void initializeFSRSParameters(Movement movement) {
        // Only values at or below zero are replaced, so stored parameters carry across reviews.
        // Once updated, difficulty stays at or above 0.05 and is not reset here.
        if (movement.getStability() <= 0) {
            movement.setStability(DEFAULT_STABILITY);
        }
        if (movement.getDifficulty() <= 0) {
            movement.setDifficulty(DEFAULT_DIFFICULTY);
        }
        if (movement.getRetrievabilityTarget() <= 0) {
            movement.setRetrievabilityTarget(settings.defaultRetrievabilityTarget);
        }
    }

    /**
     * Calculates initial stability for the first verification of a piece mastered at least 90 days ago.
     * 
     * The longer ago the piece was mastered (and still recalled perfectly), the higher the
     * starting stability.
     * 
     * Note: Memory percentage effects are handled by the main updateStability() function
     * during spaced repetition practice, not during first-time verification.
     */
    private double calculateInitialStabilityForEstablishedPiece(long daysSinceMastered) {
        if (daysSinceMastered >= 365) {
            return 800.0; // Long retention for 1+ year old pieces
        } else if (daysSinceMastered >= 180) {
            return 650.0; // Good retention for 6+ month old pieces
        } else if (daysSinceMastered >= 120) {
            return 500.0; // Moderate retention for 4+ month old pieces
        } else {
            // This ensures first-time verification gets appropriately long intervals
            return 400.0; // Always use 400 for recent mastered pieces
        }
    }

    /**
     * Updates difficulty based on performance relative to target.
     */
    private void updateDifficulty(Movement movement, double retrievability) {
        double currentDifficulty = movement.getDifficulty();

        // Difficulty adjustment based on performance vs target retrievability
        double target = 0.5; // Target for difficulty adjustment
        // Recall above 50% lowers difficulty and recall below it raises difficulty. For example,
        // 90% gives (0.5 − 0.9) × 0.1 = −0.04.
        double adjustment = (target - retrievability) * DIFFICULTY_ADJUSTMENT_RATE;

        double newDifficulty = currentDifficulty + adjustment;

        // Clamp to valid range
        newDifficulty = Math.max(MIN_DIFFICULTY, Math.min(MAX_DIFFICULTY, newDifficulty));

        movement.setDifficulty(newDifficulty);
    }

    /**
     * Updates stability based on success/failure in recall.
     */
    private void updateStability(Movement movement, double retrievability, long daysSinceLastPractice) {
        double currentStability = movement.getStability();

        // 60% recall is the pass mark. Below it, stability decays.
        if (retrievability >= 0.6) { // Success threshold
            // Success: increase stability with difficulty and quality bonuses
            
            // Calculate difficulty and quality factors
            double difficultyFactor = 1.0 + (1.0 - movement.getDifficulty()); // Easier pieces get more boost
            double qualityFactor = 0.6 + (0.8 * retrievability); // Better performance = more stability
            
            // Base gain factor with performance-based adjustments
            double gainFactor = difficultyFactor * qualityFactor * STABILITY_GAIN_FACTOR;

            // Success never lowers stability. Over the clamped difficulty range the gain is at
            // least 1.05 × 1.08 × 1.8 ≈ 2.04, so stability at least doubles until it reaches 365.
            // Difficulty 0.3 and recall 0.9 give 1.7 × 1.32 × 1.8 ≈ 4.04.
            movement.setStability(Math.max(currentStability, Math.min(MAX_STABILITY, currentStability * gainFactor)));

        } else {
            // Failure: decrease stability significantly
            double decayFactor = 0.3 + (0.5 * (1.0 - retrievability)); // More failure = more decay

            // At 50% recall stability keeps 0.45 of its value, at 0% it keeps 0.2, and it never
            // drops below 0.5 days.
            movement.setStability(Math.max(MIN_STABILITY, currentStability * (1.0 - decayFactor)));

        }
    }

    /**
     * Calculates optimal interval based on current stability and target retrievability.
     */
    private int calculateOptimalInterval(Movement movement) {
        double stability = movement.getStability();
        double targetRetrievability = movement.getRetrievabilityTarget();

        logger.debug("CALCULATE OPTIMAL INTERVAL:");
        logger.debug("  Input stability: {}", stability);
        logger.debug("  Input target retrievability: {}", targetRetrievability);

        // FSRS formula: interval = stability * -ln(targetRetrievability)
        // Ensure targetRetrievability is in valid range for logarithm
        targetRetrievability = Math.max(0.5, Math.min(0.99, targetRetrievability));
        logger.debug("  Clamped target retrievability: {}", targetRetrievability);

        // interval = -S × ln(R). With R at 0.9 this is about 0.105 × S, so any stability under
        // roughly 14.3 rounds to 1 day. At R 0.5 it is about 0.69 × S.
        double interval = -stability * Math.log(Math.max(0.05, targetRetrievability));
        logger.debug("  Calculated raw interval: {}", interval);

        // Rounds to the nearest day and never returns less than 1.
        int finalInterval = Math.max(1, (int) Math.round(interval));
        logger.debug("  Final interval (days): {}", finalInterval);

        return finalInterval;
    }

    /**
     * Updates legacy EF field for compatibility with existing code.
     */
    private void updateLegacyEF(Movement movement, double retrievability) {
        // SM-2 easiness update with retrievability mapped to quality 0 to 5. An unset EF starts at
        // 2.5. Recall of 100% adds 0.1, recall of 60% (quality 3) subtracts 0.14, and the result
        // never drops below 1.3.
        double currentEF = movement.getEF();
        if (currentEF <= 0)
            currentEF = 2.5;

        // Convert retrievability to SM-2 quality scale (0-5)
        double quality = retrievability * 5;

        // EF adjustment based on quality
        double newEF = currentEF + (0.1 - (5 - quality) * (0.08 + (5 - quality) * 0.02));

        // EF minimum exists for the SM-2 algorithm
        newEF = Math.max(1.3, newEF);

        movement.setEF(newEF);
    }

    /**
     * Calculates priority score for repertoire ordering.
     * Higher scores = higher priority for practice.
     */
    public double calculatePriorityScore(Movement movement) {
        double priority = 0.0;
        LocalDate today = LocalDate.now();

        // Base priority: overdue pieces get highest priority
        if (movement.getNextReview() != null) {
            long daysOverdue = ChronoUnit.DAYS.between(movement.getNextReview(), today);
            if (daysOverdue > 0) {
                // Three days late scores 530, against 300 for due today. Future review dates add
                // nothing.
                priority += 500 + (daysOverdue * 10); // Increasingly urgent with more days overdue
            } else if (daysOverdue == 0) {
                priority += 300; // Due today
            }
        }

        // Concert focus boost
        if (movement.getCategory() == Piece.Category.CONCERT_PREPARATION) {
            priority += settings.concertPriorityBoost;

            // Extra boost for concert pieces that aren't memorized
            if (movement.getMemoryRetention() < 90) {
                // Concert and memory boosts stack. Retention 70 adds 100 here and 30 below, on top
                // of concertPriorityBoost.
                priority += (90 - movement.getMemoryRetention()) * 5;
            }
        }

        // Memory issues boost
        if (movement.getMemoryRetention() > 0 && movement.getMemoryRetention() < 80) {
            // A retention of 0 is treated as no data and gets no boost.
            priority += (80 - movement.getMemoryRetention()) * 3;
        }

        // Practice efficiency consideration
        double practiceRatio = calculatePracticeEfficiencyRatio(movement);
        if (practiceRatio < 3.0) { // If practice-to-performance ratio is low
            // Ratio 0 adds 60 and ratio 2 adds 20. A zero-duration movement with any practice has
            // ratio 10 and gets nothing.
            priority += (3.0 - practiceRatio) * 20;
        }

        // Developmental need boost (if feature enabled)
        if (settings.devEnabled) {
            double devNeed = calculateDevelopmentalNeed(movement);
            priority += devNeed * settings.devPriorityBoost;
        }

        // Recent practice deprioritization (don't obsess over same piece)
        if (movement.getLastPracticed() != null) {
            long daysSincePractice = ChronoUnit.DAYS.between(movement.getLastPracticed(), today);
            // Adds 2 per day since practice, capped at 50 from day 25 on.
            priority += Math.min(daysSincePractice * 2, 50); // Slight boost for less recent practice
        }

        // Short piece boost (easier to fit in practice session)
        priority += Math.max(0, 20 - movement.getDuration());

        // Stage-based priority
        if (movement.getStage() == Piece.Stage.LEARNING) {
            priority += 200; // Learning pieces need focused attention
        } else if (movement.getStage() == Piece.Stage.MASTERED) {
            priority += 100; // Maintain mastered pieces
        }

        return priority;
    }

  /**
 * Suggests practice duration in minutes for a movement.
 */
public int suggestPracticeMinutes(Movement movement) {
    // Base suggestion: use actual movement duration
    int baseDuration = Math.max(2, movement.getDuration()); // At least 2 minutes
    
    // Adjust based on difficulty and current performance
    double difficultyMultiplier = 0.8 + (movement.getDifficulty() * 0.6); // 0.8-1.4x multiplier
    
    // Adjust based on developmental need (if enabled)
    double devNeed = settings.devEnabled ? calculateDevelopmentalNeed(movement) : 0.0;
    // A developmental need of 1.0 scales the time by 1 + devTimeBoostCap.
    double devMultiplier = 1.0 + (devNeed * settings.devTimeBoostCap);
    
    // Adjust based on memory performance (if memory practice available)
    double memoryMultiplier = 1.0;
    // Retention 80 gives 1.1. With duration 10, difficulty 0.5 (1.1) and no developmental need, 10
    // × 1.1 × 1.1 = 12.1, which rounds to 12 minutes.
    if (movement.getMemoryRetention() > 0) {
        // Lower memory retention = more practice time
        memoryMultiplier = 1.5 - (movement.getMemoryRetention() / 200.0); // 1.0-1.5x
    }
    
    // Calculate final suggestion: base * difficulty * memory * development factors
    int suggestion = (int) Math.round(
        baseDuration * difficultyMultiplier * memoryMultiplier * devMultiplier
    );
    
    // Clamp to reasonable limits: minimum 2 minutes, maximum 90 minutes
    // Upper limit prevents extremely long suggestions while allowing full movement practice
    return Math.max(2, Math.min(90, suggestion));
}

    /**
     * Calculates how much a movement would benefit from additional practice.
     * Returns a value from 0.0 (no additional practice needed) to 1.0 (maximum benefit).
     */
    public double calculateDevelopmentalNeed(Movement movement) {
        double score = 0.0;

        // Practice efficiency factor
        double practiceRatio = calculatePracticeEfficiencyRatio(movement);
        double expectedRatio = 5.0; // Expect 5min practice per 1min performance
        if (practiceRatio < expectedRatio) {
            // Ratio 2 gives 0.4 × (5 − 2) / 5 = 0.24. Ratio 0 gives the full 0.4.
            score += 0.4 * Math.min(1.0, (expectedRatio - practiceRatio) / expectedRatio);
        }

        // Memory retention factor
        if (movement.getMemoryRetention() > 0 && movement.getPracticeMinutesTotal() > 30) {
            // Counts only after more than 30 minutes of practice. Retention 60 adds 0.12.
            double memoryEfficiency = movement.getMemoryRetention() / 100.0;
            score += 0.3 * (1.0 - memoryEfficiency);
        }

        // Flow practice factor
        double flowLevel = movement.getFlowLevel() / 100.0;
        double tempoFlow = movement.getTempoFlow() / 100.0;
        double averageFlow = (flowLevel + tempoFlow) / 2.0;
        // Flow and tempo flow both at 0 add the full 0.2. Both at 100 add nothing.
        score += 0.2 * (1.0 - averageFlow);

        // Learning stage factor
        if (movement.getRepetitions() < 3) {
            score += 0.1; // Early learning benefits from extended practice
        }

        // The four weights 0.4, 0.3, 0.2 and 0.1 sum to 1.0.
        return Math.min(1.0, score);
    }

    /**
     * Helper method to calculate practice efficiency ratio.
     */
    private double calculatePracticeEfficiencyRatio(Movement movement) {
        double totalPracticed = movement.getPracticeMinutesTotal();
        double performanceDuration = movement.getDuration(); // Actual movement duration

        // Zero or negative duration cannot divide. Any practice then counts as ratio 10, which
        // clears the 3.0 and 5.0 thresholds used above, and no practice counts as 0.
        if (performanceDuration <= 0)
            return totalPracticed > 0 ? 10.0 : 0.0;
        return totalPracticed / performanceDuration;
    }

    /**
     * Determines if a movement should be considered "stale" and need verification.
     */
    public boolean isStaleMovement(Movement movement) {
        if (!settings.verifyStaleRepertoire)
            return false;

        LocalDate today = LocalDate.now();
        LocalDate staleThreshold = today.minusDays(settings.staleThresholdDays);

        // Movement is stale if:
        // 1. Next review is more than 30 days away (algorithm deemed it mastered)
        // 2. But hasn't been practiced recently (not in the last staleThresholdDays)
        // 3. And hasn't been verified recently

        boolean farFutureReview = movement.getNextReview() != null &&
                ChronoUnit.DAYS.between(today, movement.getNextReview()) > 30;

        // isAfter is strict, so practice exactly staleThresholdDays ago counts as not recent. The
        // same holds for reviews below.
        boolean hasRecentPractice = movement.getLastPracticed() != null &&
                movement.getLastPracticed().isAfter(staleThreshold);

        // Check user review history for recent verification
        List<UserReview> reviews = userReviewService.getReviewsForMovement(movement.getId());
        boolean hasRecentReviews = reviews.stream()
                .anyMatch(r -> r.getDate().isAfter(staleThreshold));

        // Stale needs all three conditions: a review more than 30 days out, no practice inside the
        // window and no review inside it. A null nextReview is never stale.
        return farFutureReview && !hasRecentPractice && !hasRecentReviews;
    }

    /**
     * Calculates initial review schedule for newly mastered pieces.
     * This applies fixed intervals for the first 3-4 months after mastery.
     */
    public LocalDate getMemorizedInitialSchedule(LocalDate memorizedDate) {
        LocalDate today = LocalDate.now();
        long daysSinceMemorized = ChronoUnit.DAYS.between(memorizedDate, today);

        // Fixed schedule for newly memorized pieces (1, 3, 7, 14, 30, 60, 90, 120 days)
        int[] intervals = { 1, 3, 7, 14, 30, 60, 90, 120 };

        // Returns the first milestone not yet reached, counted from memorizedDate. A piece
        // memorized 10 days ago gets memorizedDate + 14, four days from today. A future
        // memorizedDate gets memorizedDate + 1. From day 120 on no milestone matches, and the
        // result is a random 90 to 119 days from today.
        for (int interval : intervals) {
            if (daysSinceMemorized < interval) {
                return memorizedDate.plusDays(interval);
            }
        }

        // If more than 120 days, move to regular scheduling
        return today.plusDays(90 + (int) (Math.random() * 30)); // 90-119 days
    }

    /**
     * Updates an exponential moving average with time-based decay of the previous value.
     */
    public double updateEWMA(double previousEWMA, double newValue, LocalDate lastUpdate, int halfLifeDays) {
        if (lastUpdate == null)
            return newValue;

        long daysSinceUpdate = ChronoUnit.DAYS.between(lastUpdate, LocalDate.now());
        // A same-day update returns the new value alone and drops the previous average.
        if (daysSinceUpdate == 0)
            return newValue;

        // Calculate decay factor based on time since last update
        double lambda = Math.log(2) / Math.max(1, halfLifeDays);
        // lambda = ln 2 / half-life, so the old value halves each half-life. A half-life of 0 or
        // less counts as 1. After 10 days with half-life 10, the result is 0.6 × new + 0.2 ×
        // previous, because decay shrinks the 0.4 weight.
        double decay = Math.exp(-lambda * daysSinceUpdate);

        // EWMA update with EWMA_ALPHA weight for the new value
        return EWMA_ALPHA * newValue + (1 - EWMA_ALPHA) * previousEWMA * decay;
    }
}
