/*
 * Runs the program at a phone-sized 375 by 812 test size. It drives the program through the
 * welcome screen, the main window's five tabs and the mobile practice-plan overlay. setUp wipes
 * the home, sets the size and starts the program once, so both tests share one stage and one data
 * store. Each test starts the trial and reopens the main window itself. The overlay test generates
 * a session, completes every item on the FX thread, and checks that the overlay then shows its
 * empty state and that the back button leaves it.
 */
package com.allevio;

import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.algorithm.PracticeSessionManager;
import com.allevio.model.Piece;
import com.allevio.service.DataService;
import com.allevio.util.LicenseConfig;
import com.allevio.util.NavigationUtil;
import com.allevio.util.ResponsiveUtil;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The program on a phone-sized screen: welcome, main window, tabs and the practice overlay. */
class MobileTest {

    private static Stage stage;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        // Set before startApp so the stage is built at the test size, which the first test checks
        // through the scene width.
        ResponsiveUtil.setTestModeDimensions(375, 812);
        stage = TestSupport.startApp();
    }

    /** The window's content, with the skins of its controls made (a scroll pane's content is found through its skin). */
    private static Parent root() throws Exception {
        return TestSupport.onFx(() -> {
            stage.getScene().getRoot().applyCss();
            return stage.getScene().getRoot();
        });
    }

    @Test
    void trialOpensTheMobileMainWindowWhoseTabsLoadThroughNavigation() throws Exception {
        assertTrue(root().lookup("#startTrialButton").isVisible());
        assertEquals(375, stage.getScene().getWidth());

        TestSupport.onFx(() -> {
            LicenseConfig.initializeTrialMode();
            AlleVioApp.showMainApplication();
            return null;
        });
        Parent main = root();
        assertNotNull(main.lookup("#rootStackPane"));
        // Dashboard comes last, so the window ends on the tab it opened with. Each fire must set
        // NavigationUtil's current tab to the same name and leave a status text ending in
        // "loaded".
        for (String tab : List.of("library", "concerts", "stats", "settings", "dashboard")) {
            TestSupport.onFx(() -> { ((Button) main.lookup("#" + tab + "Tab")).fire(); return null; });
            assertEquals(tab, NavigationUtil.getInstance().getCurrentTab());
            // The tab name is the assertion message, so a failure says which tab broke.
            assertTrue(((Label) main.lookup("#statusLabel")).getText().endsWith("loaded"), tab);
        }
    }

    @Test
    void practiceOverlayShowsTheSessionUntilEveryItemIsDone() throws Exception {
        TestSupport.onFx(() -> {
            LicenseConfig.initializeTrialMode();
            AlleVioApp.showMainApplication();
            return null;
        });
        DataService dataService = DataService.getInstance();
        // One learning movement gives the 30-minute session below something to schedule.
        dataService.addMovement(TestSupport.movement("Etude", Piece.Stage.LEARNING, null, 1, "Etude"));
        PracticeAlgorithmFactory factory = PracticeAlgorithmFactory.getInstance(dataService);
        PracticeSessionManager.PracticeSession session = factory.generatePracticeSession(30);

        TestSupport.onFx(() -> { NavigationUtil.getInstance().showOverlay("practicePlan_mobile"); return null; });
        VBox items = (VBox) root().lookup("#practiceItemsContainer");
        // One child per session item, and the progress count starts at zero completed.
        assertEquals(session.items.size(), items.getChildren().size());
        assertEquals("Progress: 0/" + session.items.size() + " items", ((Label) root().lookup("#progressLabel")).getText());

        TestSupport.onFx(() -> { // on the JavaFX thread, as the overlay's Practice button does it
            for (PracticeSessionManager.SessionItem item : session.items) {
                // For each item a review is recorded first, then the item is marked completed in
                // the session.
                factory.recordPracticeReview(item.movementId, 10, 80, 80, false);
                factory.updatePlanItemCompletion(session.id, item.movementId, true);
            }
            return null;
        });
        // The overlay is shown again so it is built from the session that now has every item
        // completed.
        TestSupport.onFx(() -> { NavigationUtil.getInstance().showOverlay("practicePlan_mobile"); return null; });
        Node emptyState = root().lookup("#emptyState");
        assertTrue(emptyState.isVisible());

        Button back = (Button) root().lookup("#backButton");
        TestSupport.onFx(() -> { back.fire(); return null; });
        // Once back has been pressed the overlay is gone, so its empty-state node is no longer in
        // the scene.
        assertNull(root().lookup("#emptyState"));
    }
}
