/*
 * Builds a day's practice list from movements within a minute budget, first choosing items and
 * then ordering them. Each movement becomes a candidate carrying a suggested duration, a priority
 * score and due-state flags. Concert program items are taken first as boosted copies, up to the
 * concert share of the budget. Then come overdue, due-today and concert-preparation candidates,
 * the optional top-up and stale checks, and finally anything left that fits. Every selection phase
 * shares one list, one set of chosen movement IDs and one running minute total, so a movement is
 * selected at most once and earlier phases win. The chosen items are then reordered, with short
 * easy warm-ups first and hard and easy items alternated, may gain shorter repeat slots, and are
 * trimmed back to the budget.
 */
package com.allevio.algorithm;

import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.Settings;
import com.allevio.service.DataService;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PracticePlanGenerator - builds the daily practice plan
 *
 * FLOW:
 * Phase 1: Concert selection (within the concert share of available time, respects concertPriorityBoost)
 * Phase 2: Strict priority (Overdue -> Due Today -> Cat 4)
 * Phase 3: Optional maintenance (top-up, stale verification) and filling remaining time
 * Phase 4: Neuroscience sequencing (ordering, revisits, trimming to budget)
 *
 * KEY PRINCIPLE: Concert urgency is DATE-based, Concert boost is PRIORITY-based
 */
public class PracticePlanGenerator {
    /**
     * Supplies each candidate's suggested minutes and priority score, and decides which movements
     * count as stale.
     */
    private final SpacedRepetitionEngine srsEngine;
    /**
     * Source of movements and concerts; also queried per program item when matching a concert
     * program against a candidate's parent.
     */
    private final DataService dataService;
    /**
     * Read for the non-concert share, the concert boost, the top-up switch and window, the
     * stale-check switch and the per-session stale limit.
     */
    private final Settings settings;

    private static final Logger logger = LoggerFactory.getLogger(PracticePlanGenerator.class);

    public PracticePlanGenerator(SpacedRepetitionEngine srsEngine, DataService dataService, Settings settings) {
        this.srsEngine = srsEngine;
        this.dataService = dataService;
        this.settings = settings;
    }

    /**
     * Generate practice plan from all movements
     */
    public PracticePlanResult generatePracticePlan(int availableMinutes) {
        // Candidates come from every movement the data service holds; CANDIDATE-stage movements
        // and those ready for concert are dropped before planning.
        List<PracticeCandidate> candidates = createPracticeCandidates();
        return generatePlanFromCandidates(candidates, availableMinutes);
    }

    /**
     * Generate practice plan from the given movements
     */
    public PracticePlanResult generatePracticePlan(List<Movement> movements, int availableMinutes) {
        // Same pipeline as the other overload, limited to the given movements; concerts are still
        // loaded from the data service, and a program item naming an unlisted movement can still
        // match a listed candidate through the parent lookup.
        List<PracticeCandidate> candidates = createPracticeCandidatesFromMovements(movements);
        return generatePlanFromCandidates(candidates, availableMinutes);
    }

    // ===== MAIN ORCHESTRATION =====

    /**
     * Selects items phase by phase, then orders them
     */
    private PracticePlanResult generatePlanFromCandidates(List<PracticeCandidate> candidates, int availableMinutes) {
        // Only concerts dated today or later count, already sorted by date.
        List<Concert> upcomingConcerts = getUpcomingConcerts();

        List<PracticeCandidate> selectedItems = new ArrayList<>();
        // Shared by every phase below: an ID in this set blocks its movement from being chosen
        // again, which is why concert copies register their movement ID too.
        Set<String> chosenMovementIds = new HashSet<>();
        // Running sum of selected durations; each phase takes it in and returns it, and no phase
        // adds an item that would push it past availableMinutes.
        int totalMinutes = 0;

        List<PracticeCandidate> allConcertItems = collectConcertItems(upcomingConcerts, candidates);
        // Integer math truncates: 60 minutes with nonConcertMinPercent 25 gives 60 * 75 / 100 =
        // 45, so concert copies can use at most 45 of the 60 minutes.
        int maxConcertMinutes = availableMinutes * (100 - settings.nonConcertMinPercent) / 100;

        logger.debug("=== PHASE 1: CONCERT SELECTION ===");
        logger.debug("Available: {}min, Concert budget: {}min",
                availableMinutes, maxConcertMinutes);

        // Greedy pass in boosted priority order: an item that does not fit is skipped rather than
        // ending the loop, so a shorter one later can still use the leftover. Copies of one
        // movement share a duration, so only the first copy that fits can be taken.
        for (PracticeCandidate candidate : allConcertItems) {
            if (!chosenMovementIds.contains(candidate.getPracticeId()) &&
                totalMinutes + candidate.duration <= availableMinutes &&
                totalMinutes + candidate.duration <= maxConcertMinutes) {
                selectedItems.add(candidate);
                chosenMovementIds.add(candidate.getPracticeId());
                totalMinutes += candidate.duration;

                logger.debug("\u2705 {} ({}min)",
                        candidate.movement.getTitle(), candidate.duration);
            }
        }

        // Phases run in a fixed order and each sees only what is still unchosen, so an overdue
        // movement already taken as a concert copy is not added twice, and overdue work outranks
        // due-today work when time is short.
        totalMinutes = addPhase(candidates, selectedItems, chosenMovementIds, totalMinutes, availableMinutes,
                c -> c.isOverdue, "OVERDUE", "\u26a0\ufe0f");

        totalMinutes = addPhase(candidates, selectedItems, chosenMovementIds, totalMinutes, availableMinutes,
                c -> c.isDueToday, "DUE TODAY", "\ud83d\udcc5");

        // Excluding the two due flags means this phase adds only concert-preparation movements the
        // phases above did not cover; LEARNING items in that category qualify because their due
        // flags are always false.
        totalMinutes = addPhase(candidates, selectedItems, chosenMovementIds, totalMinutes, availableMinutes,
                c -> c.isCat4 && !c.isOverdue && !c.isDueToday, "CONCERT PREP", "\ud83c\udfbc");

        if (settings.topUpEnabled) {
            // Items appended by the top-up phase form the tail from this index, which lets them be
            // marked afterwards without changing addPhase.
            int topUpStart = selectedItems.size();
            totalMinutes = addPhase(candidates, selectedItems, chosenMovementIds, totalMinutes, availableMinutes,
                    this::isWithinTopUpWindow, "TOP-UP", "\ud83d\udd04");
            // Marks the candidate objects themselves, so the flag carries into the returned plan
            // and its status label.
            selectedItems.subList(topUpStart, selectedItems.size()).forEach(c -> c.isTopUp = true);
        }

        if (settings.verifyStaleRepertoire) {
            // Runs before the fill phase so stale movements get their capped slot ahead of
            // ordinary leftovers.
            totalMinutes = addStaleVerification(candidates, selectedItems, chosenMovementIds, totalMinutes, availableMinutes);
        }

        // Fill remaining time
        totalMinutes = fillRemainingTime(candidates, selectedItems, chosenMovementIds, totalMinutes, availableMinutes);

        logger.debug("=== PLAN COMPLETE ===");
        logger.debug("Total: {} items, {}/{} minutes",
                selectedItems.size(), totalMinutes, availableMinutes);
        logger.debug("Efficiency: {}%", Math.round(100.0 * totalMinutes / availableMinutes));

        // Ordering works only on the selected list and never reaches back into unselected
        // candidates.
        List<PracticeCandidate> orderedPlan = applyNeuroscienceSequencing(selectedItems, availableMinutes);

        // Sequencing can add revisits and drop items that no longer fit, so the result's total is
        // summed from the ordered plan rather than taken from totalMinutes.
        return new PracticePlanResult(orderedPlan, orderedPlan.stream().mapToInt(c -> c.duration).sum(), availableMinutes);
    }

    // ===== CANDIDATE CREATION =====

    private List<PracticeCandidate> createPracticeCandidates() {
        List<Movement> allMovements = dataService.getAllMovements();
        logger.debug("\ud83c\udfb5 Found {} movements", allMovements.size());
        return createPracticeCandidatesFromMovements(allMovements);
    }

    private List<PracticeCandidate> createPracticeCandidatesFromMovements(List<Movement> movements) {
        // Taken once so every movement in a batch is judged against the same day.
        LocalDate today = LocalDate.now();
        List<PracticeCandidate> candidates = new ArrayList<>();

        for (Movement movement : movements) {
            // A null result leaves the movement out of planning altogether, not merely
            // deprioritised.
            PracticeCandidate candidate = createCandidateFromMovement(movement, today);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }

        logger.debug("\ud83d\udccb Created {} candidates from {} movements", candidates.size(), movements.size());
        return candidates;
    }

    /**
     * Creates a candidate from a movement, or null if the movement is skipped
     */
    private PracticeCandidate createCandidateFromMovement(Movement movement, LocalDate today) {
        // Debug logging
        logger.debug("=== MOVEMENT DEBUG ===");
        logger.debug("Movement: {} - {}", movement.getTitle(), movement.getMovementName());
        logger.debug("NextReview: {}", movement.getNextReview());
        logger.debug("LastPracticed: {}", movement.getLastPracticed());
        logger.debug("Stage: {}", movement.getStage());
        logger.debug("Today: {}", today);

        // This due check only feeds the log; the flags actually used are set below, and only for
        // MASTERED movements.
        if (movement.getNextReview() != null) {
            long daysUntilReview = ChronoUnit.DAYS.between(today, movement.getNextReview());
            logger.debug("Days until review: {}", daysUntilReview);
            logger.debug("Will be included (overdue/due): {}", daysUntilReview <= 0);
        } else {
            logger.debug("NextReview is NULL - will be included");
        }
        logger.debug("====================");

        logger.debug("\ud83d\udd0d {} | stage={}", movement.getTitle(), movement.getStage());

        // CANDIDATE movements never reach any phase, including the fill phase.
        if (movement.getStage() == Piece.Stage.CANDIDATE) {
            logger.debug("\u23ed\ufe0f Skipping: CANDIDATE stage");
            return null;
        }

        // Movements ready for concert are left out entirely, so they also cannot match any concert
        // program in phase 1.
        if (movement.isReadyForConcert()) {
            logger.debug("\u23ed\ufe0f Skipping: ready for concert");
            return null;
        }

        PracticeCandidate candidate = new PracticeCandidate();
        candidate.movement = movement;
        // Both values come from the engine once here. Stale verification may later shorten
        // duration in place, and concert copies add their boost only to their own priority.
        candidate.duration = srsEngine.suggestPracticeMinutes(movement);
        candidate.priority = srsEngine.calculatePriorityScore(movement);

        // LEARNING items are never overdue or due today, so they can enter only through concert
        // programs, the concert-preparation phase, top-up, stale checks or the fill phase.
        if (movement.getStage() == Piece.Stage.LEARNING) {
            // In-progress: steady rotation through learning-tagged pieces
            candidate.isOverdue = false;
            candidate.isDueToday = false;
            candidate.isCat4 = (movement.getCategory() == Piece.Category.CONCERT_PREPARATION);
            logger.debug("\ud83d\udcda Learning pool: {}", movement.getTitle());

        } else if (movement.getStage() == Piece.Stage.MASTERED) {
            // SRS: use nextReview (null treated as today so new/imported movements get picked up)
            long daysUntilReview = (movement.getNextReview() == null)
                    ? 0
                    : ChronoUnit.DAYS.between(today, movement.getNextReview());

            // Negative days means the review date has passed: a review due yesterday gives -1 and
            // is overdue, today gives 0 and is due today, and any later date sets neither flag.
            candidate.isOverdue   = (daysUntilReview < 0);
            candidate.isDueToday  = (daysUntilReview == 0);
            candidate.isCat4      = (movement.getCategory() == Piece.Category.CONCERT_PREPARATION);

            logger.debug("\u2705 Mastered: overdue={}, dueToday={}",
                    candidate.isOverdue, candidate.isDueToday);
        }

        // For any stage other than LEARNING and MASTERED, the three flags keep their false
        // defaults.
        return candidate;
    }

    // ===== PHASE IMPLEMENTATIONS =====

    /**
     * PHASE 1: Collects concert program items with a date-based priority boost
     */
    private List<PracticeCandidate> collectConcertItems(List<Concert> concerts, List<PracticeCandidate> candidates) {
        List<PracticeCandidate> allConcertItems = new ArrayList<>();

        for (Concert concert : concerts) {
            // Concert urgency is DATE-based: closest concert gets the lowest value and the largest boost
            int urgency = calculateConcertUrgency(concert, concerts);
            logger.debug("\ud83c\udfad {} (urgency={})", concert.getTitle(), urgency);

            // Each concert scans every candidate, so one movement can yield one copy per concert
            // it appears in.
            for (PracticeCandidate c : candidates) {
                if (isMovementInConcert(concert, c)) {
                    // Works on a copy so the concert flag and added priority stay off the shared
                    // candidate that later phases sort and select.
                    PracticeCandidate concertCopy = createConcertCopy(c);
                    concertCopy.isConcert = true;
                    concertCopy.concertTitle = concert.getTitle();

                    // Apply boost as additional priority
                    // Lower urgency value = more boost. urgency=1 -> full boost, urgency=100 -> minimal boost
                    double urgencyMultiplier = settings.concertPriorityBoost / 1000.0;
                    // With concertPriorityBoost 500 the multiplier is 0.5: urgency 1 adds 100 * 10
                    // * 0.5 = 500 to priority, urgency 50 adds 255, and urgency 100 adds 5.
                    double urgencyBoost = (101 - urgency) * 10 * urgencyMultiplier;
                    concertCopy.priority += urgencyBoost;

                    allConcertItems.add(concertCopy);
                }
            }
        }

        // Sort by priority (boost-enhanced)
        allConcertItems.sort((a, b) -> Double.compare(b.priority, a.priority));
        // The list is ordered by boosted priority across all concerts, so a far concert's item
        // with a high base priority can still come before a near concert's item.
        return allConcertItems;
    }

    /**
     * Concert urgency calculation
     * Urgency is DATE-based: ranks concerts by date from 1 (closest) to 100 (furthest)
     */
    private int calculateConcertUrgency(Concert concert, List<Concert> allConcerts) {
        // A single concert always gets urgency 1, the full boost.
        if (allConcerts.size() <= 1) return 1;

        // Sort concerts by date
        List<Concert> sorted = allConcerts.stream()
                .sorted(Comparator.comparing(Concert::getDate))
                .collect(Collectors.toList());

        // indexOf finds the concert because the sorted list holds the same objects as allConcerts.
        int position = sorted.indexOf(concert);
        // Positions are spread over 1 to 100 with integer division: with 3 concerts, positions 0,
        // 1 and 2 give 1, 1 + 99 / 2 = 50 and 1 + 198 / 2 = 100.
        int totalConcerts = sorted.size();

        // Position 0 (closest) = urgency 1, last position (furthest) = urgency 100
        return totalConcerts == 1 ? 1 : 1 + (position * 99 / (totalConcerts - 1));
    }

    private boolean isMovementInConcert(Concert concert, PracticeCandidate candidate) {
        // A concert without a program matches nothing.
        if (concert.getProgram() == null) return false;

        String candidateId = candidate.getPracticeId();         // Movement's ID
        // Parent ID enables the family match below; when it is null, only a direct ID match can
        // succeed.
        String candidateParentId = candidate.movement.getParentId();

        return concert.getProgram().stream().anyMatch(item -> {
            // Direct match: program item's refId matches this movement's ID
            if ("movement".equals(item.getType()) && candidateId.equals(item.getRefId())) {
                return true;
            }
            // Family match: program references a different movement, but that movement
            // belongs to the same parent as this candidate (e.g. program references mvt2,
            // candidate is mvt1 - both are children of the same parent)
            if ("movement".equals(item.getType()) && candidateParentId != null) {
                // Looks up the referenced movement for each movement item that did not match
                // directly; an ID the data service cannot resolve yields null and no match.
                Movement stored = dataService.getMovement(item.getRefId());
                return stored != null && candidateParentId.equals(stored.getParentId());
            }
            // Program items of any type other than movement never match.
            return false;
        });
    }

    /**
     * Shares the same Movement object and copies the scheduling fields; the caller sets isConcert
     * and concertTitle, while isStaleVerification and isRevisit stay false.
     */
    private PracticeCandidate createConcertCopy(PracticeCandidate original) {
        PracticeCandidate copy = new PracticeCandidate();
        copy.movement = original.movement;
        copy.duration = original.duration;
        copy.priority = original.priority;
        copy.isOverdue = original.isOverdue;
        copy.isDueToday = original.isDueToday;
        copy.isCat4 = original.isCat4;
        copy.isTopUp = original.isTopUp;
        return copy;
    }

    /**
     * Generic greedy phase: filters unchosen candidates, sorts them by priority descending and
     * adds each one that still fits, skipping misfits rather than stopping. It appends to selected
     * and chosen in place and returns the new total.
     */
    private int addPhase(List<PracticeCandidate> candidates, List<PracticeCandidate> selected,
                         Set<String> chosen, int totalMinutes, int availableMinutes,
                         Predicate<PracticeCandidate> filter, String phaseName, String emoji) {
        // Skips the phase entirely once the budget is spent.
        if (totalMinutes >= availableMinutes) return totalMinutes;

        logger.debug("=== PHASE: {} ===", phaseName);
        // Each phase sorts the raw candidates, so its order follows the engine priority and never
        // the concert boost, which lives only on the copies.
        List<PracticeCandidate> items = candidates.stream()
                .filter(c -> filter.test(c) && !chosen.contains(c.getPracticeId()))
                .sorted((a, b) -> Double.compare(b.priority, a.priority))
                .collect(Collectors.toList());

        for (PracticeCandidate candidate : items) {
            // With 10 minutes left, items of 12, 8 and 2 minutes in that order take the 8 and then
            // the 2, skipping the 12.
            if (totalMinutes + candidate.duration <= availableMinutes) {
                selected.add(candidate);
                chosen.add(candidate.getPracticeId());
                totalMinutes += candidate.duration;

                logger.debug("{} {} ({}min)", emoji, candidate.movement.getTitle(), candidate.duration);
            }
        }

        return totalMinutes;
    }

    private int addStaleVerification(List<PracticeCandidate> candidates, List<PracticeCandidate> selected,
                                     Set<String> chosen, int totalMinutes, int availableMinutes) {
        if (totalMinutes >= availableMinutes) return totalMinutes;

        logger.debug("=== PHASE: STALE VERIFICATION ===");
        // The limit applies before the fit check, so at most maxStaleVerificationsPerSession items
        // are considered, even if some of them then do not fit.
        List<PracticeCandidate> staleItems = candidates.stream()
                .filter(c -> srsEngine.isStaleMovement(c.movement) &&
                        !chosen.contains(c.getPracticeId()))
                .sorted((a, b) -> Double.compare(b.priority, a.priority))
                .limit(settings.maxStaleVerificationsPerSession)
                .collect(Collectors.toList());

        for (PracticeCandidate candidate : staleItems) {
            // Caps the slot at 15 minutes on the candidate object itself, before the fit check, so
            // the shorter duration stays on it even if it is not selected here and later reaches
            // the fill phase.
            candidate.duration = Math.min(candidate.duration, 15);
            if (totalMinutes + candidate.duration <= availableMinutes) {
                // Set only on selection; it drives the Verification status label.
                candidate.isStaleVerification = true;
                selected.add(candidate);
                chosen.add(candidate.getPracticeId());
                totalMinutes += candidate.duration;

                logger.debug("\ud83d\udd0d {} ({}min)", candidate.movement.getTitle(), candidate.duration);
            }
        }

        return totalMinutes;
    }

    private int fillRemainingTime(List<PracticeCandidate> candidates, List<PracticeCandidate> selected,
                                  Set<String> chosen, int totalMinutes, int availableMinutes) {
        if (totalMinutes >= availableMinutes) return totalMinutes;

        logger.debug("=== PHASE: FILL REMAINING ===");
        logger.debug("Remaining: {} minutes", availableMinutes - totalMinutes);

        // Any unchosen candidate qualifies regardless of flags, so this is the only phase open to
        // candidates that match none of the earlier filters.
        List<PracticeCandidate> remaining = candidates.stream()
                .filter(c -> !chosen.contains(c.getPracticeId()))
                .sorted((a, b) -> Double.compare(b.priority, a.priority))
                .collect(Collectors.toList());

        for (PracticeCandidate candidate : remaining) {
            // Same skip-not-stop rule as the other phases, so small items can fill the last few
            // minutes.
            if (totalMinutes + candidate.duration <= availableMinutes) {
                selected.add(candidate);
                chosen.add(candidate.getPracticeId());
                totalMinutes += candidate.duration;

                logger.debug("\u2795 {} ({}min)", candidate.movement.getTitle(), candidate.duration);
            }
        }

        return totalMinutes;
    }

    /**
     * Top-up means due within the next topUpDays days but not yet due: with topUpDays 3, reviews
     * 1, 2 or 3 days ahead qualify, while today, past dates or a missing date do not.
     */
    private boolean isWithinTopUpWindow(PracticeCandidate candidate) {
        LocalDate nextReview = candidate.movement.getNextReview();
        if (nextReview == null) return false;

        // Reads the clock on each call, unlike candidate creation, which fixes today once per
        // batch.
        LocalDate today = LocalDate.now();
        long daysUntil = ChronoUnit.DAYS.between(today, nextReview);
        return daysUntil > 0 && daysUntil <= settings.topUpDays;
    }

    /**
     * Concerts dated today still count as upcoming; undated ones are dropped before sorting, so
     * the date comparator never sees null.
     */
    private List<Concert> getUpcomingConcerts() {
        LocalDate today = LocalDate.now();
        return dataService.getAllConcerts().stream()
                .filter(c -> c.getDate() != null && !c.getDate().isBefore(today))
                .sorted(Comparator.comparing(Concert::getDate))
                .collect(Collectors.toList());
    }

    /**
     * Apply neuroscience-based sequencing to selected items
     * Applies: warm-up selection, hard/easy interleaving, conditional revisit
     * No database mutations
     */
    private List<PracticeCandidate> applyNeuroscienceSequencing(List<PracticeCandidate> items, int availableMinutes) {
        // An empty selection is returned unchanged.
        if (items.isEmpty()) return items;

        // 1. Pick up to 2 shortest easy, non-overdue, non-concert items as warm-up, if any
        List<PracticeCandidate> warmups = items.stream()
                .filter(this::isGoodWarmup)
                .sorted(Comparator.comparingInt(c -> c.duration))
                .limit(2)
                .collect(Collectors.toList());

        // 2. Remove warm-ups from the main pool
        List<PracticeCandidate> corePool = items.stream()
                .filter(c -> !warmups.contains(c))
                .collect(Collectors.toList());

        // 3. Split into hard vs easy
        Map<Boolean, List<PracticeCandidate>> groups = corePool.stream()
                .collect(Collectors.partitioningBy(this::isHardPiece));
        // partitioningBy always supplies both keys, so hard and easy are non-null even when one of
        // them is empty.
        List<PracticeCandidate> hard = groups.get(true);
        List<PracticeCandidate> easy = groups.get(false);

        // 4. Interleave
        List<PracticeCandidate> interleaved = interleaveItems(hard, easy);

        // 5. Compose: warm-ups at front
        List<PracticeCandidate> sequenced = new ArrayList<>();
        // Warm-ups lead the plan, shortest first.
        sequenced.addAll(warmups);
        sequenced.addAll(interleaved);

        // 6. Conditional "revisit" if time remains
        sequenced = addRevisitsInLastQuarter(sequenced, availableMinutes);

        // 7. Trim back to budget (respect capacity)
        return trimToFitBudget(sequenced, availableMinutes);
    }

    /**
     * Warm-up: easy piece that is neither overdue nor a concert item
     */
    private boolean isGoodWarmup(PracticeCandidate c) {
        // Simple warm-up: builds confidence, then hits the more challenging pieces
        double hardness = calculateHardnessScore(c.movement);
        // Only the two shortest qualifying items become warm-ups; the others that qualify stay in
        // the core pool.
        return hardness < 0.35 && !c.isOverdue && !c.isConcert;
    }

    /**
     * Hard if the hardness score is at least 0.5
     */
    private boolean isHardPiece(PracticeCandidate c) {
        // Everything below 0.5 that was not picked as a warm-up, including the 0.35 to 0.5 band
        // and easy overdue or concert items, goes to the easy group.
        return calculateHardnessScore(c.movement) >= 0.5;
    }

    /**
     * Hardness score in [0, 1] from retention, flow, overdue time and concert category
     */
    private double calculateHardnessScore(Movement movement) {
        // Weights sum to 1.0 and the result is capped at 1.0. For example, retention 80, flow 60,
        // tempo flow 40, a review 3 days past and the concert-preparation category give 0.09 +
        // 0.15 + 0.064 + 0.10, about 0.40.
        double score = 0.0;

        // 1. Low memory retention = harder (45% weight)
        if (movement.getMemoryRetention() > 0) {
            // A retention of zero or below contributes nothing here, not the full 0.45.
            score += 0.45 * (100 - movement.getMemoryRetention()) / 100.0;
        }

        logger.debug("Based on Memory retention {}", score) ;

        // 2. Low flow/tempo flow = harder (30% weight)
        double avgFlow = (movement.getFlowLevel() + movement.getTempoFlow()) / 200.0;
        // Averages both flows and divides by 100: two values of 100 add nothing, and two of 0 add
        // the full 0.30.
        score += 0.30 * (1.0 - avgFlow);

        logger.debug("Based on Flow {}", score) ;

        // 3. Time pressure (15% weight)
        if (movement.getNextReview() != null) {
            // Days past the review date, floored at 0 so future reviews add no pressure; a week or
            // more overdue earns the full 0.15.
            long daysOverdue = Math.max(0, ChronoUnit.DAYS.between(movement.getNextReview(), LocalDate.now()));
            score += 0.15 * Math.min(1.0, daysOverdue / 7.0);
        }

        logger.debug("Based on Time pressure {}", score) ;

        // 4. Concert preparation (10% weight)
        if (movement.getCategory() == Piece.Category.CONCERT_PREPARATION) score += .10;

        logger.debug("Based on Concert pressure {}", score) ;

        logger.debug("Final return value {}", Math.min(1.0, score)) ;

        return Math.min(1.0, score);
    }

    /**
     * Alternates hard and easy items to avoid back-to-back similarity
     */
    private List<PracticeCandidate> interleaveItems(List<PracticeCandidate> hard, List<PracticeCandidate> easy) {
        // Hard first: hard [H1, H2, H3] and easy [E1] give H1, E1, H2, H3, so the leftovers of the
        // longer list end up adjacent at the tail.
        List<PracticeCandidate> result = new ArrayList<>();
        int hi = 0, ei = 0;

        while (hi < hard.size() || ei < easy.size()) {
            if (hi < hard.size()) result.add(hard.get(hi++));
            if (ei < easy.size()) result.add(easy.get(ei++));
        }

        return result;
    }

    /**
     * Conditional "revisit": if time remains, add 2-12 min re-visits for 1-2 borderline items
     */
    private List<PracticeCandidate> addRevisitsInLastQuarter(List<PracticeCandidate> plan, int availableMinutes) {
        if (plan.size() < 3) return plan; // Only add revisits for larger plans

        int currentTotal = plan.stream().mapToInt(c -> c.duration).sum();
        // Counts minutes already in the plan, so revisits only use time the selection phases left
        // unspent.
        int remainingBudget = availableMinutes - currentTotal;

        if (remainingBudget < 3) return plan; // Not enough time for meaningful revisits

        // Pick 1-2 borderline items from early part of the plan
        // Look in first half for pieces that might benefit from more practice
        int firstHalf = Math.max(1, plan.size() / 2);
        // Only the first half of the sequenced plan is searched, and always at least one item.
        List<PracticeCandidate> candidates = plan.subList(0, firstHalf).stream()
                .filter(c -> !c.isConcert) // Don't duplicate concert pieces
                .collect(Collectors.toList());

        if (candidates.isEmpty()) return plan;

        // Pick pieces that are moderately difficult (borderline)
        candidates.sort((a, b) -> {
            // Closest to 0.55, just above the hard threshold of 0.5, sorts first; scores of 0.5
            // and 0.6 tie at a distance of 0.05.
            double hA = Math.abs(0.55 - calculateHardnessScore(a.movement));
            double hB = Math.abs(0.55 - calculateHardnessScore(b.movement));
            return Double.compare(hA, hB);
        });

        List<PracticeCandidate> revisits = new ArrayList<>();
        for (PracticeCandidate orig : candidates) {
            if (revisits.size() >= 2) break;

            // Create a new PracticeCandidate for the revisit
            int revisitDuration = Math.max(2, Math.min(12, (int)(orig.duration * 0.50)));
            // Half the original duration, clamped to 2 through 12: 30 minutes gives 12, 10 gives 5
            // and 3 gives 2. A revisit that does not fit the remaining budget is skipped and the
            // next candidate is tried.
            if (revisitDuration > remainingBudget) continue;

            PracticeCandidate revisit = new PracticeCandidate();
            revisit.movement = orig.movement;
            revisit.duration = revisitDuration;
            revisit.priority = orig.priority;
            revisit.isRevisit = true;
            revisit.isConcert = orig.isConcert;
            revisit.isCat4 = orig.isCat4;
            revisit.isOverdue = orig.isOverdue;
            revisit.isDueToday = orig.isDueToday;

            revisits.add(revisit);
            remainingBudget -= revisitDuration;
        }

        if (revisits.isEmpty()) return plan;

        List<PracticeCandidate> result = new ArrayList<>(plan);
        // With 6 items insertStart is max(2, 4) = 4; the first revisit goes to index 4 and the
        // second to index 6, leaving one original item between them and one after.
        int insertStart = Math.max(2, (int)(plan.size() * 0.75)); // Last quarter, but not at the very end

        for (int i = 0; i < revisits.size(); i++) {
            // Math.min keeps the insertion index within bounds for short plans.
            result.add(Math.min(result.size(), insertStart + i * 2), revisits.get(i));
        }

        return result;
    }

    /**
     * Trim to fit budget, keeping items in plan order
     */
    private List<PracticeCandidate> trimToFitBudget(List<PracticeCandidate> plan, int availableMinutes) {
        // Walks the plan in order and keeps each item that fits the running total; a later item
        // that fits can still be kept after an earlier one is dropped.
        List<PracticeCandidate> result = new ArrayList<>();
        int total = 0;

        for (PracticeCandidate c : plan) {
            if (total + c.duration <= availableMinutes) {
                result.add(c);
                total += c.duration;
            } else if (c.isRevisit && total + 2 <= availableMinutes) {
                // Last-ditch: keep a 2-minute revisit if that's all that fits
                c.duration = 2;
                // A revisit that does not fit at full length is shortened in place to the 2-minute
                // minimum if that still fits.
                result.add(c);
                total += 2;
            }
            // Stops once the budget is exactly filled.
            if (total >= availableMinutes) break;
        }

        return result;
    }

    // ===== DATA CLASSES =====

    public static class PracticeCandidate {
        /**
         * Candidates, concert copies and revisits of one movement all point to the same Movement
         * object.
         */
        public Movement movement;
        /**
         * Minutes from the engine; stale verification and trimming may lower it in place.
         */
        public int duration;
        /**
         * Raw engine score, plus the date-based boost on concert copies; every phase sorts on it
         * in descending order.
         */
        public double priority;
        public boolean isOverdue = false;
        public boolean isDueToday = false;
        /**
         * Set for the concert-preparation category on LEARNING and MASTERED movements only.
         */
        public boolean isCat4 = false;
        public boolean isConcert = false;
        public boolean isTopUp = false;
        public boolean isStaleVerification = false;
        public boolean isRevisit = false;
        public String concertTitle;

        /**
         * The movement ID is the key used in the chosen set, so a concert copy and its source
         * candidate count as the same item.
         */
        public String getPracticeId() {
            return movement.getId();
        }

        public String getDisplayTitle() {
            String base = movement.getTitle();
            String movName = movement.getMovementName();
            return (movName != null && !movName.isEmpty()) ? base + " - " + movName : base;
        }

        /**
         * Flags are checked in a fixed order, so a revisit of a concert item reads Revisit and an
         * overdue concert copy reads Concert.
         */
        public String getStatusLabel() {
            if (isRevisit) return "Revisit";
            if (isConcert) return "Concert" + (concertTitle != null ? ": " + concertTitle : "");
            if (isOverdue) return "Overdue";
            if (isDueToday) return "Due Today";
            if (isTopUp) return "Top-up";
            if (isStaleVerification) return "Verification";
            return "Scheduled";  // No status flag set
        }
    }

    public static class PracticePlanResult {
        public final List<PracticeCandidate> plan;
        /**
         * Sum of the ordered plan's durations, including revisits, after trimming.
         */
        public final int totalMinutes;
        public final int availableMinutes;

        public PracticePlanResult(List<PracticeCandidate> plan, int totalMinutes, int availableMinutes) {
            this.plan = plan;
            this.totalMinutes = totalMinutes;
            this.availableMinutes = availableMinutes;
        }

        public boolean hasItems() {
            return plan != null && !plan.isEmpty();
        }

        /**
         * For a non-negative budget this is never negative, since trimming keeps the plan within
         * availableMinutes.
         */
        public int getUnusedMinutes() {
            return availableMinutes - totalMinutes;
        }

        public double getEfficiency() {
            // Returns a fraction from 0 to 1, not a percentage, and 0.0 for a zero or negative
            // budget instead of dividing.
            return availableMinutes > 0 ? (double) totalMinutes / availableMinutes : 0.0;
        }
    }
}
