/*
 * Starts the program in a wiped test home and checks the first run. The database file is created,
 * no licence type is set, and the welcome screen offers the trial rather than a purchase. It then
 * starts the trial on the JavaFX thread and opens the main window. Finally it checks the trial
 * label and that the active-tab style class moves from the dashboard to the library when the
 * library tab is fired.
 */
package com.allevio;

import com.allevio.util.LicenseConfig;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class AppStartTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
    }

    @Test
    void startShowsWelcomeAndTheTrialOpensTheMainWindow() throws Exception {
        Stage stage = TestSupport.startApp();
        // start() loads the first screen in a later pulse of the FX thread
        Parent welcome = TestSupport.onFx(() -> stage.getScene().getRoot());
        assertTrue(new File(System.getProperty("user.home"), ".repertoire-manager/repertoire.db").exists());
        assertNull(LicenseConfig.getLicenseType());
        // lookup returns null when no node has that id, so a missing control ends the test with an
        // exception rather than a failed assertion.
        assertTrue(welcome.lookup("#startTrialButton").isVisible());
        assertFalse(welcome.lookup("#purchaseButton").isVisible());

        // Starting the trial and switching windows happen in one FX call, so the root read here is
        // already the main window.
        Parent main = TestSupport.onFx(() -> {
            LicenseConfig.initializeTrialMode();
            AlleVioApp.showMainApplication();
            return stage.getScene().getRoot();
        });
        assertEquals("Trial: 14 days remaining", ((Label) main.lookup("#trialLabel")).getText());
        assertTrue(main.lookup("#dashboardTab").getStyleClass().contains("active-tab"));

        Label status = TestSupport.onFx(() -> {
            ((Button) main.lookup("#libraryTab")).fire();
            // The label is read in the same call as the fire, after the tab's handler has run.
            return (Label) main.lookup("#statusLabel");
        });
        assertEquals("Library loaded", status.getText());
        assertTrue(main.lookup("#libraryTab").getStyleClass().contains("active-tab"));
        assertFalse(main.lookup("#dashboardTab").getStyleClass().contains("active-tab"));
    }
}
