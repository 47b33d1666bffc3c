/*
 * Checks that the dashboard restores today's saved practice plan when it loads. setUp stores two
 * learning movements and saves a plan under today's date with one item completed and one
 * scheduled. The test loads the dashboard and waits one FX pass. It expects the status line to
 * count both items, the card list to hold only the open item, and the progress line to read 1 of
 * 2.
 */
package com.allevio.controller;

import com.allevio.TestSupport;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.model.PlanItem;
import com.allevio.model.PracticePlan;
import com.allevio.service.DataService;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DashboardRestartTest {

    /**
     * Every item gets a fixed 10 minutes, so the two items add up to the plan's 20 total minutes.
     */
    private static PlanItem item(Movement movement, String status) {
        PlanItem item = new PlanItem();
        item.movementId = movement.getId();
        item.duration = 10;
        item.status = status;
        return item;
    }

    /** Today's plan, saved by an earlier run, with one of its two items done. */
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        DataService dataService = DataService.getInstance();
        Movement done = TestSupport.movement("Etude", Piece.Stage.LEARNING, null, 1, "Etude");
        Movement open = TestSupport.movement("Mazurka", Piece.Stage.LEARNING, null, 1, "Mazurka");
        dataService.addMovement(done);
        dataService.addMovement(open);
        PracticePlan plan = new PracticePlan();
        plan.id = "earlier-run";
        // A fixed timestamp in the SQL text form. The plan is found by the date key passed to
        // savePracticePlan, not by this value.
        plan.timestamp = "2024-01-01 08:00:00";
        plan.totalMinutes = 20;
        plan.availableMinutes = 30;
        plan.source = "manual";
        plan.items = List.of(item(done, "completed"), item(open, "scheduled"));
        // The key is today's ISO date, which ties this plan to the day the dashboard loads.
        dataService.savePracticePlan(LocalDate.now().toString(), plan);
    }

    @Test
    void todaysPlanIsShownAgainWithoutItsCompletedItems() throws Exception {
        Map<String, Object> dashboard = TestSupport.loadView("/fxml/dashboard.fxml");
        // An empty call returns only after work the dashboard queued on the FX thread during
        // loading has run.
        TestSupport.onFx(() -> null);
        assertEquals("Session loaded - 2 items", ((Label) dashboard.get("planStatusLabel")).getText());
        VBox cards = (VBox) dashboard.get("practicePlanContainer");
        // Completed items get no card, so only Mazurka's card is left.
        assertEquals(1, cards.getChildren().size());
        assertEquals("Mazurka", ((Label) cards.getChildren().get(0).lookup("#titleLabel")).getText());
        assertTrue(((Label) dashboard.get("sessionProgressLabel")).getText().startsWith("Session Progress: 1/2 items"));
    }
}
