package com.allevio.service;

import com.allevio.model.Movement;
import com.allevio.util.PieceGroupingUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service for calculating practice statistics from user review data.
 * Handles aggregation, grouping, and sorting based on practice review history.
 */
public class StatisticsCalculationService {

    private final UserReviewService userReviewService;

    public StatisticsCalculationService(DataService dataService) {
        // This builds its own review service over the same data service, so statistics read the
        // same stored reviews as any other user of that data service.
        this.userReviewService = new UserReviewService(dataService);
    }

    /**
     * Aggregate practice minutes for a list of movements.
     */
    public static class AggregateSummary {
        public final int todayMinutes;
        public final int last7DaysMinutes;
        public final int last30DaysMinutes;
        public final int totalMinutes;

        public AggregateSummary(int todayMinutes, int last7DaysMinutes, int last30DaysMinutes, int totalMinutes) {
            this.todayMinutes = todayMinutes;
            this.last7DaysMinutes = last7DaysMinutes;
            this.last30DaysMinutes = last30DaysMinutes;
            this.totalMinutes = totalMinutes;
        }
    }

    /**
     * Piece-level practice minutes (movements aggregated to pieces).
     */
    public static class PieceStats {
        /**
         * This is the first movement met for the piece key in input order, not necessarily the
         * parent or the first movement of the work.
         */
        public final Movement movement;
        public int totalMinutes;
        public int todayMinutes;
        public int last7DaysMinutes;
        public int last30DaysMinutes;

        public PieceStats(Movement movement) {
            this.movement = movement;
            this.totalMinutes = 0;
            this.todayMinutes = 0;
            this.last7DaysMinutes = 0;
            this.last30DaysMinutes = 0;
        }
    }

    /**
     * Movement-level practice statistics.
     */
    public static class DisplayStats {
        public final Movement movement;
        public final int totalMinutes;
        public int todayMinutes;
        public final int last7DaysMinutes;
        public final int last30DaysMinutes;
        public final int sessionsWithMinutes;

        public DisplayStats(Movement movement, int totalMinutes, int todayMinutes, int last7DaysMinutes,
                int last30DaysMinutes, int sessionsWithMinutes) {
            this.movement = movement;
            this.totalMinutes = totalMinutes;
            this.todayMinutes = todayMinutes;
            this.last7DaysMinutes = last7DaysMinutes;
            this.last30DaysMinutes = last30DaysMinutes;
            this.sessionsWithMinutes = sessionsWithMinutes;
        }
    }

    /**
     * Calculate aggregate summary from a list of movements.
     *
     * @param movements The movements to calculate stats for
     * @return AggregateSummary with aggregated practice minutes
     */
    public AggregateSummary calculateAggregateSummary(List<Movement> movements) {
        // Each window queries the review service separately per movement, so reviews for every
        // movement are loaded four times.
        int todayMinutes = movements.stream()
                .mapToInt(this::getPracticeMinutesToday)
                .sum();

        int last7DaysMinutes = movements.stream()
                .mapToInt(m -> getPracticeMinutesLastNDays(m, 7))
                .sum();

        int last30DaysMinutes = movements.stream()
                .mapToInt(m -> getPracticeMinutesLastNDays(m, 30))
                .sum();

        // All-time minutes, with no date bound.
        int totalMinutes = movements.stream()
                .mapToInt(m -> userReviewService.getTotalPracticeMinutes(m.getId()))
                .sum();

        return new AggregateSummary(todayMinutes, last7DaysMinutes, last30DaysMinutes, totalMinutes);
    }

    /**
     * Calculate statistics aggregated by piece.
     * For movements of multi-movement works, aggregates statistics from all movements of that work.
     * Returns one PieceStats object per piece:
     * - If movement has parentId: aggregate under parentId
     * - If movement has no parentId: aggregate under its own ID as single-mov piece
     *
     * @param movements The movements to aggregate by piece
     * @return Map of (parentId or self-id) to PieceStats for that piece
     */
    public Map<String, PieceStats> calculatePieceStats(List<Movement> movements) {
        Map<String, PieceStats> pieceStatsMap = new HashMap<>();

        for (Movement movement : movements) {
            // Determine the aggregation key for this movement
            String pieceId = movement.getParentId() != null ? movement.getParentId() : movement.getId();

            // A movement with neither a parent ID nor an own ID cannot be keyed and is left out of
            // every total.
            if (pieceId == null)
                continue;

            // The PieceStats is created on first sight of the key and then accumulates the minutes
            // of every movement sharing that key.
            PieceStats stats = pieceStatsMap.computeIfAbsent(pieceId, k -> new PieceStats(movement));
            stats.totalMinutes += userReviewService.getTotalPracticeMinutes(movement.getId());
            stats.todayMinutes += getPracticeMinutesToday(movement);
            stats.last7DaysMinutes += getPracticeMinutesLastNDays(movement, 7);
            stats.last30DaysMinutes += getPracticeMinutesLastNDays(movement, 30);
        }

        return pieceStatsMap;
    }

    /**
     * Get piece-level statistics sorted by total minutes practiced (descending).
     * Only includes pieces that have practice time.
     *
     * @param movements The movements to aggregate
     * @return Sorted list of PieceStats
     */
    public List<PieceStats> getSortedPieceStats(List<Movement> movements) {
        Map<String, PieceStats> statsMap = calculatePieceStats(movements);

        return statsMap.values().stream()
                .filter(stats -> stats.totalMinutes > 0 || stats.last7DaysMinutes > 0 || stats.last30DaysMinutes > 0)
                .sorted((a, b) -> Integer.compare(b.totalMinutes, a.totalMinutes)) // Total minutes (descending)
                .toList();
    }

    /**
     * Calculate movement-level statistics.
     *
     * @param movement The movement to calculate stats for
     * @return DisplayStats with practice data
     */
    public DisplayStats calculateMovementStats(Movement movement) {
        int totalMinutes = userReviewService.getTotalPracticeMinutes(movement.getId());
        int todayMinutes = getPracticeMinutesToday(movement);
        int last7DaysMinutes = getPracticeMinutesLastNDays(movement, 7);
        int last30DaysMinutes = getPracticeMinutesLastNDays(movement, 30);

        // Counts reviews with positive minutes; reviews logged with 0 minutes are not counted as
        // sessions.
        int sessionsWithMinutes = (int) userReviewService.getReviewsForMovement(movement.getId()).stream()
                .filter(r -> r.getMinutes() > 0)
                .count();

        return new DisplayStats(movement, totalMinutes, todayMinutes, last7DaysMinutes, last30DaysMinutes,
                sessionsWithMinutes);
    }

    /**
     * Get movement-level statistics sorted by total minutes practiced (descending).
     * Only includes movements that have practice time or sessions with minutes.
     *
     * @param movements The movements to include
     * @return Sorted list of DisplayStats
     */
    public List<DisplayStats> getSortedMovementStats(List<Movement> movements) {
        // Keep only children of multi-movement works
        List<Movement> childMovements = PieceGroupingUtil.getOnlyChildrenOfMultiMovWorks(movements);

        // Stats are computed for every child movement before filtering, so movements without
        // practice still cost their review lookups.
        return childMovements.stream()
                .map(this::calculateMovementStats)
                .filter(stats -> stats.totalMinutes > 0 || stats.last7DaysMinutes > 0 || stats.last30DaysMinutes > 0
                        || stats.sessionsWithMinutes > 0)
                .sorted((a, b) -> Integer.compare(b.totalMinutes, a.totalMinutes)) // Total minutes (descending)
                .toList();
    }

    // ================== PRIVATE HELPER METHODS ==================

    /**
     * Get practice minutes for today for a specific movement.
     */
    private int getPracticeMinutesToday(Movement movement) {
        // Each call reads the clock on its own in the system default zone, so windows computed
        // just before and after midnight can refer to different days.
        LocalDate today = LocalDate.now();
        return userReviewService.getPracticeMinutesForDateRange(movement.getId(), today, today);
    }

    /**
     * Get practice minutes for the last N days for a specific movement.
     */
    private int getPracticeMinutesLastNDays(Movement movement, int days) {
        LocalDate endDate = LocalDate.now();
        // The window includes today: days = 7 covers today and the six days before it, and days =
        // 1 covers only today.
        LocalDate startDate = endDate.minusDays(days - 1);
        return userReviewService.getPracticeMinutesForDateRange(movement.getId(), startDate, endDate);
    }
}
