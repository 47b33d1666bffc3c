/*
 * Exercises the dashboard and the practice algorithm on one shared set of movements, created once
 * for the class. Four cases are covered. The statistics labels count the movements. An automatic
 * plan takes the overdue piece, leaves out the candidate and is saved under today's date.
 * Generating through the dashboard's dialog shows the new session at once. Practising every item
 * of a manual plan completes it. Movements, reviews and sessions added by one test stay in the
 * store for the tests that follow.
 */
package com.allevio.controller;

import com.allevio.TestSupport;
import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.algorithm.PracticeSessionManager;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.UserReview;
import com.allevio.service.DataService;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import com.allevio.util.DataChangeNotifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

class DashboardTest {

    private static DataService dataService;
    private static PracticeAlgorithmFactory factory;
    private static PracticeSessionManager sessionManager;
    private static Movement learning;
    private static Movement dueMastered;
    private static Movement candidate;
    private static Movement reviewedLater;

    /** A learning piece, a mastered piece whose review is overdue, one reviewed in a month, and a candidate. */
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        dataService = DataService.getInstance();
        learning = TestSupport.movement("Etude", Piece.Stage.LEARNING, null, 1, "Etude");
        dueMastered = TestSupport.movement("Prelude", Piece.Stage.MASTERED, null, 1, "Prelude");
        dueMastered.setMasteredDate(LocalDate.now().minusMonths(6));
        // Mastered six months ago with its next review three days past, so it counts as due.
        dueMastered.setNextReview(LocalDate.now().minusDays(3));
        candidate = TestSupport.movement("Fugue", Piece.Stage.CANDIDATE, null, 1, "Fugue");
        reviewedLater = TestSupport.movement("Toccata", Piece.Stage.MASTERED, null, 1, "Toccata");
        // Mastered, with its next review a month away, so it is not due.
        reviewedLater.setNextReview(LocalDate.now().plusDays(30));
        for (Movement movement : List.of(learning, dueMastered, candidate, reviewedLater)) {
            dataService.addMovement(movement);
        }
        // Each mastered movement gets a review dated twenty days back, and the needs-verification
        // count below is expected to be 0 with these in place.
        for (Movement movement : List.of(dueMastered, reviewedLater)) {
            UserReview earlier = new UserReview(movement.getId(), 10, 80, 80, false);
            earlier.setDate(LocalDate.now().minusDays(20));
            dataService.saveUserReview(earlier);
        }
        factory = PracticeAlgorithmFactory.getInstance(dataService);
        sessionManager = PracticeSessionManager.getInstance(dataService);
    }

    /** Views loaded by one test must not answer another test's changes from the JavaFX thread. */
    @AfterEach
    void stopListening() {
        DataChangeNotifier.clearAllListeners();
    }

    @Test
    void statisticsCardsCountTheMovements() throws Exception {
        Map<String, Object> dashboard = TestSupport.loadView("/fxml/dashboard.fxml");
        TestSupport.onFx(() -> null); // initializeUI runs in a later pulse
        assertEquals("1", ((Label) dashboard.get("learningPoolCountLabel")).getText());
        // The learning pool holds only the Etude. Only the Prelude is due, because the Toccata's
        // review is a month away.
        assertEquals("1", ((Label) dashboard.get("dueCountLabel")).getText());
        assertEquals("0", ((Label) dashboard.get("needsVerificationCountLabel")).getText());
        // Summed from the store rather than fixed, because another test in this class records
        // reviews dated today and may run first.
        int todaysMinutes = dataService.getUserReviewsForDate(LocalDate.now()).stream().mapToInt(UserReview::getMinutes).sum();
        assertEquals("Today's Practice: " + todaysMinutes + " minutes", ((Label) dashboard.get("todaysPracticeLabel")).getText());
    }

    @Test
    void automaticPlanTakesTheDueMovementAndIsSavedAsToday() {
        // A 60-minute normal session, generated and saved without going through any view.
        PracticeSessionManager.PracticeSession session =
                factory.generatePracticeSession(60, PracticeSessionManager.SessionType.NORMAL);
        List<String> planned = session.items.stream().map(item -> item.movementId).toList();
        assertTrue(planned.contains(dueMastered.getId()));
        assertFalse(planned.contains(candidate.getId()));
        // The session's total must equal the sum of its item durations.
        assertEquals(session.items.stream().mapToInt(item -> item.duration).sum(), session.totalMinutes);
        // The session is expected under today's ISO date, with the same id and the same number of
        // items.
        assertTrue(dataService.getPracticePlansForDate(LocalDate.now().toString()).stream()
                .anyMatch(plan -> plan.id.equals(session.id) && plan.items.size() == planned.size()));
    }

    /** "Generate" → "Let the app choose" after a finished session: the session line shows the new plan at once. */
    @Test
    void generatingAPlanShowsItsSessionLine() throws Exception {
        PracticeSessionManager.PracticeSession finished = sessionManager.createManualSession(List.of(learning), 10);
        // With this session already finished, the dashboard starts from a completed session and
        // must show the new plan instead.
        factory.updatePlanItemCompletion(finished.id, learning.getId(), true);
        Map<String, Object> dashboard = TestSupport.loadView("/fxml/dashboard.fxml");
        TestSupport.onFx(() -> {
            ((TextField) dashboard.get("practiceTimeField")).setText("30");
            // Queued before Generate fires and run while the choice dialog is showing. It finds
            // the window holding #letAppChooseBtn and presses it.
            Platform.runLater(() -> ((Button) Window.getWindows().stream().map(w -> w.getScene().getRoot().lookup("#letAppChooseBtn"))
                    .filter(Objects::nonNull).findFirst().orElseThrow()).fire());
            ((Button) dashboard.get("generatePlanButton")).fire();
            return null;
        });
        Label status = (Label) dashboard.get("planStatusLabel");
        // The status text changes later than the fire returns. It is polled every 100 ms, up to
        // 100 times (about ten seconds), and each read goes through the FX thread.
        for (int i = 0; i < 100 && !"Practice plan generated successfully!".equals(TestSupport.onFx(status::getText)); i++) {
            Thread.sleep(100);
        }
        assertEquals("Practice plan generated successfully!", TestSupport.onFx(status::getText));
        // "0/" shows the newly generated session rather than the finished one.
        assertTrue(TestSupport.onFx(((Label) dashboard.get("sessionProgressLabel"))::getText).startsWith("Session Progress: 0/"));
    }

    /** Manual plan, practice of each item, and the session's end. */
    @Test
    void practisingEveryItemOfAManualPlanCompletesTheSession() {
        Movement fresh = TestSupport.movement("Waltz", Piece.Stage.LEARNING, null, 1, "Waltz");
        dataService.addMovement(fresh);
        PracticeSessionManager.PracticeSession session = sessionManager.createManualSession(List.of(fresh, learning), 45);
        // Items keep the order in which the movements were passed.
        assertEquals(List.of(fresh.getId(), learning.getId()), session.items.stream().map(item -> item.movementId).toList());

        // Scores of 100 and 100 with concert-ready set are expected to master the new movement.
        assertTrue(factory.recordPracticeReview(fresh.getId(), 20, 100, 100, true).success);
        factory.updatePlanItemCompletion(session.id, fresh.getId(), true);
        PracticeSessionManager.SessionStatus halfway = factory.getCurrentSessionStatus();
        // One of two items is done, so the status counts 1 completed and the session is not
        // complete.
        assertEquals(1, halfway.completedItems);
        assertFalse(halfway.isComplete());

        Movement mastered = dataService.getMovement(fresh.getId());
        assertEquals(Piece.Stage.MASTERED, mastered.getStage());
        assertNotNull(mastered.getNextReview());
        assertTrue(mastered.getNextReview().isAfter(LocalDate.now()));
        assertEquals(20, dataService.getUserReviewsForMovement(fresh.getId()).get(0).getMinutes());
        // Waltz, the first item of this session, is marked completed in the plan saved for today.
        assertEquals("completed", dataService.getPracticePlansForDate(LocalDate.now().toString()).stream()
                .filter(plan -> plan.id.equals(session.id)).findFirst().orElseThrow().items.get(0).status);

        // Scores of 40 and 50 without concert-ready leave the Etude in the learning stage.
        assertTrue(factory.recordPracticeReview(learning.getId(), 15, 40, 50, false).success);
        factory.updatePlanItemCompletion(session.id, learning.getId(), true);
        // The second completion finishes the two-item session.
        assertTrue(factory.getCurrentSessionStatus().isComplete());
        assertEquals(Piece.Stage.LEARNING, dataService.getMovement(learning.getId()).getStage());
    }
}
