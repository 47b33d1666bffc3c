/*
 * Checks licence entry against a local licence server process. setUp takes a free loopback port,
 * runs stubs/LicenseServerStub.java on it with the same Java runtime, and waits for its first line
 * of output. It then sets app.proxyUrl to that server before calling LicenseConfig.initialize. One
 * test calls LicenseConfig.setLicense directly; the other loads the licence entry dialog and
 * watches its validate button.
 */
package com.allevio.controller;

import com.allevio.TestSupport;
import com.allevio.util.LicenseConfig;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.*;

class LicenseEntryTest {

    private static Process stub;

    /** Starts the licence server stand-in (stubs/) on a free loopback port and points the program at it. */
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        int port;
        // Port 0 lets the system choose a free port; the socket is closed so the server process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenseServerStub.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints a line; errors are merged into this stream, and null
        // means it ended without output.
        String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertNotNull(started, "licence server stand-in did not start");
        System.setProperty("app.proxyUrl", "http://127.0.0.1:" + port + "/api/license");
        LicenseConfig.initialize();
    }

    @AfterAll
    static void tearDown() {
        // Ends the server process after all tests.
        stub.destroy();
    }

    @Test
    void licenceIsRefusedAndAccessStaysClosed() {
        // An address without an @ is refused with a message about the email format.
        LicenseConfig.LicenseResult badEmail = LicenseConfig.setLicense("KEY-1234567", "no-at-sign");
        assertFalse(badEmail.isValid);
        assertEquals("Please enter a valid email address.", badEmail.errorMessage);

        // A well-formed address returns the server's refusal message, and full access stays off.
        LicenseConfig.LicenseResult refused = LicenseConfig.setLicense("KEY-1234567", "player@example.org");
        assertFalse(refused.isValid);
        assertEquals("License key not recognised for this email", refused.errorMessage);
        assertFalse(LicenseConfig.hasFullAccess());
    }

    @Test
    void validateStaysDisabledWhileAFieldIsEmpty() throws Exception {
        Parent root = TestSupport.onFx(() ->
                new FXMLLoader(getClass().getResource("/fxml/licenseEntryDialog.fxml")).load());
        TextField key = (TextField) root.lookup("#licenseKeyField");
        TextField email = (TextField) root.lookup("#emailField");
        Button validate = (Button) root.lookup("#validateButton");

        // Disabled with both fields empty and still disabled with only the key filled; filling the
        // email as well enables it.
        assertTrue(validate.isDisable());
        TestSupport.onFx(() -> { key.setText("KEY-1234567"); return null; });
        assertTrue(validate.isDisable());
        TestSupport.onFx(() -> { email.setText("player@example.org"); return null; });
        assertFalse(validate.isDisable());
    }
}
