/*
 * Loads every file in the /fxml resource folder with FXMLLoader on the JavaFX thread, which also
 * creates the controller each file names. Failures are collected rather than thrown. One run
 * therefore reports every broken view by file name and exception, and comparing with an empty list
 * prints them all.
 */
package com.allevio;

import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ViewsLoadTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
    }

    /** Every view under /fxml loads, with the controller it names. */
    @Test
    void everyViewLoadsWithItsController() throws Exception {
        // Turning the resource into a File works only while resources sit in a directory, such as
        // a build output folder, not inside a jar.
        File folder = new File(getClass().getResource("/fxml").toURI());
        List<String> failures = new ArrayList<>();
        for (File file : folder.listFiles()) {
            URL url = file.toURI().toURL();
            try {
                TestSupport.onFx(() -> {
                    FXMLLoader loader = new FXMLLoader(url);
                    assertNotNull(loader.load());
                    return null;
                });
            } catch (Exception e) {
                failures.add(file.getName() + ": " + e);
            }
        }
        assertEquals(List.of(), failures);
    }
}
