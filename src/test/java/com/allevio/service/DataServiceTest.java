/*
 * Checks DataService against its real database. Each test adds its own movements through the
 * shared singleton, writes through one method, then reads back through another and compares
 * fields. Setup runs only once, so every test works on the same database and instance, and tests
 * keep apart by using new movements and their own dates.
 */
package com.allevio.service;

import com.allevio.TestSupport;
import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.PlanItem;
import com.allevio.model.PracticePlan;
import com.allevio.model.Settings;
import com.allevio.model.UserReview;
import com.allevio.service.database.DatabaseManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DataServiceTest {

    private static DataService dataService;

    /**
     * Runs once for the class: freshHome runs before the singleton is first fetched, and every
     * test then uses that one instance.
     */
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        dataService = DataService.getInstance();
    }

    /**
     * Builds a one-item plan whose id follows from the movement id, so movement "m1" gives plan
     * "plan-m1" and different tests' plans don't share an id. totalMinutes 15 equals the single
     * item's duration, out of 60 available.
     */
    private static PracticePlan plan(String movementId) {
        PlanItem item = new PlanItem();
        item.movementId = movementId;
        item.status = "scheduled";
        item.duration = 15;
        PracticePlan plan = new PracticePlan();
        plan.id = "plan-" + movementId;
        plan.timestamp = "2024-05-01 09:00:00";
        plan.totalMinutes = 15;
        plan.availableMinutes = 60;
        plan.items = List.of(item);
        return plan;
    }

    /** The schema, then the test migration whose statements each follow a comment (src/test/resources). */
    @Test
    void schemaIsCreatedUnderTheUsersHome() throws Exception {
        // The database file must sit under user.home in the .repertoire-manager folder, so where
        // the store is kept follows that property.
        assertTrue(new File(System.getProperty("user.home"), ".repertoire-manager/repertoire.db").exists());
        List<String> indexes = new ArrayList<>();
        try (Connection conn = DatabaseManager.getInstance().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE name LIKE 'idx_test_%' ORDER BY name")) {
            while (rs.next()) {
                indexes.add(rs.getString("name"));
            }
        }
        // The list must hold exactly these two names, with block before line alphabetically; a
        // missing or extra idx_test_ index fails.
        assertEquals(List.of("idx_test_after_block_comment", "idx_test_after_line_comment"), indexes);
    }

    @Test
    void movementIsAddedUpdatedAndDeletedEvenWithReviewsAndPlanItems() throws Exception {
        Movement movement = TestSupport.movement("Etude", Piece.Stage.LEARNING, null, 1, "Etude");
        dataService.addMovement(movement);

        movement.setStage(Piece.Stage.MASTERED);
        movement.setCategory(Piece.Category.CONCERT_PREPARATION);
        movement.setDuration(12);
        dataService.updateMovement(movement);
        // A review and a plan item now refer to the movement, so the delete below must succeed
        // while dependent rows are present.
        dataService.saveUserReview(new UserReview(movement.getId(), 20, 90, 80, false));
        dataService.savePracticePlan(LocalDate.now().toString(), plan(movement.getId()));

        // Clearing the movement cache before the read makes it return the stored values rather
        // than the object edited above.
        dataService.clearMovementCache();
        Movement stored = dataService.getMovement(movement.getId());
        assertEquals(Piece.Stage.MASTERED, stored.getStage());
        assertEquals(Piece.Category.CONCERT_PREPARATION, stored.getCategory());
        assertEquals(12, stored.getDuration());

        dataService.deleteMovement(movement.getId());
        dataService.clearMovementCache();
        // A deleted id reads back as null, not as an exception.
        assertNull(dataService.getMovement(movement.getId()));
    }

    @Test
    void reviewsAreFoundByMovementAndByDate() {
        Movement movement = TestSupport.movement("Nocturne", Piece.Stage.LEARNING, null, 1, "Nocturne");
        dataService.addMovement(movement);
        UserReview review = new UserReview(movement.getId(), 25, 70, 60, false);
        // The date is set explicitly so the lookups below can test one matching day and the day
        // after it.
        review.setDate(LocalDate.of(2024, 2, 3));
        dataService.saveUserReview(review);

        UserReview stored = dataService.getUserReviewsForMovement(movement.getId()).get(0);
        assertEquals(25, stored.getMinutes());
        assertEquals(70, stored.getMemoryRetention());
        assertEquals(60, stored.getTempoFlow());
        // A count of one holds only while no other test saves a review dated 2024-02-03.
        assertEquals(1, dataService.getUserReviewsForDate(LocalDate.of(2024, 2, 3)).size());
        assertTrue(dataService.getUserReviewsForDate(LocalDate.of(2024, 2, 4)).isEmpty());
    }

    @Test
    void planIsSavedLoadedAndItsItemStatusUpdated() {
        Movement movement = TestSupport.movement("Sonata", Piece.Stage.LEARNING, null, 1, "Sonata");
        dataService.addMovement(movement);
        String date = "2024-05-01";
        PracticePlan plan = plan(movement.getId());
        dataService.savePracticePlan(date, plan);
        // The status is found by plan id plus movement id, after the plan is saved.
        dataService.updatePracticePlanItemStatus(plan.id, movement.getId(), "completed");

        PracticePlan loaded = dataService.getPracticePlansForDate(date).get(0);
        assertEquals(plan.id, loaded.id);
        assertEquals(60, loaded.availableMinutes);
        assertEquals("completed", loaded.items.get(0).status);
        assertEquals(15, loaded.items.get(0).duration);
    }

    @Test
    void concertIsSavedWithItsProgrammeUpdatedAndDeleted() {
        Movement first = TestSupport.movement("Suite", Piece.Stage.MASTERED, "suite", 1, "I. Prelude");
        Movement second = TestSupport.movement("Suite", Piece.Stage.MASTERED, "suite", 2, "II. Gigue");
        dataService.addMovement(first);
        dataService.addMovement(second);

        Concert concert = new Concert();
        concert.setTitle("Spring recital");
        concert.setDate(LocalDate.now().plusDays(10));
        concert.setVenue("Hall");
        concert.addMovementToProgram(first.getId());
        dataService.addConcert(concert);
        assertEquals(List.of(first.getId()), programOf(concert.getId()));

        concert.setVenue("Church");
        // The update must replace the stored programme and keep the order in which movements were
        // added: first, then second.
        concert.addMovementToProgram(second.getId());
        dataService.updateConcert(concert);
        assertEquals("Church", dataService.getConcert(concert.getId()).getVenue());
        assertEquals(List.of(first.getId(), second.getId()), programOf(concert.getId()));

        dataService.deleteConcert(concert.getId());
        assertNull(dataService.getConcert(concert.getId()));
    }

    private static List<String> programOf(String concertId) {
        // Maps each programme item to its refId, which here is the movement id passed to
        // addMovementToProgram.
        return dataService.getConcert(concertId).getProgram().stream().map(Concert.ProgramItem::getRefId).toList();
    }

    @Test
    void settingsAreSavedAndLoaded() {
        // Settings are loaded before the edit so the save writes every other field back unchanged,
        // and only the two edited values are checked.
        Settings settings = dataService.loadSettings();
        settings.concertPriorityBoost = 500;
        settings.nonConcertMinPercent = 35;
        dataService.saveSettings(settings);

        Settings loaded = dataService.loadSettings();
        assertEquals(500, loaded.concertPriorityBoost);
        assertEquals(35, loaded.nonConcertMinPercent);
    }
}
