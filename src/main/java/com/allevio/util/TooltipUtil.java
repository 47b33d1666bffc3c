/*
 * Builds JavaFX tooltips with one shared look and timing, then attaches them to a screen's
 * widgets. Each screen-specific setup method takes that screen's widgets and skips any that are
 * null. It hands fixed help text to setTooltip for Controls, or to installTooltip for plain Nodes
 * such as dashboard cards. Those helpers reject null or blank text and delegate to the
 * three-argument createTooltip, so its delay, wrapping and width settings reach every tooltip made
 * here. The class holds no state beyond two delay constants, and no call order is required;
 * removeTooltip and uninstallTooltip undo the two attachment styles.
 */
package com.allevio.util;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Utility class for installing tooltips on UI controls.
 * Provides a centralized way to set tooltips with consistent styling and timing.
 */
public class TooltipUtil {

    /**
     * Milliseconds the pointer must rest on a widget before the tooltip appears, converted with
     * Duration.millis in createTooltip.
     */
    private static final double DEFAULT_SHOW_DELAY = 500.0;
    /**
     * Milliseconds the tooltip stays up after the pointer leaves the widget. At 5000 ms there is
     * time to read multi-line help text.
     */
    private static final double DEFAULT_HIDE_DELAY = 5000.0;

    // ========== SPECIALIZED TOOLTIP SETUP METHODS ==========

    public static void setupDashboardTooltips(
            Control practiceTimeField, Control generatePlanButton,
            Node learningPoolCard, Node overdueCard, Node upcomingCard,
            Node consolidatedCard, Node staleCard) {

        // A null argument is skipped, so a screen can pass null for a widget it does not have. The
        // two Controls use the control's own tooltip property through setTooltip.
        if (practiceTimeField != null) setTooltip(practiceTimeField,
                "Enter your available practice time in minutes (1-1000)");

        if (generatePlanButton != null) setTooltip(generatePlanButton,
                "Generate a practice plan based on spaced repetition algorithm.\n" +
                        "Choose between automatic selection or manual piece selection.");

        // The five cards are typed as Node, which has no tooltip property, so they go through
        // installTooltip and Tooltip.install instead of setTooltip.
        if (learningPoolCard != null) installTooltip(learningPoolCard,
                "Pieces in active learning phase.\nClick to see the full list.");

        if (overdueCard != null) installTooltip(overdueCard,
                "Pieces past their review date.\nThese should be practiced soon to maintain retention.");

        if (upcomingCard != null) installTooltip(upcomingCard,
                "Shows pieces due for review in the next 7 days.");

        if (consolidatedCard != null) installTooltip(consolidatedCard,
                "Well-established pieces with review dates beyond 30 days.");

        if (staleCard != null) installTooltip(staleCard,
                "Pieces that haven't been reviewed in a long time.\n" +
                        "Consider verifying your current recall level.");
    }

    /**
     * Tooltips for the add-piece form; each of the five controls is optional and handled
     * independently.
     */
    public static void setupAddPieceTooltips(
            Control titleField, Control composerField,
            Control movementCountSpinner, Control stageCombo, Control categoryCombo) {

        if (titleField != null) setTooltip(titleField,
                "The title of the piece (e.g., 'Sonata Op. 110')");

        if (composerField != null) setTooltip(composerField,
                "The composer's name (e.g., 'Beethoven')");

        if (movementCountSpinner != null) setTooltip(movementCountSpinner,
                "Number of movements in this work.\nSet to 1 for single-movement pieces.");

        // The stage names in this text are written out here, not read from the combo's items, so
        // they must be edited by hand if the choices shown to the user change.
        if (stageCombo != null) setTooltip(stageCombo,
                "Learning stage:\n" +
                        "• Candidate: Not yet started (wishlist)\n" +
                        "• Learning: Currently learning\n" +
                        "• Mastered: Fully memorized");

        if (categoryCombo != null) setTooltip(categoryCombo,
                "Category for organizing your repertoire:\n" +
                        "• Concert Preparation: High-priority concert pieces\n" +
                        "• Competition: Competition repertoire\n" +
                        "• Personal Interest: For enjoyment\n" +
                        "• Technical Study: Etudes and exercises");
    }

    /**
     * Called per movement row, so each row's name and duration fields get their own newly created
     * Tooltip instances.
     */
    public static void setupMovementRowTooltips(Control nameField, Control durationField) {
        if (nameField != null) setTooltip(nameField,
                "Movement name or tempo marking (e.g., 'Allegro con brio')");

        if (durationField != null) setTooltip(durationField,
                "Estimated duration in minutes for this movement");
    }

    /**
     * Tooltips for the review dialog's three rating spinners, the concert-ready box and the
     * stopwatch buttons. Each argument may be null.
     */
    public static void setupReviewDialogTooltips(
            Control timeSpinner, Control memorySpinner, Control flowSpinner,
            Control concertReadyBox, Control startButton,
            Control stopButton, Control resetButton) {

        if (timeSpinner != null) setTooltip(timeSpinner,
                "How many minutes did you practice this piece?\n" +
                        "Use the stopwatch for accurate timing.");

        // The percentage bands in this text are explanatory only; nothing here limits the spinner
        // to 0 to 100.
        if (memorySpinner != null) setTooltip(memorySpinner,
                "Memory retention (0-100%):\n" +
                        "How well can you play from memory?\n" +
                        "• 0-30%: Significant memory issues\n" +
                        "• 40-70%: Partial recall\n" +
                        "• 80-90%: Good recall with minor slips\n" +
                        "• 100%: Perfect recall");

        if (flowSpinner != null) setTooltip(flowSpinner,
                "Tempo & flow (0-100%):\n" +
                        "How close to performance tempo/smoothness?\n" +
                        "• 0-30%: Very slow, many stops\n" +
                        "• 40-70%: Moderate tempo, some hesitations\n" +
                        "• 80-90%: Near tempo, mostly smooth\n" +
                        "• 100%: Performance tempo, completely fluid");

        if (concertReadyBox != null) setTooltip(concertReadyBox,
                "Check if this piece is performance-ready today");

        if (startButton != null) setTooltip(startButton, "Start the practice timer");

        if (stopButton != null) setTooltip(stopButton,
                "Stop the timer and update practice time automatically");

        if (resetButton != null) setTooltip(resetButton, "Reset the timer to 00:00");
    }

    /**
     * Tooltips for the concert list screen's buttons, past-concert filter and needs-review check
     * box.
     */
    public static void setupConcertTooltips(
            Control addConcertButton, Control refreshButton,
            Control pastConcertsFilter, Control needsReviewCheckBox) {

        if (addConcertButton != null) setTooltip(addConcertButton,
                "Add a new concert to your schedule");

        if (refreshButton != null) setTooltip(refreshButton,
                "Refresh the concert lists");

        if (pastConcertsFilter != null) setTooltip(pastConcertsFilter,
                "Filter past concerts by time period:\n" +
                        "• All Past Concerts: Show everything\n" +
                        "• This Year: Current year only\n" +
                        "• Last 6 Months: Recent history\n" +
                        "• Last Year: Previous calendar year\n" +
                        "• Older: More than 1 year ago");

        if (needsReviewCheckBox != null) setTooltip(needsReviewCheckBox,
                "Show only concerts that haven't been reviewed yet.\n" +
                        "After performing, review concerts to update piece statistics.");
    }

    /**
     * Tooltips for the add-concert form, covering program editing buttons and the review fields.
     * Any subset may be null.
     */
    public static void setupAddConcertTooltips(
            Control titleField, Control datePicker, Control venueField,
            Control addPieceButton, Control moveUpButton, Control moveDownButton,
            Control removeItemButton,
            Control reviewedCheckBox, Control reviewDatePicker) {

        if (titleField != null) setTooltip(titleField,
                "Concert or recital title (e.g., 'Spring Recital 2025')");

        if (datePicker != null) setTooltip(datePicker,
                "Date of the concert.\nPieces in this concert will be marked as concert preparation.");

        if (venueField != null) setTooltip(venueField,
                "Optional: Concert venue or location");

        if (addPieceButton != null) setTooltip(addPieceButton,
                "Add pieces or movements to the concert program.\n" +
                        "Multi-movement works can be added as complete works.");

        if (moveUpButton != null) setTooltip(moveUpButton,
                "Move selected piece up in the program order");

        if (moveDownButton != null) setTooltip(moveDownButton,
                "Move selected piece down in the program order");

        if (removeItemButton != null) setTooltip(removeItemButton,
                "Remove selected piece from the program");

        if (reviewedCheckBox != null) setTooltip(reviewedCheckBox,
                "Mark this concert as reviewed.\n" +
                        "This will update statistics for all performed pieces.");

        if (reviewDatePicker != null) setTooltip(reviewDatePicker,
                "Date when you reviewed the concert performance");
    }
    /**
     * Tooltips for the settings screen's algorithm spinners, save button and data import, export
     * and reset buttons.
     */
    public static void setupSettingsTooltips(
            Control concertPrioritySpinner, Control nonConcertSpinner,
            Control saveSettingsButton, Control exportButton,
            Control importButton, Control resetAllStatsBtn) {

        // The range 100 to 2000 and default 300 appear only in the tooltip text; this method does
        // not configure the spinner's bounds or value.
        if (concertPrioritySpinner != null) setTooltip(concertPrioritySpinner,
                "Priority boost for concert preparation pieces (100-2000).\n" +
                        "Higher values = more practice time allocated to concert pieces.\n" +
                        "Default: 300");

        if (nonConcertSpinner != null) setTooltip(nonConcertSpinner,
                "Minimum percentage of time for non-concert pieces (0-50%).\n" +
                        "Ensures you don't neglect your general repertoire.\n" +
                        "Default: 20%");

        if (saveSettingsButton != null) setTooltip(saveSettingsButton,
                "Save algorithm settings.\n" +
                        "Changes take effect immediately on next plan generation.");

        if (exportButton != null) setTooltip(exportButton,
                "Export all your data to JSON files for backup or analysis");

        if (importButton != null) setTooltip(importButton,
                "Import data from JSON files");

        // Built with the ordinary createTooltip styling, not createWarningTooltip; the warning
        // comes only from the text.
        if (resetAllStatsBtn != null) setTooltip(resetAllStatsBtn,
                "⚠️ WARNING: Delete all practice statistics.\n" +
                        "This cannot be undone! Pieces and concerts are preserved.");
    }

    /**
     * Tooltips for the spaced-repetition phase spinners and the pause-scheduling box, two spinners
     * per phase for its minimum and maximum interval.
     */
    public static void setupSRSTooltips(
            Control phase1MinSpinner, Control phase1MaxSpinner,
            Control phase2MinSpinner, Control phase2MaxSpinner,
            Control phase3MinSpinner, Control phase3MaxSpinner,
            Control pauseSchedulingBox) {

        if (phase1MinSpinner != null) setTooltip(phase1MinSpinner,
                "Minimum days before first review of newly mastered pieces.\n" +
                        "Start of the spaced repetition cycle.");

        if (phase1MaxSpinner != null) setTooltip(phase1MaxSpinner,
                "Maximum days before first review of newly mastered pieces.\n" +
                        "Algorithm picks randomly within this range.");

        // The day ranges quoted in the text are descriptive; the spinners' own limits are not set
        // here.
        if (phase2MinSpinner != null) setTooltip(phase2MinSpinner,
                "Minimum days for second phase reviews (days 31-60).\n" +
                        "Pieces that passed first review enter this phase.");

        if (phase2MaxSpinner != null) setTooltip(phase2MaxSpinner,
                "Maximum days for second phase reviews (days 31-60).\n" +
                        "Longer intervals help consolidate memory.");

        if (phase3MinSpinner != null) setTooltip(phase3MinSpinner,
                "Minimum days for final phase reviews (days 61-90).\n" +
                        "Last stage before long-term retention.");

        if (phase3MaxSpinner != null) setTooltip(phase3MaxSpinner,
                "Maximum days for final phase reviews (days 61-90).\n" +
                        "After this phase, pieces move to long-term scheduling.");

        if (pauseSchedulingBox != null) setTooltip(pauseSchedulingBox,
                "Temporarily stop automatic practice scheduling.\n" +
                        "Useful during travel, breaks, or illness.");
    }

    /**
     * Tooltips for the library screen's add, sort, search and clear controls.
     */
    public static void setupLibraryTooltips(
            Control addPieceButton, Control sortComboBox,
            Control searchField, Control sortDirectionButton,
            Control clearSearchButton) {

        if (addPieceButton != null) setTooltip(addPieceButton,
                "Add a new piece or multi-movement work to your repertoire");

        if (sortComboBox != null) setTooltip(sortComboBox,
                "Sort your library by:\n" +
                        "• Title: Alphabetical by piece title\n" +
                        "• Composer: Alphabetical by composer name\n" +
                        "• Category: Group by category\n" +
                        "• Stage: Group by learning stage\n" +
                        "• Date Added: Most recently added first");

        if (searchField != null) setTooltip(searchField,
                "Search by composer name or piece title");

        if (sortDirectionButton != null) setTooltip(sortDirectionButton,
                "Toggle sort direction (ascending/descending)");

        if (clearSearchButton != null) setTooltip(clearSearchButton,
                "Clear the search and show all pieces");
    }

    /**
     * Tooltips for the statistics screen's CSV export and reset buttons.
     */
    public static void setupStatsTooltips(Control exportCsvButton, Control resetAllStatsBtn) {
        if (exportCsvButton != null) setTooltip(exportCsvButton,
                "Export practice statistics to CSV file");

        if (resetAllStatsBtn != null) setTooltip(resetAllStatsBtn,
                "⚠️ Reset all practice statistics to zero.\n" +
                        "This is permanent and cannot be undone!");
    }

    // ========== INSTALLATION METHODS ==========

    public static void setTooltip(Control control, String text) {
        // Returns early on null control, null text, or text that is only whitespace, for example "
        // ", which trims to empty. In that case any tooltip the control already has is left in
        // place, not cleared.
        if (control == null || text == null || text.trim().isEmpty()) return;
        // Replaces any tooltip previously set on the control, so calling a setup method twice
        // leaves only the second tooltip.
        control.setTooltip(createTooltip(text));
    }

    public static void installTooltip(Node node, String text) {
        // Same guard as setTooltip: blank or null text installs nothing, and the node is not
        // touched.
        if (node == null || text == null || text.trim().isEmpty()) return;
        // Tooltip.install works on any Node, which suits widgets that are not Controls.
        Tooltip.install(node, createTooltip(text));
    }

    /**
     * Overload for callers that need non-default timing. For example, 0 and 10000 would show the
     * tooltip at once and keep it 10 seconds after the pointer leaves.
     */
    public static void setTooltip(Control control, String text, double showDelayMs, double hideDelayMs) {
        if (control == null || text == null || text.trim().isEmpty()) return;
        control.setTooltip(createTooltip(text, showDelayMs, hideDelayMs));
    }

    /**
     * Node counterpart of the four-argument setTooltip, with the same guard and custom delays.
     */
    public static void installTooltip(Node node, String text, double showDelayMs, double hideDelayMs) {
        if (node == null || text == null || text.trim().isEmpty()) return;
        Tooltip.install(node, createTooltip(text, showDelayMs, hideDelayMs));
    }

    // ========== CREATION AND REMOVAL ==========

    public static Tooltip createTooltip(String text) {
        // Every one-argument path, including the setup methods and createWarningTooltip, lands
        // here with the 500 ms and 5000 ms defaults.
        return createTooltip(text, DEFAULT_SHOW_DELAY, DEFAULT_HIDE_DELAY);
    }

    public static Tooltip createTooltip(String text, double showDelayMs, double hideDelayMs) {
        // A new Tooltip is built on each call, so two widgets never share one instance even when
        // their text is identical.
        Tooltip tooltip = new Tooltip(text);
        tooltip.setShowDelay(Duration.millis(showDelayMs));
        tooltip.setHideDelay(Duration.millis(hideDelayMs));
        // Wrapping plus a 300-pixel width cap makes long lines break instead of stretching the
        // popup. Explicit newline characters in the text still force their own breaks.
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(300);
        return tooltip;
    }

    public static Tooltip createWarningTooltip(String text) {
        // Starts from the default tooltip, so it keeps the standard delays, wrapping and width,
        // and then adds colours on top.
        Tooltip tooltip = createTooltip(text);
        // An inline style overrides the stylesheet's background and text colour for this tooltip
        // only.
        tooltip.setStyle("-fx-background-color: #d32f2f; -fx-text-fill: white;");
        return tooltip;
    }

    public static void removeTooltip(Control control) {
        // Clearing the control's tooltip property detaches what setTooltip attached. A null
        // control is ignored.
        if (control != null) control.setTooltip(null);
    }

    public static void uninstallTooltip(Node node) {
        // Counterpart to installTooltip for plain nodes; a null node is ignored.
        if (node != null) Tooltip.uninstall(node, null);
    }
}
