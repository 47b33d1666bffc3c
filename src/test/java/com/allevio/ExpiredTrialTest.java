/*
 * Checks that a trial begun thirty days ago opens straight on the purchase screen. Before the
 * program starts, setUp wipes the test home and writes the trial file itself. The test then reads
 * the welcome screen's title and subtitle and checks that only the purchase button is visible.
 */
package com.allevio;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class ExpiredTrialTest {

    /** Writes a trial that started 30 days ago, in the form LicenseConfig keeps it. */
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        // The key is the hex form of the hash of user name, OS name and architecture, so it
        // depends on the machine and account running the test.
        String key = Integer.toHexString((System.getProperty("user.name") + System.getProperty("os.name")
                + System.getProperty("os.arch")).hashCode());
        // Thirty days back, well beyond the 14 days a fresh trial reports in AppStartTest.
        String start = LocalDateTime.now().minusDays(30).toString();
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < start.length(); i++) {
            // Each character of the ISO timestamp is XORed with the key character at the same
            // position modulo the key length.
            encoded.append((char) (start.charAt(i) ^ key.charAt(i % key.length())));
        }
        Path trialFile = Paths.get(System.getProperty("user.home"), ".local", "share", "systemd", ".cache", "appdata.conf");
        Files.createDirectories(trialFile.getParent());
        // The file holds a single trial_data line carrying the Base64 of the XORed text, encoded
        // with the platform charset.
        Files.writeString(trialFile, "trial_data=" + Base64.getEncoder().encodeToString(encoded.toString().getBytes()) + "\n");
    }

    @Test
    void expiredTrialShowsThePurchaseScreen() throws Exception {
        Stage stage = TestSupport.startApp();
        Parent welcome = TestSupport.onFx(() -> stage.getScene().getRoot());

        assertEquals("Trial Expired", ((Label) welcome.lookup("#welcomeSubtitle")).getText());
        assertEquals("Purchase License to Continue", ((Label) welcome.lookup("#welcomeTitle")).getText());
        assertFalse(welcome.lookup("#startTrialButton").isVisible());
        assertTrue(welcome.lookup("#purchaseButton").isVisible());
    }
}
