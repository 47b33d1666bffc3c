package com.allevio.util;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.Settings;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Builds the short schedule text shown for a movement.
 */
public class MovementLabelUtil {

    /**
     * Get a human-readable label for when a movement is next due for practice.
     * 
     * For in-progress movements: Shows stage name (NEW, LEARNING, etc.)
     * For mastered movements: Shows days until next review
     * 
     * Examples:
     * - "Due today"
     * - "Due in 2 days"
     * - "Due Jan 15"
     * - "Ready for review" (overdue)
     * - "Taking a break (3 days)"
     * - "LEARNING" (for in-progress movements)
     */
    public static String getNextReviewLabel(Movement movement, Settings settings) {
        // In-progress movements show their stage
        if (movement.getStage() != Piece.Stage.MASTERED) {
            // Any stage other than MASTERED returns the enum's toString, which is the constant
            // name unless Stage overrides it.
            return movement.getStage().toString();
        }

        // No next review date set
        if (movement.getNextReview() == null) {
            return "Not scheduled";
        }

        // Uses the system default clock and zone, so labels roll over at local midnight. Pause is
        // checked only after the null check, so an unscheduled movement shows "Not scheduled" even
        // while paused.
        LocalDate today = LocalDate.now();

        // System is paused
        if (settings.schedulingPaused) {
            if (settings.pauseStartDate != null) {
                // pauseStartDate must be ISO yyyy-MM-dd; any other form throws
                // DateTimeParseException. A start date of today gives "(0 days)", and a future
                // date gives a negative count.
                LocalDate pauseStart = LocalDate.parse(settings.pauseStartDate);
                long daysPaused = ChronoUnit.DAYS.between(pauseStart, today);

                if (daysPaused == 1) {
                    return "Taking a break (1 day)";
                } else {
                    return "Taking a break (" + daysPaused + " days)";
                }
            } else {
                return "Taking a break";
            }
        }

        // Calculate days until review
        long daysDiff = ChronoUnit.DAYS.between(today, movement.getNextReview());

        // Overdue (more than a week late) - just show "ready for review"
        if (daysDiff < -7) {
            // Example: due 10 days ago (-10) gives "Ready for review", 5 days ago gives "Due for
            // review", 3 days ahead gives "Due in 3 days", and 4 days ahead shows the date.
            return "Ready for review";
        }

        // Slightly overdue
        if (daysDiff < 0) {
            return "Due for review";
        }

        // Due today
        if (daysDiff == 0) {
            return "Due today";
        }

        // Due within 3 days - show relative time
        if (daysDiff <= 3) {
            return "Due in " + daysDiff + " day" + (daysDiff == 1 ? "" : "s");
        }

        // Due in future - show date
        return "Due " + formatDateShort(movement.getNextReview());
    }

    private static String formatDateShort(LocalDate date) {
        // The month abbreviation follows the default locale. The year is omitted, so a date in
        // another year reads like this year's.
        return date.format(DateTimeFormatter.ofPattern("MMM d"));
    }
}
