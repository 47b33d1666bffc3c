/*
 * Holds the in-app help wording as string constants, a one-line summary and a long detail text for
 * each of six topics: getting started, dashboard, library, concerts, statistics and settings. Each
 * summary is an ordinary string literal, while each detail is a Java text block whose shared
 * leading indentation is stripped, so the source indentation never reaches the displayed text.
 * Every field is a public static final compile-time constant, so other classes that read them get
 * the value inlined when they are compiled and must be recompiled after an edit. The class keeps
 * no state and declares no methods.
 */
package com.allevio.model;

/**
 * Only static constants are declared here; the implicit public constructor still exists, so an
 * instance can be created but holds nothing the static fields do not already give.
 */
public class HelpTexts {

    // Summaries (short descriptions)
    public static final String GETTING_STARTED_SUMMARY = "Quick 4-step setup guide";
    /**
     * Dashboard summary, paired by name prefix with DASHBOARD_DETAIL; like the other summaries it
     * is a single line with no line breaks, unlike the multi-line detail texts.
     */
    public static final String DASHBOARD_SUMMARY = "Understanding buckets and spaced repetition workflow";
    /**
     * Library summary, paired with LIBRARY_DETAIL; if the stage wording changes, it should stay in
     * step with the stage names listed there and in the getting-started detail.
     */
    public static final String LIBRARY_SUMMARY = "Adding pieces, stages, and organization";
    /**
     * Concerts summary, paired with CONCERTS_DETAIL, which is the longest detail text and covers
     * both preparation and the steps after a concert is reviewed.
     */
    public static final String CONCERTS_SUMMARY = "Performance preparation and concert review features";
    /**
     * Statistics summary, paired with STATISTICS_DETAIL, whose closing note points memory and flow
     * figures to the Library rather than the statistics view.
     */
    public static final String STATISTICS_SUMMARY = "Understanding metrics and progress tracking";
    /**
     * Settings summary; the detail it pairs with also holds the export and import warnings and the
     * troubleshooting list, not only the phase configuration named here.
     */
    public static final String SETTINGS_SUMMARY = "SRS phase configuration and troubleshooting";

    // Detailed descriptions (comprehensive help text)
    public static final String GETTING_STARTED_DETAIL = """
        Welcome to Repertoire Manager!

        Repertoire Manager helps you maintain and expand your memorised music repertoire using spaced repetition principles.

        Quick Setup (5 minutes):
        1. Add your first piece in the Library tab
        2. Mark it as 'MASTERED' when you know it well, or as learning when you want to learn it now.
        When you just want to add it as a piece to learn in the future, mark it candidate3. Check the Dashboard and generate your practice plan
        4. Complete practice sessions and review pieces with memory percentages and flow/tempo percentages
        5. Watch your repertoire grow over time!

        Core Concept - Spaced Repetition:
        When you master a piece, the app schedules it for review after a few days. If your memory retention is high (80-100%), the next review is scheduled further out. If your retention is low (0-60%), it comes back sooner. This keeps everything fresh with minimal effort.

        Stages of Learning:
        • CANDIDATE: Wishlist pieces you want to learn someday
        • LEARNING: Pieces you're currently working on memorizing
        • MASTERED: Pieces you know well (entered into spaced repetition system)
        """;

    /**
     * The closing delimiter sits directly after the last content line, so this string has no
     * trailing newline, unlike the getting-started detail whose delimiter stands on its own line
     * and leaves one. The stripped indentation is the eight spaces shared by the content lines,
     * and blank lines inside stay as empty lines. Mixing tabs and spaces in the indentation would
     * change how much is stripped.
     */
    public static final String DASHBOARD_DETAIL = """
        Your Practice Dashboard:
        The Dashboard shows your daily practice plan organised into 'buckets' - groups of pieces scheduled.

        Understanding the Buckets:
        • Learning Pool: Pieces currently in LEARNING stage, not yet in spaced repetition
        • Needs Verification: Mastered pieces that haven't been reviewed yet (need first review). after that, they will enter the spaced repetition engine
        • Due: Pieces in spaced repetition that are due for review
        • Upcoming: Pieces scheduled for future reviews within the practice window
        • Well-Consolidated: 90+ day pieces maintaining perfect retention scores

        Practice Session Workflow:
        1. Click on a bucket to see the pieces
        2. Choose 'Let App Choose' for automatic selection or 'Manual Selection'
        3. Practice each piece in the session
        4. Rate memory retention (0-100%) and tempo flow (0-100%)
        5. Mark as 'Concert Ready' if performance-ready
        6. The app schedules the next review based on your memory percentage

        Review Metrics Explained:
        • Memory Retention: How well you remembered the piece (0-100%)
        • Tempo Flow: Consistency of tempo and musical flow (0-100%)
        • Concert Ready: Boolean flag for performance readiness
        • Higher memory percentages = longer intervals until next review
        • Lower percentages = shorter intervals for more frequent practice""";

    /**
     * Stage names are written in upper case, matching the style of the Piece.Stage names that
     * Movement uses, such as CANDIDATE and MASTERED. The categories are given here as prose
     * labels, while Movement refers to Piece.Category values such as DEFAULT_CAT. Nothing in this
     * class links the two, so renaming an enum constant leaves this text unchanged.
     */
    public static final String LIBRARY_DETAIL = """
        Managing Your Music Library:
        The Library is where you add, organise, and track all your musical pieces.

        Adding New Pieces:
        • Click 'Add Piece' to create a new entry
        • Enter composer, title, and duration for each movement
        • For single movements: leave movement name empty
        • For multi-movement works: specify number of movements and name each one
        • Set initial stage (CANDIDATE, LEARNING, MASTERED)
        • For MASTERED pieces: specify when you mastered them using the timeframe dropdown
        Single vs Multi-Movement Works:
        • Single Movement: Standalone pieces
        • Multi-Movement: Sonatas, concertos, suites etc. with multiple movements
        • Each movement has its own practice history and duration
        • The app tracks progress and scheduling for each movement separately
        • Multi-movement works show as 'mastered' or 'learning' only when ALL movements are mastered or in the learning category

        Stage Management:
        • CANDIDATE: Wishlist pieces for future learning
        • LEARNING: Currently working on memorising or perfecting
        • MASTERED: Know it well, ready for spaced repetition maintenance
        Categories:
        • Default Category: Standard repertoire
        • Concert Preparation Category: Concert preparation pieces (get extra practice priority)

        Library Organization Tips:
        • Use consistent composer name formatting
        • Include duration for accurate practice time estimates
        • Use search and filter features to find pieces quickly
        • Search works on both composer names and piece titles""";

    /**
     * Inside a text block, single and double quotes need no escaping; only a run of three double
     * quotes would end the block early, so edits to the quoted button names must avoid one. The
     * priority figure and the 90% threshold are plain text here, and no value in this class is
     * tied to them, so they have to be kept in step with the scheduling logic by hand.
     */
    public static final String CONCERTS_DETAIL = """
        Concert Planning & Preparation:
        The Concerts section helps you prepare for performances and track concert history.

        Adding Concerts:
        • Click 'Add Concert' to create a new performance
        • Set the date, venue, and concert name
        • Add pieces to the program from your library
        • The app automatically sets these pieces to Concert Preparation category (CONCERT_PREPARATION)
        • Concert pieces get extra attention in practice plan generation

        Concert Preparation Features:
        • Pieces in upcoming concerts appear in practice buckets with higher priority
        • Concert preparation category receives massive priority boost (1000+ points)
        • Additional priority boost for pieces with fragile memory (below 90%) in concerts
        • Automatic scheduling ensures concert pieces get sufficient preparation time
        • Track preparation progress through memory retention percentages

        Concert Review Workflow:
        • After a concert, review the entire performance
        • Rate overall satisfaction (0-100%)
        • System creates UserReviews for all pieces in the program
        • Pieces automatically transition to MASTERED stage if they were LEARNING
        • Spaced repetition scheduling begins for newly mastered pieces
        • Multi-movement works: if one movement is in concert, ALL movements are marked as mastered

        Concert Status Tracking:
        • Upcoming: Concerts in the future (date is today or later)
        • Past: Concerts that have already occurred (whether reviewed or not)
        • Reviewed: Past concerts where satisfaction ratings have been recorded
        • Needs Review: Past concerts that haven't been reviewed yet
        • The app tracks which pieces were performed and when
        • Concert history helps plan future programs and track performance experience

        Category Management After Performance:
        • If piece is in other upcoming concerts: stays in CONCERT_PREPARATION
        • If piece has no other concerts: returns to DEFAULT category
        • This ensures pieces get concert-level priority only when needed""";

    /**
     * The period wording, such as the seven-day range including today, is prose only and nothing
     * here computes it. A backslash at the end of a source line inside a text block joins it to
     * the next line without a line break, which can split the long final note in the source while
     * keeping it on one line of text.
     */
    public static final String STATISTICS_DETAIL = """
        Understanding Your Progress:
        The Statistics section provides insights into your practice habits and time investment across your repertoire.

        Key Metrics:
        • Practice Time Analysis: Total minutes practiced today, last 7 days, last 30 days, and all-time
        • Practice Activity by Piece: Time breakdown for complete works (multi-movement pieces grouped together)
        • Practice Activity by Movement: Individual movement practice statistics
        • Interactive Time Filtering: Click stat cards to filter tables by time period (Today/7 Days/30 Days/All Time)

        Available Data Views:
        • Aggregate Summary: Overall practice totals across different time periods
        • By Piece View: Complete works with accumulated practice time from all movements
        • By Movement View: Individual movement statistics with detailed breakdowns
        • Active filtering shows only pieces/movements with practice activity in selected period

        Data Export and Analysis:
        • Export practice statistics to CSV format for external analysis
        • Data includes practice times, dates, and movement details
        • Useful for tracking long-term practice patterns and time allocation

        Understanding the Display:
        • Tables show movements/pieces with actual practice activity only
        • Multi-movement works are grouped by piece title for easier analysis
        • Time periods are calculated from today backward (e.g., 'Last 7 Days' includes today)
        • Default view shows 'Today' filter to highlight current practice activity

        Note: The Statistics section focuses on practice time analysis rather than performance metrics. For memory retention, tempo flow, and spaced repetition data, check individual pieces in the Library section.""";

    /**
     * The bullet and ≥ characters are outside ASCII, so this file must be compiled with a source
     * encoding that reads them correctly, or the displayed text will be garbled. The phase day
     * ranges and the 90% retrievability target are stated in words only; InitialState separately
     * defines 0.9 as the default target, and changing one does not change the other.
     */
    public static final String SETTINGS_DETAIL = """
        Spaced Repetition Algorithm Settings:
        The app uses a sophisticated spaced repetition system with configurable intervals.

        SRS Phase Intervals (First 90 Days):
        Newly mastered pieces go through three phases of memory consolidation:
        • Phase 1 (Days 0-30): Critical consolidation period with frequent reviews
        • Phase 2 (Days 31-60): Stabilization phase with moderate spacing
        • Phase 3 (Days 61-90): Transition to long-term maintenance intervals
        • After 90 days: Pieces enter FSRS-based (Free Spaced Repetition Scheduler) long-term scheduling

        Customizing Phase Intervals:
        • Set minimum and maximum days for each phase
        • Actual intervals are randomized within your ranges
        • Memory-based selection: ≥90% memory gets upper range + bonus, 80-89% gets full range, <80% gets minimum
        • Shorter intervals = more frequent practice, better retention
        • Longer intervals = more efficient, but requires stronger initial memorization

        Long-Term Scheduling (90+ Days):
        • Uses FSRS (Free Spaced Repetition Scheduler) algorithm
        • Adapts to your individual memory retention patterns
        • System learns difficulty and stability for specific pieces over time
        • Higher memory percentages = longer intervals, lower percentages = shorter intervals for recovery
        • Intervals calculated using stability and retrievability target (default 90%)

        Global Pause Feature:
        • Use 'Pause all scheduling' during travel, illness, or planned breaks
        • Prevents pieces from becoming overdue while you're away
        • Resume normal scheduling when you return to practice
        • Useful for planned vacations, exam periods, or injury recovery

        Data Management:
        • Export Data: Creates JSON backup with all movements, concerts, and user reviews
        • Import Data: Replaces ALL existing data with backup file contents
        • Warning: Import completely replaces current data - export first as backup
        • Application restart recommended after importing to see all changes
        • Regular backups protect against data loss

        Common Troubleshooting:
        • No pieces in dashboard: Ensure you have MASTERED pieces (not just LEARNING or CANDIDATE)
        • Pieces not appearing for review: Check if Global Pause is enabled
        • Memory retention not updating: Complete practice sessions with proper memory/flow ratings
        • Scheduling seems incorrect: Verify SRS phase settings are valid (max ≥ min for each phase)
        • Lost data: Use Import Data to restore from most recent JSON export backup""";
}
