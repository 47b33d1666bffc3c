package com.allevio;

import com.allevio.model.Movement;
import com.allevio.model.Piece;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helpers: a fresh test home (the build points user.home into target/), the JavaFX
 * toolkit, and movements to store. Each test class runs in its own JVM (see pom.xml).
 */
public final class TestSupport {

    /**
     * Platform.startup may run only once per JVM, and this flag keeps later calls from repeating
     * it.
     */
    private static boolean fxStarted;

    private TestSupport() {
    }

    /** Removes the program's data, licence and trial files from the test home. */
    public static void freshHome() throws IOException {
        String home = System.getProperty("user.home");
        // These three folders hold the database, licence and trial files, so clearing them gives a
        // first-start state.
        for (String dir : new String[] {".repertoire-manager", ".config", ".local"}) {
            Path path = Paths.get(home, dir);
            if (Files.exists(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    // Reverse order deletes each folder's contents before the folder itself. A
                    // folder that does not exist is skipped.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(file);
                    }
                }
            }
        }
    }

    public static synchronized void startFx() {
        if (!fxStarted) {
            Platform.startup(() -> { });
            // Without this, closing the last window in one test would stop the JavaFX thread for
            // the rest of the JVM.
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
    }

    /** Runs the call on the JavaFX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        startFx();
        // Anything the call throws, assertion errors included, reaches the caller wrapped in an
        // ExecutionException.
        CompletableFuture<T> result = new CompletableFuture<>();
        // runLater queues behind work already posted, so onFx(() -> null) waits for earlier queued
        // work to finish.
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A call that hangs fails after 30 seconds with a TimeoutException instead of blocking the
        // build.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Starts the program as its launcher does, on a new stage. */
    public static Stage startApp() throws Exception {
        return onFx(() -> {
            Stage primary = new Stage();
            new AlleVioApp().start(primary);
            return primary;
        });
    }

    /** Loads a view as the program does, in a scene so its controls have skins; gives its namespace. */
    public static Map<String, Object> loadView(String path) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(TestSupport.class.getResource(path));
            Parent root = loader.load();
            // Placing the root in a Scene before applyCss creates the control skins that lookups
            // into scroll panes need.
            new Scene(root).getRoot().applyCss();
            return loader.getNamespace();
        });
    }

    /**
     * Every movement gets a random id, a duration of 10 and the default category. Movements
     * sharing a parentId belong to one work.
     */
    public static Movement movement(String title, Piece.Stage stage, String parentId, int order, String name) {
        Movement movement = new Movement();
        movement.setId(UUID.randomUUID().toString());
        movement.setTitle(title);
        movement.setComposer("Composer of " + title);
        movement.setStage(stage);
        movement.setCategory(Piece.Category.DEFAULT_CAT);
        movement.setParentId(parentId);
        movement.setMovementOrder(order);
        movement.setMovementName(name);
        movement.setDuration(10);
        return movement;
    }
}
