/*
 * Builds the JavaFX statistics screen: summary cards with practice minutes for four time ranges, a
 * per-piece table and a per-movement table, all computed from the movements held by DataService
 * through StatisticsCalculationService. The string field activeTimeFilter is the shared state. Tab
 * handlers set it, and then the styling, subtitles, row filters and time columns all read it, so
 * it must be assigned before any of them run. Header actions export the same figures to a CSV file
 * or reset progress through PracticeAlgorithmFactory. Both a reset and a refresh end by rebuilding
 * the cards and tables from freshly fetched movements.
 */
package com.allevio.controller;

import com.allevio.AlleVioApp;
import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.service.DataService;
import com.allevio.service.MovementGroupingService;
import com.allevio.service.StatisticsCalculationService;
import com.allevio.service.UserReviewService;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.StatisticsDebugger;
import com.allevio.util.TooltipUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsController implements Initializable {
    
    // Tab controls
    @FXML private VBox todayTab;
    /**
     * Each VBox acts as a clickable tab. updateTabStyles gives the stat-tab-active style class to
     * the one matching activeTimeFilter.
     */
    @FXML private VBox last7DaysTab;
    @FXML private VBox last30DaysTab;
    @FXML private VBox allTimeTab;
    @FXML private VBox masteredPieces;
    
    // Summary cards
    @FXML private Label todayMinutesLabel;
    /**
     * Filled only by updateStats from the aggregate summary, so these cards show all four ranges
     * whichever tab is active.
     */
    @FXML private Label last7DaysLabel;
    @FXML private Label last30DaysLabel;
    @FXML private Label totalMinutesLabel;
    
    // Additional summary label
    @FXML private Label masteredPiecesLabel;

    
    // Header buttons
    @FXML private Button exportCsvButton;
    /**
     * Both buttons receive their tooltips in setupTooltips, after the first data load.
     */
    @FXML private Button resetAllStatsBtn;
    
    // Table containers and subtitles
    @FXML private VBox byPieceContainer;
    /**
     * The mastered view hides this container and also unmanages it, so the layout gives back its
     * space instead of leaving a blank gap.
     */
    @FXML private VBox byMovementContainer;
    @FXML private Label byPieceSubtitle;
    @FXML private Label byMovementSubtitle;
    
    // Table controls
    @FXML private TableView<PieceStatsRow> byPieceTable;
    /**
     * Bound in setupTables to PieceStatsRow getters by property name. The mastered view retitles
     * pieceTableTime and hides the category and stage columns.
     */
    @FXML private TableColumn<PieceStatsRow, String> pieceTableTitle;
    @FXML private TableColumn<PieceStatsRow, String> pieceTableComposer;
    @FXML private TableColumn<PieceStatsRow, String> pieceTableTime;
    @FXML private TableColumn<PieceStatsRow, String> pieceTableCategory;
    @FXML private TableColumn<PieceStatsRow, String> pieceTableStage;
    
    /**
     * Shows one row per movement. It is emptied when the filter is MASTERED, because the movement
     * filter has no case for that value.
     */
    @FXML private TableView<MovementStatsRow> byMovementTable;
    @FXML private TableColumn<MovementStatsRow, String> movementTableTitle;
    @FXML private TableColumn<MovementStatsRow, String> movementTableComposer;
    @FXML private TableColumn<MovementStatsRow, String> movementTableTime;
    @FXML private TableColumn<MovementStatsRow, String> movementTableCategory;
    @FXML private TableColumn<MovementStatsRow, String> movementTableStage;
    
    /**
     * Assigned in initialize from DataService.getInstance. Every rebuild, export and reset asks it
     * again for all movements rather than caching a list.
     */
    private DataService dataService;
    /**
     * Built around the same dataService instance, so its calculations see the same movements that
     * this controller fetches.
     */
    private StatisticsCalculationService statsCalculationService;
    
    // Current time range filter
    private String activeTimeFilter = "TODAY"; // Options: TODAY, LAST_7_DAYS, LAST_30_DAYS, ALL_TIME, MASTERED
    
    /**
     * Used for debug tracing in updateStats and for logging export and reset failures together
     * with the exception.
     */
    private static final Logger logger = LoggerFactory.getLogger(StatsController.class);
    
    // Row model for the piece table
    public static class PieceStatsRow {
        /**
         * The values are stored in properties, but only getX getters are exposed.
         * PropertyValueFactory falls back to these getters and wraps each value, so cells show a
         * snapshot. That is enough here, since the tables get new row objects on every update.
         */
        private final SimpleStringProperty title;
        private final SimpleStringProperty composer;
        private final SimpleStringProperty time;
        private final SimpleStringProperty category;
        private final SimpleStringProperty stage;
        
        /**
         * Every argument is already display text. time holds either a formatted duration or, in
         * the mastered view, a date or a "Not mastered" string.
         */
        public PieceStatsRow(String title, String composer, String time, String category, String stage) {
            this.title = new SimpleStringProperty(title);
            this.composer = new SimpleStringProperty(composer);
            this.time = new SimpleStringProperty(time);
            this.category = new SimpleStringProperty(category);
            this.stage = new SimpleStringProperty(stage);
        }

        
        // Getters that match PropertyValueFactory("propertyName")
        public String getTitle() { return title.get(); }
        /**
         * The getter names must match the strings passed to PropertyValueFactory in setupTables,
         * or the column stays blank.
         */
        public String getComposer() { return composer.get(); } 
        public String getTime() { return time.get(); }
        public String getCategory() { return category.get(); }
        public String getStage() { return stage.get(); }
    }
    
    // Row model for the movement table
    public static class MovementStatsRow {
        /**
         * Has the same shape as PieceStatsRow. Its title field carries "work title — movement
         * name", built in updateByMovementTable.
         */
        private final SimpleStringProperty title;
        private final SimpleStringProperty composer;
        private final SimpleStringProperty time;
        private final SimpleStringProperty category;
        private final SimpleStringProperty stage;
        
        /**
         * Takes pre-formatted strings only. No calculation happens in the row model.
         */
        public MovementStatsRow(String title, String composer, String time, String category, String stage) {
            this.title = new SimpleStringProperty(title);
            this.composer = new SimpleStringProperty(composer);
            this.time = new SimpleStringProperty(time);
            this.category = new SimpleStringProperty(category);
            this.stage = new SimpleStringProperty(stage);
        }
        
        // Getters that match PropertyValueFactory("propertyName")
        public String getTitle() { return title.get(); }
        public String getComposer() { return composer.get(); }
        public String getTime() { return time.get(); }
        public String getCategory() { return category.get(); }
        public String getStage() { return stage.get(); }
    }
    
    /**
     * The order matters. The services must exist before setActiveTab, because that method already
     * rebuilds both tables. Cell factories must be set before rows arrive. updateStats then fills
     * the summary cards, which setActiveTab never touches.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both services are assigned first because the two calls below read them at once.
        dataService = DataService.getInstance();
        statsCalculationService = new StatisticsCalculationService(dataService);
        
        // Initialize table cell factories
        setupTables();
        
        // Set default tab selection (Today)
        setActiveTab("TODAY");
        
        // Load summary cards and tables
        updateStats();
        
        // Setup tooltips
        setupTooltips();
    }
    
    /**
     * Setup tooltips for the header buttons in StatsView
     */
    private void setupTooltips() {
        // Run last, after the initial data load, and only concerns the two header buttons.
        TooltipUtil.setupStatsTooltips(exportCsvButton, resetAllStatsBtn);
    }
    
    /**
     * Maps each column to a row getter by name, such as "title" to getTitle. The null checks let a
     * layout leave out a column without failing here.
     */
    private void setupTables() {
        // Setup piece table columns
        if (pieceTableTitle != null) {
            pieceTableTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        }
        if (pieceTableComposer != null) {
            pieceTableComposer.setCellValueFactory(new PropertyValueFactory<>("composer"));
        }
        if (pieceTableTime != null) {
            pieceTableTime.setCellValueFactory(new PropertyValueFactory<>("time"));
        }
        if (pieceTableCategory != null) {
            pieceTableCategory.setCellValueFactory(new PropertyValueFactory<>("category"));
        }
        if (pieceTableStage != null) {
            pieceTableStage.setCellValueFactory(new PropertyValueFactory<>("stage"));
        }
        
        // Setup movement table columns
        if (movementTableTitle != null) {
            movementTableTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        }
        if (movementTableComposer != null) {
            movementTableComposer.setCellValueFactory(new PropertyValueFactory<>("composer"));
        }
        if (movementTableTime != null) {
            movementTableTime.setCellValueFactory(new PropertyValueFactory<>("time"));
        }
        if (movementTableCategory != null) {
            movementTableCategory.setCellValueFactory(new PropertyValueFactory<>("category"));
        }
        if (movementTableStage != null) {
            movementTableStage.setCellValueFactory(new PropertyValueFactory<>("stage"));
        }
    }
    
    /**
     * Tab click handlers
     */
    @FXML
    private void onTodayTabClicked() {
        // Every tab handler only passes its filter name on. setActiveTab does all restyling,
        // column changes and table rebuilding.
        setActiveTab("TODAY");
    }
    
    @FXML
    private void onLast7DaysTabClicked() {
        setActiveTab("LAST_7_DAYS");
    }
    
    @FXML
    private void onLast30DaysTabClicked() {
        setActiveTab("LAST_30_DAYS");
    }
    
    @FXML
    private void onAllTimeTabClicked() {
        setActiveTab("ALL_TIME");
    }
    
    @FXML
    private void onMasteredTabClicked() {
        setActiveTab("MASTERED");
    }
    
    /**
     * Sets the active tab and updates UI accordingly
     */
    private void setActiveTab(String tabName) {
        // Update the active filter
        this.activeTimeFilter = tabName;
        
        // Update tab styling
        updateTabStyles();
        
        // Update subtitles based on tab
        updateSubtitles();
        
        // Handle special hiding/showing for mastered view
        if ("MASTERED".equals(tabName)) {
            // Hide the movements breakdown for mastered view
            if (byMovementContainer != null) {
                // Unmanaging as well as hiding removes the container from layout, so the piece
                // table can take its place.
                byMovementContainer.setVisible(false);
                byMovementContainer.setManaged(false);
            }
            
            // Adjust piece table for mastered view
            updatePieceTableForMasteredView();
        } else {
            // Show the movements breakdown for other tabs
            if (byMovementContainer != null) {
                // Both flags are restored together. Restoring visibility alone would leave the
                // container excluded from layout.
                byMovementContainer.setVisible(true);
                byMovementContainer.setManaged(true);
            }
            
            // Reset piece table for regular view
            updatePieceTableForRegularView();
        }
        
        // Update tables with filtered data
        List<Movement> movements = dataService.getAllMovements();
        // Only the tables are rebuilt here, and the summary cards stay as they were. The tables
        // read activeTimeFilter, which this method assigned at its top, so this call has to stay
        // after that assignment.
        updateByPieceTable(movements);
        
        // Only update movement table for non-mastered views
        if (!"MASTERED".equals(tabName)) {
            // In the mastered view the hidden movement table keeps whatever items it held before,
            // because it is not rebuilt here.
            updateByMovementTable(movements);
        }
    }
    
    /**
     * Updates tab styling based on active selection
     */
    private void updateTabStyles() {
        // Clear active class from all tabs
        todayTab.getStyleClass().remove("stat-tab-active");
        // Clearing the class from all five tabs first leaves exactly one tab active. Removing a
        // class a tab does not have has no effect.
        last7DaysTab.getStyleClass().remove("stat-tab-active");
        last30DaysTab.getStyleClass().remove("stat-tab-active");
        allTimeTab.getStyleClass().remove("stat-tab-active");
        masteredPieces.getStyleClass().remove("stat-tab-active");
        
        // Add active class to the selected tab
        switch (activeTimeFilter) {
            // There is no default branch, so a filter name outside the five cases leaves every tab
            // unstyled.
            case "TODAY":
                todayTab.getStyleClass().add("stat-tab-active");
                break;
            case "LAST_7_DAYS":
                last7DaysTab.getStyleClass().add("stat-tab-active");
                break;
            case "LAST_30_DAYS":
                last30DaysTab.getStyleClass().add("stat-tab-active");
                break;
            case "ALL_TIME":
                allTimeTab.getStyleClass().add("stat-tab-active");
                break;
            case "MASTERED":
                masteredPieces.getStyleClass().add("stat-tab-active");
                break;
        }
    }
    
    /**
     * Updates subtitle text based on active tab
     */
    private void updateSubtitles() {
        String subtitleText;
        // The same filter names drive this switch. Any unknown value falls through to the "today"
        // wording.
        switch (activeTimeFilter) {
            case "TODAY":
                subtitleText = "Showing pieces practiced today";
                break;
            case "LAST_7_DAYS":
                subtitleText = "Showing pieces practiced in last 7 days";
                break;
            case "LAST_30_DAYS":
                subtitleText = "Showing pieces practiced in last 30 days";
                break;
            case "ALL_TIME":
                subtitleText = "Showing all pieces ever practiced";
                break;
            case "MASTERED":
                subtitleText = "Showing all mastered works";
                break;
            default:
                subtitleText = "Showing pieces practiced today";
        }
        
        byPieceSubtitle.setText(subtitleText);
        // The movement subtitle is derived by word replacement. For example, "Showing pieces
        // practiced today" becomes "Showing movements practiced today", while the mastered text
        // has no "pieces" and stays unchanged.
        byMovementSubtitle.setText(subtitleText.replace("pieces", "movements"));
    }
    
    // === HEADER ACTION HANDLERS ===
    
    @FXML
    private void onRefresh() {
        // Recomputes the cards and both tables under the current filter. Tab styles and subtitles
        // are left as they are.
        updateStats();
    }
    
    @FXML
    private void onExportCsv() {
        // Opens a save dialog and writes nothing if the user cancels it.
        exportStatsToCsv();
    }
    
    @FXML
    private void onResetAllStats() {
        // No data changes until the user picks a reset type in the dialog.
        showResetConfirmationDialog();
    }
    
    // === CORE FUNCTIONALITY METHODS ===
    
    private void updateStats() {
        // Add debug logging of statistics
        if (logger.isDebugEnabled()) {
            // This whole block runs only when debug logging is enabled, so the extra
            // UserReviewService and the debugger passes cost nothing otherwise.
            logger.debug("Updating statistics in StatsController");
            StatisticsDebugger.debugDateRanges();
            StatisticsDebugger.debugPracticeData(new UserReviewService(dataService));
        }

        // Fetched once and shared by the summary and both tables, so all three show the same
        // snapshot of movements.
        List<Movement> movements = dataService.getAllMovements();
        
        // Calculate summary statistics using the service
        StatisticsCalculationService.AggregateSummary summary = 
                statsCalculationService.calculateAggregateSummary(movements);
        
        // Update summary cards
        todayMinutesLabel.setText(formatTime(summary.todayMinutes));
        // Each card uses its own range from the summary. For example, 135 minutes over the last 7
        // days shows as "2h 15m".
        last7DaysLabel.setText(formatTime(summary.last7DaysMinutes));
        last30DaysLabel.setText(formatTime(summary.last30DaysMinutes));
        totalMinutesLabel.setText(formatTime(summary.totalMinutes));
        
        // Update additional summary labels
        masteredPiecesLabel.setText("Mastered");

        
        // Update tables with current active filter
        updateByPieceTable(movements);
        // This runs in the mastered view too. The movement filter has no MASTERED case, so the
        // hidden table is filled with an empty list.
        updateByMovementTable(movements);
    }
    
    /**
     * Takes the service's sorted list and filters it by the active tab, which keeps that order. It
     * then turns each entry into display strings. Category becomes "Cat " plus its number, for
     * example "Cat 3", and only the first letter of the stage value is upper-cased.
     */
    private void updateByPieceTable(List<Movement> movements) {
        // Get sorted piece stats from service
        List<StatisticsCalculationService.PieceStats> pieceStatsList =
                statsCalculationService.getSortedPieceStats(movements);
        
        // Filter based on active tab
        pieceStatsList = filterPieceStatsByTimeRange(pieceStatsList);
        
        ObservableList<PieceStatsRow> pieceData = FXCollections.observableArrayList();
        
        for (StatisticsCalculationService.PieceStats stats : pieceStatsList) {
            // In the mastered view this cell holds a date string instead of a duration.
            String timeValue = getTimeValueForTab(stats);
            
            pieceData.add(new PieceStatsRow(
                    stats.movement.getTitle(),
                    stats.movement.getComposer(),
                    timeValue,
                    "Cat " + stats.movement.getCategory().getNumber(),
                    capitalizeFirst(stats.movement.getStage().getValue())
            ));
        }
        
        // The previous list is replaced as a whole rather than edited in place.
        byPieceTable.setItems(pieceData);
    }
    
    /**
     * Follows the same pipeline as the piece table, but it starts from per-movement stats and uses
     * the movement time helper.
     */
    private void updateByMovementTable(List<Movement> movements) {
        // Get sorted movement stats from service
        List<StatisticsCalculationService.DisplayStats> movementStatsList =
                statsCalculationService.getSortedMovementStats(movements);
        
        // Filter based on active tab
        movementStatsList = filterMovementStatsByTimeRange(movementStatsList);
        
        ObservableList<MovementStatsRow> movementData = FXCollections.observableArrayList();
        
        for (StatisticsCalculationService.DisplayStats stats : movementStatsList) {
            // Joins the work title and movement name with an em dash, the same form the CSV
            // movement rows use.
            String displayTitle = stats.movement.getTitle() + " — " + stats.movement.getMovementName();
            String timeValue = getTimeValueForMovementTab(stats);
            
            movementData.add(new MovementStatsRow(
                    displayTitle,
                    stats.movement.getComposer(),
                    timeValue,
                    "Cat " + stats.movement.getCategory().getNumber(),
                    capitalizeFirst(stats.movement.getStage().getValue())
            ));
        }
        
        byMovementTable.setItems(movementData);
    }
    
    /**
     * Updates piece table for mastered works view
     */
    private void updatePieceTableForMasteredView() {
        // Update column headers for mastered view
        if (pieceTableTime != null) {
            // Only the header text changes. The cell values switch to dates through
            // getTimeValueForTab.
            pieceTableTime.setText("Date Mastered");
        }
        
        // Hide category and stage columns for mastered view
        if (pieceTableCategory != null) {
            pieceTableCategory.setVisible(false);
        }
        if (pieceTableStage != null) {
            pieceTableStage.setVisible(false);
        }
        
        // Without a composer column, hide the time column as well
        if (pieceTableComposer == null && pieceTableTime != null) {
            // The time column is hidden as well only when the layout has no composer column. When
            // both columns exist, the date column stays visible.
            pieceTableTime.setVisible(false);
        }
    }
    
    /**
     * Resets piece table for regular practice stats view
     */
    private void updatePieceTableForRegularView() {
        // Restore original column headers
        if (pieceTableTime != null) {
            // Undoes every mastered-view change, including the time column possibly hidden there.
            // Composer is never altered, so it needs no restore.
            pieceTableTime.setText("Time");
            pieceTableTime.setVisible(true);
        }
        if (pieceTableCategory != null) {
            pieceTableCategory.setVisible(true);
        }
        if (pieceTableStage != null) {
            pieceTableStage.setVisible(true);
        }
    }
    
    /**
     * Makes one pass and keeps the input order. A range requires more than zero minutes: a piece
     * with 0 minutes today but 45 in the last 7 days first appears on the 7-day tab. MASTERED uses
     * isWorkMastered instead, which fetches all movements again for each piece.
     */
    private List<StatisticsCalculationService.PieceStats> filterPieceStatsByTimeRange(List<StatisticsCalculationService.PieceStats> stats) {
        List<StatisticsCalculationService.PieceStats> filtered = new ArrayList<>();
        
        for (StatisticsCalculationService.PieceStats stat : stats) {
            // Starts false, so a filter name that matches no case drops every entry.
            boolean include = false;
            
            switch (activeTimeFilter) {
                case "TODAY":
                    include = stat.todayMinutes > 0;
                    break;
                case "LAST_7_DAYS":
                    include = stat.last7DaysMinutes > 0;
                    break;
                case "LAST_30_DAYS":
                    include = stat.last30DaysMinutes > 0;
                    break;
                case "ALL_TIME":
                    include = stat.totalMinutes > 0;
                    break;
                case "MASTERED":
                    // Include only mastered works
                    include = isWorkMastered(stat.movement);
                    break;
            }
            
            if (include) {
                filtered.add(stat);
            }
        }
        
        return filtered;
    }
    
    /**
     * Mirrors the piece filter for the time ranges. Because there is no MASTERED case, that filter
     * yields an empty list.
     */
    private List<StatisticsCalculationService.DisplayStats> filterMovementStatsByTimeRange(List<StatisticsCalculationService.DisplayStats> stats) {
        List<StatisticsCalculationService.DisplayStats> filtered = new ArrayList<>();
        
        for (StatisticsCalculationService.DisplayStats stat : stats) {
            boolean include = false;
            
            switch (activeTimeFilter) {
                case "TODAY":
                    include = stat.todayMinutes > 0;
                    break;
                case "LAST_7_DAYS":
                    include = stat.last7DaysMinutes > 0;
                    break;
                case "LAST_30_DAYS":
                    include = stat.last30DaysMinutes > 0;
                    break;
                case "ALL_TIME":
                    include = stat.totalMinutes > 0;
                    break;
                // Note: DisplayStats doesn't have MASTERED filter
            }
            
            if (include) {
                filtered.add(stat);
            }
        }
        
        return filtered;
    }
    
    private void exportStatsToCsv() {
        // The suggested name includes today's date in ISO yyyy-MM-dd form, and the extension
        // filter offers only *.csv.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Practice Statistics");
        fileChooser.setInitialFileName("practice-stats-" + 
                LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE) + ".csv");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );
        
        // Returns null when the dialog is cancelled, and the check below then skips writing.
        File file = fileChooser.showSaveDialog(AlleVioApp.getPrimaryStage());
        
        if (file != null) {
            // try-with-resources closes the writer on both success and IOException. The success
            // dialog appears only after all rows are written.
            try (FileWriter writer = new FileWriter(file)) {
                writeCsvData(writer);
                showInfo("Statistics exported successfully to:\n" + file.getAbsolutePath());
            } catch (IOException e) {
                logger.error("Failed to export statistics: {}", e.getMessage(), e);
                showError("Failed to export statistics: " + e.getMessage());
            }
        }
    }
    
    /**
     * Writes one header and then two sections split by an empty line. Piece rows come in the
     * iteration order of the calculatePieceStats map, and movement rows in the service's sorted
     * order. Total, 7-day and 30-day minutes are written as plain integers. Today's minutes are
     * not exported, and the stage goes out as its raw value without capitalizing.
     */
    private void writeCsvData(FileWriter writer) throws IOException {
        List<Movement> movements = dataService.getAllMovements();
        
        // Write CSV header
        writer.write("Type,Title,Composer,Total Minutes,Last 7d,Last 30d,Category,Stage\n");
        
        // Write piece data
        Map<String, StatisticsCalculationService.PieceStats> pieceStatsMap =
                statsCalculationService.calculatePieceStats(movements);
                
        for (StatisticsCalculationService.PieceStats stats : pieceStatsMap.values()) {
            // Title and composer are wrapped in quotes by this format string, with inner quotes
            // doubled by escapeCsv. That keeps commas or line breaks inside them from splitting
            // the field.
            writer.write(String.format("Piece,\"%s\",\"%s\",%d,%d,%d,Cat %d,%s\n",
                escapeCsv(stats.movement.getTitle()), 
                escapeCsv(stats.movement.getComposer()),
                stats.totalMinutes, 
                stats.last7DaysMinutes,
                stats.last30DaysMinutes,
                stats.movement.getCategory().getNumber(),
                stats.movement.getStage().getValue()
            ));
        }
        
        // Write movement data
        writer.write("\n");
        List<StatisticsCalculationService.DisplayStats> movementStatsList =
                statsCalculationService.getSortedMovementStats(movements);
        for (StatisticsCalculationService.DisplayStats stats : movementStatsList) {
            // The movement row packs title and movement name into one quoted field, so it keeps
            // the same column count as a piece row.
            writer.write(String.format("Movement,\"%s — %s\",\"%s\",%d,%d,%d,Cat %d,%s\n",
                escapeCsv(stats.movement.getTitle()), 
                escapeCsv(stats.movement.getMovementName()),
                escapeCsv(stats.movement.getComposer()),
                stats.totalMinutes, 
                stats.last7DaysMinutes,
                stats.last30DaysMinutes,
                stats.movement.getCategory().getNumber(),
                stats.movement.getStage().getValue()
            ));
        }
    }
    
    // === RESET FUNCTIONALITY ===
    
    /**
     * Shows reset confirmation dialog with options
     */
    private void showResetConfirmationDialog() {
        // Offers two reset depths. Only practiceOnly and completeReset start work, and Cancel or
        // closing the window does nothing.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        DialogStyleUtil.applyDarkTheme(alert);
        alert.setTitle("Reset All Statistics");
        alert.setHeaderText("Are you sure you want to reset ALL practice statistics?");
        alert.setContentText("This will reset practice data for all movements in your library.\n\n" +
                "Choose reset type:");
        
        // Add custom buttons
        ButtonType practiceOnly = new ButtonType("Practice Stats Only");
        ButtonType completeReset = new ButtonType("Complete Reset");
        // CANCEL_CLOSE makes this button the result when the dialog is closed through its window
        // controls.
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        // setAll replaces the default confirmation buttons, so only these three are shown.
        alert.getButtonTypes().setAll(practiceOnly, completeReset, cancel);
        alert.getDialogPane().setPrefWidth(500);
        
        // Handle response
        alert.showAndWait().ifPresent(response -> {
            // The custom ButtonTypes are compared by identity. This works because the dialog
            // returns the same instances created above.
            if (response == practiceOnly) {
                resetAllPracticeStats();
            } else if (response == completeReset) {
                confirmAndResetCompletely();
            }
        });
    }
    
    /**
     * Resets practice statistics only (keeps spaced repetition progress)
     */
    private void resetAllPracticeStats() {
        // Resets each movement by id through the factory and then rebuilds the view. An exception
        // stops the loop, so movements handled before it stay reset, and the error dialog shows
        // the message.
        try {
            PracticeAlgorithmFactory factory = PracticeAlgorithmFactory.getInstance(dataService);
            List<Movement> allMovements = dataService.getAllMovements();
            
            int movementCount = allMovements.size();
            // Above 10 movements, an info dialog appears first. It blocks, so the reset starts
            // only after the user dismisses it.
            if (movementCount > 10) {
                showInfo("Resetting practice stats for " + movementCount + " movements...");
            }
            
            for (Movement movement : allMovements) {
                factory.resetMovementPracticeStats(movement.getId());
            }
            
            // Refresh all displays
            refreshAllStats();
            
            showInfo("Practice statistics reset successfully for " + movementCount + " movements!\n\n" +
                    "Spaced repetition learning progress has been preserved.");
            
        } catch (Exception e) {
            logger.error("Failed to reset practice statistics: {}", e.getMessage(), e);
            showError("Failed to reset practice statistics: " + e.getMessage());
        }
    }
    
    /**
     * Shows confirmation dialog for complete reset
     */
    private void confirmAndResetCompletely() {
        // This second warning means a complete reset needs two confirmations. Only OK proceeds,
        // and any other result leaves everything untouched.
        Alert confirmAlert = new Alert(Alert.AlertType.WARNING);
        DialogStyleUtil.applyDarkTheme(confirmAlert);
        confirmAlert.setTitle("Confirm Complete Reset");
        confirmAlert.setHeaderText("Are you absolutely sure?");
        confirmAlert.setContentText("This will reset ALL learning progress for ALL movements.\n\n" +
                "This includes:\n" +
                "• All practice statistics\n" +
                "• All spaced repetition progress\n" +
                "• All review schedules\n" +
                "• All memory and flow ratings\n\n" +
                "This action cannot be undone!");
        
        confirmAlert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        
        confirmAlert.showAndWait().ifPresent(buttonType -> {
            if (buttonType == ButtonType.OK) {
                performCompleteReset();
            }
        });
    }
    
    /**
     * Performs complete reset of all learning progress
     */
    private void performCompleteReset() {
        // Unlike the practice-only reset, this always shows the blocking notice first, whatever
        // the count. If one movement fails, the earlier ones stay reset and the rest are skipped.
        try {
            PracticeAlgorithmFactory factory = PracticeAlgorithmFactory.getInstance(dataService);
            List<Movement> allMovements = dataService.getAllMovements();
            
            int movementCount = allMovements.size();
            showInfo("Completely resetting " + movementCount + " movements...");
            
            for (Movement movement : allMovements) {
                // Each movement is reset individually by id. Refreshing afterwards rereads the
                // movements, so the cards and tables show the post-reset values.
                factory.resetMovementCompletely(movement.getId());
            }
            
            // Refresh all displays
            refreshAllStats();
            
            showInfo("All statistics reset completely for " + movementCount + " movements!\n\n" +
                    "Your library has been reset to a fresh state.");
            
        } catch (Exception e) {
            logger.error("Failed to reset all statistics: {}", e.getMessage(), e);
            showError("Failed to reset all statistics: " + e.getMessage());
        }
    }
    
    // === HELPER METHODS FOR TAB-AWARE DISPLAYS ===
    
    /**
     * Gets the appropriate time value for piece stats based on active tab
     */
    private String getTimeValueForTab(StatisticsCalculationService.PieceStats stats) {
        // Picks the minutes field that matches the active filter, the same one the piece filter
        // tested. MASTERED returns a date text instead of a duration.
        switch (activeTimeFilter) {
            case "TODAY":
                return formatTime(stats.todayMinutes);
            case "LAST_7_DAYS":
                return formatTime(stats.last7DaysMinutes);
            case "LAST_30_DAYS":
                return formatTime(stats.last30DaysMinutes);
            case "ALL_TIME":
                return formatTime(stats.totalMinutes);
            case "MASTERED":
                return getWorkMasteredDate(stats.movement);
            default:
                return "0m";
        }
    }
    
    /**
     * Gets the appropriate time value for movement stats based on active tab
     */
    private String getTimeValueForMovementTab(StatisticsCalculationService.DisplayStats stats) {
        // The MASTERED case has no branch here and would give "0m". No row reaches it, because the
        // movement filter empties the list in that view.
        switch (activeTimeFilter) {
            case "TODAY":
                return formatTime(stats.todayMinutes);
            case "LAST_7_DAYS":
                return formatTime(stats.last7DaysMinutes);
            case "LAST_30_DAYS":
                return formatTime(stats.last30DaysMinutes);
            case "ALL_TIME":
                return formatTime(stats.totalMinutes);
            // Note: DisplayStats doesn't have MASTERED filter
            default:
                return "0m";
        }
    }
    
    /**
     * Gets the mastered date for the work a movement belongs to
     */
    private String getWorkMasteredDate(Movement representativeMovement) {
        // A movement without a parent stands alone and uses its own date. Otherwise all movements
        // sharing that parentId are gathered, and the work counts as mastered only if every one
        // has stage MASTERED. This check is separate from isWorkMastered, which derives the work
        // stage through MovementGroupingService.
        String parentId = representativeMovement.getParentId();
        
        // Standalone piece or single-movement work
        if (parentId == null) {
            LocalDate masteredDate = representativeMovement.getMasteredDate();
            // The date is formatted with a three-letter month, two-digit day and four-digit year
            // pattern. A missing date reads "Not mastered".
            return masteredDate != null ? 
                    masteredDate.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")) : 
                    "Not mastered";
        }
        
        // Multi-movement work
        List<Movement> allMovements = dataService.getAllMovements().stream()
                .filter(m -> parentId.equals(m.getParentId()))
                .collect(Collectors.toList());
        
        // Check if ALL movements are mastered
        boolean allMastered = allMovements.stream()
                .allMatch(m -> m.getStage() == Piece.Stage.MASTERED);
        
        // One sibling below MASTERED is enough to report the whole work as not mastered.
        if (!allMastered) {
            return "Not mastered";
        }
        
        // Find the LATEST mastered date (when the entire work was completed)
        LocalDate workCompletionDate = allMovements.stream()
                .map(Movement::getMasteredDate)
                .filter(Objects::nonNull)
                .max(LocalDate::compareTo)
                .orElse(null);
        
        // The latest non-null date wins. With siblings mastered on dates d1 < d2 < d3, the work
        // shows d3. If every date is null, the text is "Date unknown".
        return workCompletionDate != null ? 
                workCompletionDate.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")) : 
                "Date unknown";
    }
    
    // === UTILITY METHODS ===
    
    /**
     * Check if a work is mastered
     */
    private boolean isWorkMastered(Movement representativeMovement) {
        // Decides the MASTERED filter. A standalone movement compares its own stage. A movement
        // with a parent has the stage of the whole work derived from all its siblings, and that
        // display stage must equal "mastered", ignoring case.
        String parentId = representativeMovement.getParentId();
        
        // Standalone piece or single-movement work
        if (parentId == null) {
            return representativeMovement.getStage() == Piece.Stage.MASTERED;
        }
        
        // Multi-movement work - derive the work stage from all its movements
        List<Movement> allMovements = dataService.getAllMovements().stream()
                .filter(m -> parentId.equals(m.getParentId()))
                .collect(Collectors.toList());
        
        // The full sibling list is passed in, so a single unmastered movement can change the
        // derived work stage.
        MovementGroupingService.WorkStageInfo stageInfo = 
            MovementGroupingService.calculateWorkStage(allMovements);
        
        return "mastered".equalsIgnoreCase(stageInfo.getDisplayStage());
    }
    
    /**
     * Splits minutes into hours and remainder. 0 gives "0m", 45 gives "45m", 120 gives "2h" with
     * no zero minutes, and 135 gives 2 and 15, so "2h 15m".
     */
    private String formatTime(int minutes) {
        if (minutes == 0) return "0m";
        
        int hours = minutes / 60;
        int mins = minutes % 60;
        
        if (hours > 0) {
            return mins > 0 ? 
                String.format("%dh %dm", hours, mins) : 
                String.format("%dh", hours);
        } else {
            return String.format("%dm", mins);
        }
    }
    
    private String capitalizeFirst(String str) {
        // Null and empty strings are returned unchanged. Otherwise only the first character is
        // upper-cased and the rest is kept as is.
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    private String escapeCsv(String value) {
        // Null becomes an empty field. Each quote is doubled, so a"b becomes a""b. The surrounding
        // quotes come from the caller's format string, not from here.
        if (value == null) return "";
        return value.replace("\"", "\"\"");
    }
    
    /**
     * Refresh all statistics displays
     */
    private void refreshAllStats() {
        // Only recomputes the cards and tables. Tab styling, subtitles and column setup keep their
        // state under the current filter.
        updateStats();
    }
    
    /**
     * Show info alert
     */
    private void showInfo(String message) {
        // showAndWait blocks until the dialog is dismissed, which is why the reset methods use it
        // as a pause before their loops. A null header leaves only the message text.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogStyleUtil.applyDarkTheme(alert);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Show error alert
     */
    private void showError(String message) {
        // Works like showInfo with the error alert type. It is used for export failures and for
        // exceptions caught during a reset.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        DialogStyleUtil.applyDarkTheme(alert);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
