/*
 * Starts the JavaFX desktop app. main sets SLF4J SimpleLogger properties before any logger is
 * obtained, then launches. start sizes the stage either to a locked test-device size or to a
 * desktop minimum, then hands service, license and first-screen loading to a runLater task that
 * shows the stage once a scene is set. The stage and data service live in static fields, so
 * showWelcomeScreen, showMainApplication and the getters depend on start having run.
 * showWelcomeScreen falls back to showMainApplication when its FXML fails to load, while
 * showMainApplication throws instead.
 */
package com.allevio;

import com.allevio.controller.WelcomeController;
import com.allevio.service.DataService;
import com.allevio.util.Config;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.MobileTestingConfig;
import com.allevio.util.ResponsiveUtil;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaFX runtime constructs this class and calls start on the FX application thread; state
 * other classes need is held in static fields, not instance fields.
 */
public class AlleVioApp extends Application {

    /**
     * Set at the top of start and read by the static screen loaders, the error handler and
     * getPrimaryStage; null until start runs.
     */
    private static Stage primaryStage;
    /**
     * Assigned inside the runLater task, so getDataService returns null until that task has called
     * DataService.getInstance.
     */
    private static DataService dataService;
    /**
     * Looks the logger up on each call instead of caching it in a static field, so no logger is
     * created during class initialization, before main's configureLogging call has set the
     * SimpleLogger properties.
     */
    private static Logger getLogger() {
        return LoggerFactory.getLogger(AlleVioApp.class);
    }

    @Override
    public void start(Stage stage) throws IOException {
        // Stored first so handleStartupError can report it and the screen loaders can reach it
        // even if later setup fails.
        primaryStage = stage;
        getLogger().info("Starting Repertoire Manager application");

        try {
            // Set the primary stage reference in ResponsiveUtil for dialog sizing
            ResponsiveUtil.setPrimaryStage(primaryStage);
            getLogger().debug("Primary stage reference set for responsive dialogs");
            
            // Check if mobile testing mode is enabled
            if (MobileTestingConfig.isEnabled()) {
                // In test mode the device dimensions go to ResponsiveUtil here and are used again
                // below to pin the window size.
                MobileTestingConfig.TestDevice device = MobileTestingConfig.getTestDevice();
                // Override ResponsiveUtil with mobile testing dimensions
                ResponsiveUtil.setTestModeDimensions(device.getWidth(), device.getHeight());
                getLogger().info("Mobile testing mode enabled for device: {} ({}x{})", 
                    device.name(), device.getWidth(), device.getHeight());
                MobileTestingConfig.printConfig();
            } else {
                getLogger().debug("Running in desktop mode");
            }
            
            primaryStage.setTitle("Repertoire Manager - Spaced Repetition Practice Planner");
            
            // Set minimum window size based on mode
            if (MobileTestingConfig.isEnabled()) {
                // Lock window to exact test device dimensions
                MobileTestingConfig.TestDevice device = MobileTestingConfig.getTestDevice();
                // Equal minimum and maximum values fix the window at exactly the device width and
                // height.
                primaryStage.setMinWidth(device.getWidth());
                primaryStage.setMaxWidth(device.getWidth());
                primaryStage.setMinHeight(device.getHeight());
                primaryStage.setMaxHeight(device.getHeight());
                getLogger().debug("Window locked to mobile test dimensions: {}x{}", 
                    device.getWidth(), device.getHeight());
            } else if (!ResponsiveUtil.isMobile()) { // a phone-sized screen keeps its own width
                // The 800x600 floor applies only outside test mode and when ResponsiveUtil does
                // not report a mobile screen.
                primaryStage.setMinWidth(800);
                primaryStage.setMinHeight(600);
                getLogger().debug("Desktop window configured with minimum size: 800x600");
            }

            // Initialize services and load the initial screen on the FX thread
            Platform.runLater(() -> {
                // Deferring this work with runLater lets start return first; failures here go to
                // handleStartupError but are not rethrown, so the stage may never be shown.
                try {
                    // Initialize database and services
                    getLogger().debug("Initializing DataService and database connection");
                    // Kept in the static field so the rest of the app can reach it through
                    // getDataService.
                    dataService = DataService.getInstance();
                    getLogger().info("DataService initialized successfully");

                    // Initialize license system
                    LicenseConfig.initialize();
                    // The license checks below read state that this initialize call sets up.
                    getLogger().info("License system initialized");

                    // Pre-load dashboard data to prevent white loading screen
                    // Only pre-load if we're going to show the main app (valid license, not welcome screen)
                    boolean willShowMainApp = LicenseConfig.getLicenseType() != null &&
                                            (!LicenseConfig.isTrialMode() || !LicenseConfig.isTrialExpired());

                    // willShowMainApp is true when a license type exists and the app is either not
                    // in trial mode or the trial is still running; an expired trial gives false
                    // even though a license type is set.
                    if (willShowMainApp) {
                        getLogger().debug("Pre-loading dashboard data to prevent white loading screen");
                        // The returned list is discarded; the call is made only to load movement
                        // data before the main screen appears.
                        dataService.getAllMovements();
                        getLogger().debug("Dashboard data pre-loaded successfully");
                    }

                    // Check if trial has expired
                    if (LicenseConfig.isTrialMode() && LicenseConfig.isTrialExpired()) {
                        // Expiry is tested before the license type because an expired trial can
                        // still have a type set and must not reach the main screen.
                        getLogger().info("Trial expired: Loading welcome screen to prompt for license");
                        showWelcomeScreen();
                    } else if (LicenseConfig.getLicenseType() != null) {
                        getLogger().info("Valid license/trial found: Loading main application");
                        showMainApplication();
                    } else {
                        getLogger().info("No valid license/trial: Loading welcome screen");
                        showWelcomeScreen();
                    }

                    // Show window only after content is fully loaded
                    primaryStage.show();

                } catch (Exception e) {
                    // Handles failures from service, license or screen loading; by this point
                    // start has already returned, so nothing is rethrown.
                    handleStartupError(e);
                }
            });

            // Setup application close handler
            primaryStage.setOnCloseRequest(event -> {
                // System.exit ends the JVM at once instead of going through Platform.exit.
                getLogger().info("Application closing - performing cleanup");
                // Exit immediately
                System.exit(0);
            });

            // Logged before the runLater task runs, so it reports that stage setup finished, not
            // that a screen loaded.
            getLogger().info("Application startup completed successfully");

        } catch (Exception e) {
            handleStartupError(e);
            // Rethrown after the dialog so the launch itself fails and main's catch exits with
            // status 1.
            throw e;
        }
    }

    /**
     * Logs the test-mode, mobile, dev-mode and stage state alongside the exception before showing
     * the dialog.
     */
    private void handleStartupError(Exception e) {
        getLogger().error("=== DETAILED STARTUP ERROR ===");
        getLogger().error("Error Type: {}", e.getClass().getSimpleName());
        getLogger().error("Message: {}", e.getMessage());
        getLogger().error("Mobile Testing Enabled: {}", MobileTestingConfig.isEnabled());
        if (MobileTestingConfig.isEnabled()) {
            getLogger().error("Test Device: {}", MobileTestingConfig.getTestDevice());
        }
        getLogger().error("ResponsiveUtil Mobile: {}", ResponsiveUtil.isMobile());
        getLogger().error("Dev Mode: {}", Config.DEV_MODE);
        getLogger().error("Primary Stage: {}", primaryStage != null ? "initialized" : "null");
        getLogger().error("Application startup failed", e);
        showErrorDialog("Startup Error", "Failed to start Repertoire Manager", e);
    }

    /**
     * showAndWait blocks until the user closes the alert; any failure while building or showing it
     * is only logged, so error handling cannot throw a second exception.
     */
    private void showErrorDialog(String title, String header, Exception e) {
        try {
            // For application startup errors, provide detailed error message
            String message = "Error: " + e.getMessage() + "\n\nCheck console for detailed information.";
            Alert alert = DialogStyleUtil.createErrorAlert(title, header, message);
            DialogStyleUtil.makeDialogResponsive(alert);
            alert.showAndWait();
            getLogger().debug("Error dialog displayed to user");
        } catch (Exception alertError) {
            getLogger().error("Failed to show error dialog", alertError);
        }
    }

    /**
     * Can be called from other classes to switch screens, but only after start has set
     * primaryStage.
     */
    public static void showWelcomeScreen() {
        getLogger().debug("Loading welcome screen");
        try {
            // Select appropriate welcome screen based on platform
            String fxmlPath = ResponsiveUtil.isMobile() ? "/fxml/welcome_mobile.fxml" : "/fxml/welcome.fxml";
            getLogger().debug("Loading welcome FXML: {}", fxmlPath);
            
            FXMLLoader fxmlLoader = new FXMLLoader(AlleVioApp.class.getResource(fxmlPath));
            Parent root = fxmlLoader.load();
            
            // Pass the stage to the controller for navigation
            Object controller = fxmlLoader.getController();
            // A null controller or one of another type is skipped, leaving the welcome controller
            // without a stage.
            if (controller instanceof WelcomeController welcomeController) {
                welcomeController.setStage(primaryStage);
                getLogger().debug("Welcome controller configured with primary stage");
            }

            // Get dimensions from MobileTestingConfig if in test mode, otherwise use fixed defaults
            int width, height;
            if (MobileTestingConfig.isEnabled()) {
                MobileTestingConfig.TestDevice device = MobileTestingConfig.getTestDevice();
                width = device.getWidth();
                height = device.getHeight();
            } else {
                if (ResponsiveUtil.isMobile()) {
                    width = 375;
                    height = 812;
                } else {
                    width = 600;
                    height = 800;
                }
            }
            
            getLogger().debug("Welcome screen dimensions: {}x{}", width, height);

            Scene scene = new Scene(root, width, height);
            java.net.URL styleResource = AlleVioApp.class.getResource("/css/styles.css");
            // A missing stylesheet is only logged; the screen is still shown without it.
            if (styleResource != null) {
                scene.getStylesheets().add(styleResource.toExternalForm());
                getLogger().debug("Stylesheet applied to welcome screen");
            } else {
                getLogger().warn("Could not find stylesheet for welcome screen: /css/styles.css");
            }

            primaryStage.setScene(scene);
            primaryStage.setTitle("Welcome to Repertoire Manager");
            // Apply dark theme styling for all alerts and dialogs
            DialogStyleUtil.applyDarkTheme(scene);
            
            // Size the stage to the welcome screen dimensions
            primaryStage.setWidth(width);
            primaryStage.setHeight(height);
            // Resizing is forced on only in test or mobile mode; the desktop stage keeps its
            // current setting.
            if (MobileTestingConfig.isEnabled() || ResponsiveUtil.isMobile()) {
                primaryStage.setResizable(true);
            }

            getLogger().info("Welcome screen loaded successfully");

        } catch (IOException e) {
            String attemptedFxml = ResponsiveUtil.isMobile() ? "welcome_mobile.fxml" : "welcome.fxml";
            getLogger().error("Failed to load welcome screen FXML: {} (Mobile detection: {})", attemptedFxml, ResponsiveUtil.isMobile(), e);
            // Fallback to main application
            getLogger().info("Falling back to main application");
            // If the main FXML also fails, showMainApplication throws a RuntimeException that
            // propagates to this method's caller.
            showMainApplication();
        }
    }

    /**
     * Replaces the stage's scene with the main screen; in test mode the window is resized to the
     * device, otherwise it is maximized.
     */
    public static void showMainApplication() {
        getLogger().debug("Loading main application");
        try {
            // Select appropriate FXML based on platform
            String fxmlPath = ResponsiveUtil.isMobile() ? "/fxml/main_mobile.fxml" : "/fxml/main.fxml";
            getLogger().debug("Loading main application FXML: {}", fxmlPath);
            
            FXMLLoader fxmlLoader = new FXMLLoader(AlleVioApp.class.getResource(fxmlPath));
            Parent root = fxmlLoader.load();

            // Get dimensions from MobileTestingConfig if in test mode, otherwise use fixed defaults
            int width, height;
            if (MobileTestingConfig.isEnabled()) {
                MobileTestingConfig.TestDevice device = MobileTestingConfig.getTestDevice();
                width = device.getWidth();
                height = device.getHeight();
            } else {
                if (ResponsiveUtil.isMobile()) {
                    width = 375;
                    height = 812;
                } else {
                    // The 1200x800 desktop size only sets the initial scene size, because
                    // applyLayoutConfiguration maximizes the window afterwards.
                    width = 1200;
                    height = 800;
                }
            }
            
            getLogger().debug("Main application dimensions: {}x{}", width, height);

            Scene scene = new Scene(root, width, height);
            java.net.URL styleResource = AlleVioApp.class.getResource("/css/styles.css");
            if (styleResource != null) {
                scene.getStylesheets().add(styleResource.toExternalForm());
                getLogger().debug("Stylesheet applied to main application");
            } else {
                getLogger().warn("Could not find stylesheet for main application: /css/styles.css");
            }

            // Apply dark theme styling for all alerts and dialogs
            DialogStyleUtil.applyDarkTheme(scene);

            primaryStage.setScene(scene);
            primaryStage.setTitle("Repertoire Manager");

            // Apply layout configuration for mobile testing or desktop mode
            applyLayoutConfiguration();

            getLogger().info("Main application loaded successfully");

        } catch (IOException e) {
            String attemptedFxml = ResponsiveUtil.isMobile() ? "main_mobile.fxml" : "main.fxml";
            getLogger().error("Failed to load main application FXML: {} (Mobile testing: {}, Responsive mobile: {})", 
                attemptedFxml, MobileTestingConfig.isEnabled(), ResponsiveUtil.isMobile(), e);
            // Wrapped in an unchecked exception so callers need not declare IOException; from
            // start's runLater task it reaches handleStartupError.
            throw new RuntimeException("Failed to load main application", e);
        }
    }
    
    /**
     * Test mode pushes the device size to ResponsiveUtil again and resizes the stage to it,
     * because a screen switch replaces the scene; desktop mode maximizes instead. printConfig runs
     * in both branches.
     */
    private static void applyLayoutConfiguration() {
        if (MobileTestingConfig.isEnabled()) {
            // Apply mobile testing layout with exact device dimensions
            MobileTestingConfig.TestDevice device = MobileTestingConfig.getTestDevice();
            
            // Update ResponsiveUtil for mobile testing
            ResponsiveUtil.setTestModeDimensions(device.getWidth(), device.getHeight());
            
            // Resize to exact device dimensions
            primaryStage.setWidth(device.getWidth());
            primaryStage.setHeight(device.getHeight());
            primaryStage.setResizable(true);
            getLogger().info("Applied mobile testing layout for device: {} ({}x{})", 
                device.name(), device.getWidth(), device.getHeight());
            MobileTestingConfig.printConfig();
        } else {
            // Apply desktop layout
            primaryStage.setMaximized(true);
            getLogger().debug("Applied desktop layout - window maximized");
            MobileTestingConfig.printConfig();
        }
    }

    /**
     * Null until start has run.
     */
    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Null until the startup task has created the service.
     */
    public static DataService getDataService() {
        return dataService;
    }    
   
    /**
     * Configure file-based logging.
     * Logs are written to LOCALAPPDATA/AlleVio/logs/repertoire-manager.log when
     * LOCALAPPDATA is set, otherwise to ~/.repertoire-manager/logs/repertoire-manager.log
     */
    private static void configureLogging() {
        // Determine log file location
        // Prefer AppData\Local\AlleVio\logs\ on Windows
        // Fall back to ~/.repertoire-manager/logs
        try {
            // A null or blank LOCALAPPDATA falls back to the user home, giving
            // <home>/.repertoire-manager/logs.
            String localAppData = System.getenv("LOCALAPPDATA");
            java.nio.file.Path logDir = (localAppData != null && !localAppData.isBlank())
                ? java.nio.file.Paths.get(localAppData, "AlleVio", "logs")
                : java.nio.file.Paths.get(System.getProperty("user.home"), ".repertoire-manager", "logs");
            // createDirectories also creates missing parents and does nothing if the directory
            // already exists.
            java.nio.file.Files.createDirectories(logDir);

            String logPath = logDir.resolve("repertoire-manager.log").toString();

            // Set SLF4J SimpleLogger to write to file
            System.setProperty("org.slf4j.simpleLogger.logFile", logPath);
            System.out.println("Logging to: " + logPath); // Show user where logs are going
        } catch (Exception e) {
            System.err.println("Could not create log directory: " + e.getMessage());
        }

        // Configure log format
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        // Only hours, minutes and seconds are written, with no date.
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");

        // Set log levels
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        System.setProperty("org.slf4j.simpleLogger.log.com.allevio.util.LicenseConfig", "debug");
    }

    public static void main(String[] args) {
        // Configure logging FIRST before any logger usage
        configureLogging();

        try {
            getLogger().info("Launching JavaFX application framework");
            // launch blocks until the application exits; an exception thrown from start ends up in
            // the catch below.
            launch(args);
        } catch (Exception e) {
            getLogger().error("Application failed to start: {}", e.getMessage(), e);
            System.exit(1);
        }
    }
}
