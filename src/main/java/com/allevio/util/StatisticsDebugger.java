/*
 * Logs at debug level the today, 7-day and 30-day windows that the statistics use, and the review
 * minutes summed over each. Every window ends today and includes it, so the 7-day window starts
 * six days back and the 30-day window starts 29 days back.
 */
package com.allevio.util;

import com.allevio.service.UserReviewService;
import com.allevio.model.UserReview;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.time.LocalDate;

/**
 * Debug logging of the date ranges the statistics use and the practice minutes in each
 */
public class StatisticsDebugger {

    private static final Logger logger = LoggerFactory.getLogger(StatisticsDebugger.class);

    public static void debugDateRanges() {
        LocalDate today = LocalDate.now();
        logger.debug("Today: {}", today);
        logger.debug("Last 7 days: {} to {}", today.minusDays(6), today);
        logger.debug("Last 30 days: {} to {}", today.minusDays(29), today);
    }

    public static void debugPracticeData(UserReviewService userReviewService) {
        LocalDate today = LocalDate.now();
        // Each window is a separate service query, and a one-day window passes today as both start
        // and end.
        logger.debug("Minutes today: {}", sumMinutes(userReviewService, today, today));
        logger.debug("Minutes last 7 days: {}", sumMinutes(userReviewService, today.minusDays(6), today));
        logger.debug("Minutes last 30 days: {}", sumMinutes(userReviewService, today.minusDays(29), today));
    }

    private static int sumMinutes(UserReviewService userReviewService, LocalDate start, LocalDate end) {
        // Sums getMinutes over whatever getReviewsInDateRange returns, so whether the end date is
        // inclusive depends on that service; an empty result sums to 0.
        return userReviewService.getReviewsInDateRange(start, end).stream().mapToInt(UserReview::getMinutes).sum();
    }
}
