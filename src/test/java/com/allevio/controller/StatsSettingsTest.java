/*
 * Covers statistics, CSV export, practice reset, settings persistence, the licence status in
 * Settings, and backup export and import, all through the DataService singleton. Before each test
 * every concert and movement is deleted, along with each movement's reviews. Two movements are
 * then added: a single piece and one movement of a work, each with reviews at fixed day offsets.
 * Views load through TestSupport. The CSV test calls the private writeCsvData by reflection with a
 * FileWriter on a file in a temporary folder.
 */
package com.allevio.controller;

import com.allevio.TestSupport;
import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.algorithm.PracticeSessionManager;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.Settings;
import com.allevio.model.UserReview;
import com.allevio.service.DataService;
import com.allevio.service.StatisticsCalculationService;
import com.allevio.util.LicenseConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StatsSettingsTest {

    private static DataService dataService;
    /**
     * Temporary folder under user.home that holds the CSV and JSON files written by these tests.
     */
    private static File folder;
    /**
     * Both movements are replaced by new instances before each test.
     */
    private Movement piece;
    private Movement workMovement;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        dataService = DataService.getInstance();
        folder = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "files").toFile();
    }

    /** A single piece practised today and 20 days ago; a work movement practised 60 days ago. */
    @BeforeEach
    void practice() {
        dataService.getAllConcerts().forEach(c -> dataService.deleteConcert(c.getId()));
        dataService.getAllMovements().forEach(m -> {
            // Each movement's reviews are deleted before the movement itself.
            dataService.deleteUserReviewsForMovement(m.getId());
            dataService.deleteMovement(m.getId());
        });
        piece = TestSupport.movement("Nocturne", Piece.Stage.LEARNING, null, 1, "Nocturne");
        // The non-null third argument makes this a work movement, listed as a Movement row in the
        // CSV; the piece passes null.
        workMovement = TestSupport.movement("Sonata", Piece.Stage.MASTERED, "sonata", 1, "Allegro");
        dataService.addMovement(piece);
        dataService.addMovement(workMovement);
        review(piece, 0, 15);
        review(piece, 20, 30);
        review(workMovement, 60, 40);
    }

    private static void review(Movement movement, int daysAgo, int minutes) {
        // Only the minutes differ between reviews. The date is set afterwards to place the review
        // daysAgo before today.
        UserReview review = new UserReview(movement.getId(), minutes, 70, 70, false);
        review.setDate(LocalDate.now().minusDays(daysAgo));
        dataService.saveUserReview(review);
    }

    @Test
    void statisticsSumEachRangeAndTheCardsFilterTheTables() throws Exception {
        StatisticsCalculationService.AggregateSummary summary =
                new StatisticsCalculationService(dataService).calculateAggregateSummary(dataService.getAllMovements());
        // Worked: today has only the 15-minute review, so the last 7 days also give 15. The last
        // 30 days add the 20-day review, 15 + 30 = 45, and the total adds the 60-day review, 45 +
        // 40 = 85.
        assertEquals(15, summary.todayMinutes);
        assertEquals(15, summary.last7DaysMinutes);
        assertEquals(45, summary.last30DaysMinutes);
        assertEquals(85, summary.totalMinutes);

        Map<String, Object> stats = TestSupport.loadView("/fxml/stats.fxml");
        // 85 minutes shows as 1h 25m.
        assertEquals("1h 25m", ((Label) stats.get("totalMinutesLabel")).getText());
        TableView<?> byPiece = (TableView<?>) stats.get("byPieceTable");
        TableView<?> byMovement = (TableView<?>) stats.get("byMovementTable");
        // The opening range leaves out the 60-day review, so only the piece has a row and the
        // movement table is empty.
        assertEquals(1, byPiece.getItems().size());
        assertEquals(0, byMovement.getItems().size());

        TestSupport.onFx(() -> {
            ((VBox) stats.get("allTimeTab")).getOnMouseClicked().handle(null);
            return null;
        });
        assertEquals(2, byPiece.getItems().size());
        assertEquals(1, byMovement.getItems().size());
        assertTrue(((VBox) stats.get("allTimeTab")).getStyleClass().contains("stat-tab-active"));

        TestSupport.onFx(() -> {
            ((VBox) stats.get("masteredPieces")).getOnMouseClicked().handle(null);
            return null;
        });
        assertEquals(List.of("Sonata"), byPiece.getItems().stream()
                .map(row -> ((StatsController.PieceStatsRow) row).getTitle()).toList());
        assertFalse(((VBox) stats.get("byMovementContainer")).isVisible());
    }

    /** The file chooser hands its file to the CSV writer. */
    @Test
    void csvExportWritesHeaderPiecesThenMovements() throws Exception {
        // The controller is taken from the same loader after load, on the FX thread.
        StatsController controller = TestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/stats.fxml"));
            loader.load();
            return loader.getController();
        });
        File csv = new File(folder, "practice-stats.csv");
        // writeCsvData is private, so it is made accessible first. Try-with-resources closes and
        // flushes the file before it is read.
        Method writer = StatsController.class.getDeclaredMethod("writeCsvData", FileWriter.class);
        writer.setAccessible(true);
        try (FileWriter out = new FileWriter(csv)) {
            writer.invoke(controller, out);
        }
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Type,Title,Composer,Total Minutes,Last 7d,Last 30d,Category,Stage", lines.get(0));
        // Nocturne: 15 + 30 = 45 in total, 15 in the last 7 days and 45 in the last 30. Title and
        // composer are quoted.
        assertTrue(lines.contains("Piece,\"Nocturne\",\"Composer of Nocturne\",45,15,45,Cat 1,learning"));
        // Movement rows follow a blank line. The 60-day review counts only in the total, and the
        // title joins the work and movement names.
        assertEquals("Movement,\"Sonata — Allegro\",\"Composer of Sonata\",40,0,0,Cat 1,mastered", lines.get(lines.size() - 1));
        assertEquals("", lines.get(lines.size() - 2));
    }

    @Test
    void resetClearsPracticeData() {
        // Resetting the piece removes its reviews and minutes; the work movement keeps its single
        // 40-minute review.
        PracticeAlgorithmFactory.getInstance(dataService).resetMovementPracticeStats(piece.getId());
        assertEquals(0, dataService.getUserReviewCountForMovement(piece.getId()));
        assertEquals(1, dataService.getUserReviewCountForMovement(workMovement.getId()));
        assertEquals(0, dataService.getTotalPracticeMinutesForMovement(piece.getId()));
        assertEquals(40, dataService.getTotalPracticeMinutesForMovement(workMovement.getId()));
    }

    @Test
    void everySettingOnSaveSetsSurvivesALoad() {
        Settings settings = dataService.loadSettings();
        settings.phase1MinDays = 5;
        settings.phase1MaxDays = 9;
        settings.phase2MinDays = 10;
        settings.phase2MaxDays = 18;
        settings.phase3MinDays = 19;
        settings.phase3MaxDays = 40;
        settings.schedulingPaused = true;
        settings.pauseStartDate = "2024-07-01";
        settings.concertPriorityBoost = 700;
        settings.nonConcertMinPercent = 30;
        settings.devPriorityBoost = 50;
        settings.maxNewMovements = 2;
        settings.newMaterialCap = false;
        dataService.saveSettings(settings);

        Settings loaded = dataService.loadSettings();
        assertEquals(List.of(5, 9, 10, 18, 19, 40, 700, 30), List.of(loaded.phase1MinDays, loaded.phase1MaxDays,
                loaded.phase2MinDays, loaded.phase2MaxDays, loaded.phase3MinDays, loaded.phase3MaxDays,
                loaded.concertPriorityBoost, loaded.nonConcertMinPercent));
        assertTrue(loaded.schedulingPaused);
        assertEquals("2024-07-01", loaded.pauseStartDate);
        assertEquals(List.of(50, 2), List.of(loaded.devPriorityBoost, loaded.maxNewMovements));
        assertFalse(loaded.newMaterialCap);

        // The second save turns the pause off and stores a null date, checking that null replaces
        // the saved date.
        settings.schedulingPaused = false;
        settings.pauseStartDate = null;
        dataService.saveSettings(settings);
        assertFalse(dataService.loadSettings().schedulingPaused);
        assertNull(dataService.loadSettings().pauseStartDate);
    }

    /** Settings saved as the Settings view saves them schedule the next review at once. */
    @Test
    void savedPhaseSettingsScheduleTheNextReview() {
        PracticeAlgorithmFactory factory = PracticeAlgorithmFactory.getInstance(dataService);
        Settings settings = dataService.loadSettings();
        settings.phase1MinDays = 4;
        settings.phase1MaxDays = 6;
        // The factory is handed the new phase 1 range of 4 to 6 days directly.
        factory.updateSettings(settings);
        workMovement.setMasteredDate(LocalDate.now());
        dataService.updateMovement(workMovement);
        // With the movement mastered today, the recorded review and a fresh calculation both land
        // 4 days out, the phase 1 minimum.
        assertEquals(LocalDate.now().plusDays(4), factory.recordPracticeReview(workMovement.getId(), 10, 70, 70, false).nextReview);
        assertEquals(LocalDate.now().plusDays(4), factory.calculateNextReview(dataService.getMovement(workMovement.getId()), 70));
    }

    @Test
    void settingsShowTheLicenceStatus() throws Exception {
        LicenseConfig.initialize();
        // Trial mode is started after initialize; the Settings view then reports the days left.
        LicenseConfig.initializeTrialMode();
        Map<String, Object> settings = TestSupport.loadView("/fxml/settings.fxml");
        assertEquals("Trial Mode - 14 days remaining", ((Label) settings.get("licenseStatusLabel")).getText());
    }

    /** The file choosers hand their files to export and import. */
    @Test
    void exportThenImportReplacesAllDataAndOtherVersionsAreRefused() throws Exception {
        // A mastered date 3 days back goes into the backup and has to come back after import.
        workMovement.setMasteredDate(LocalDate.now().minusDays(3));
        dataService.updateMovement(workMovement);
        // A manual session for the piece; its id is looked up among today's plans after import.
        PracticeSessionManager.PracticeSession plan = PracticeSessionManager.getInstance(dataService).createManualSession(List.of(piece), 20);
        File backup = new File(folder, "repertoire-backup.json");
        assertTrue(dataService.exportData(backup));
        JsonObject json = JsonParser.parseString(Files.readString(backup.toPath())).getAsJsonObject();
        // The backup holds version 2.0, both movements, all three reviews and a concerts entry.
        assertEquals("2.0", json.get("version").getAsString());
        assertEquals(2, json.getAsJsonArray("movements").size());
        assertEquals(3, json.getAsJsonArray("userReviews").size());
        assertTrue(json.has("concerts"));

        // Added after the backup, so a refused import leaves three movements, and a successful one
        // removes it.
        Movement added = TestSupport.movement("Added later", Piece.Stage.CANDIDATE, null, 1, "Added later");
        dataService.addMovement(added);
        File oldVersion = new File(folder, "old.json");
        // The same content marked version 1.0 is refused and changes nothing.
        Files.writeString(oldVersion.toPath(), Files.readString(backup.toPath()).replace("\"2.0\"", "\"1.0\""));
        assertFalse(dataService.importData(oldVersion));
        assertEquals(3, dataService.getAllMovements().size());
        JsonArray reviews = json.getAsJsonArray("userReviews");
        // Appending the first review again makes a duplicate. That import is refused too, and
        // storage still holds three movements and the piece's two reviews.
        reviews.add(reviews.get(0));
        File duplicateReview = new File(folder, "duplicate.json");
        Files.writeString(duplicateReview.toPath(), json.toString());
        assertFalse(dataService.importData(duplicateReview));
        dataService.clearMovementCache();
        assertEquals(3, dataService.getAllMovements().size());
        assertEquals(2, dataService.getUserReviewCountForMovement(piece.getId()));

        assertTrue(dataService.importData(backup));
        // The real backup replaces everything, leaving exactly the two exported ids.
        assertEquals(List.of(piece.getId(), workMovement.getId()).stream().sorted().toList(),
                dataService.getAllMovements().stream().map(Movement::getId).sorted().toList());
        assertEquals(2, dataService.getUserReviewsForMovement(piece.getId()).size());
        // Review dates, the mastered date and today's plan items come back as they were exported.
        assertEquals(LocalDate.now().minusDays(60), dataService.getUserReviewsForMovement(workMovement.getId()).get(0).getDate());
        assertEquals(LocalDate.now().minusDays(3), dataService.getMovement(workMovement.getId()).getMasteredDate());
        assertEquals(List.of(piece.getId()), dataService.getPracticePlansForDate(LocalDate.now().toString()).stream()
                .filter(saved -> saved.id.equals(plan.id)).findFirst().orElseThrow().items.stream().map(item -> item.movementId).toList());
    }
}
