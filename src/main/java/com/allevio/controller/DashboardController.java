/*
 * Drives the dashboard screen. On initialize it gets the shared data service, algorithm factory
 * and session manager. If no session is current, it loads today's first saved plan into the
 * session. It then builds the statistics service, registers for data change notifications and
 * queues UI setup on the FX thread. initializeUI applies responsive sizing, tooltips and click
 * handlers, fills the counts, session progress and plan list, then reveals the content; if it
 * fails, the loading overlay becomes an error panel whose retry button runs initializeWhenReady.
 * Plan generation checks the library, the licence and the minutes, then builds either an automatic
 * plan on a background thread or a manual one from selected pieces, and shows incomplete items as
 * cards loaded from an FXML template. Review results, change notifications and a 30-second
 * timeline refresh the display, and cleanup stops the timelines and unregisters the listener.
 */
package com.allevio.controller;

import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.algorithm.PracticeSessionManager;
import com.allevio.model.Movement;
import com.allevio.service.DashboardStatisticsService;
import com.allevio.service.DataService;
import com.allevio.service.PieceSelectionService;
import com.allevio.service.UserReviewService;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.MobileTestingConfig;
import com.allevio.util.NavigationUtil;
import com.allevio.util.ResponsiveUtil;
import com.allevio.util.TooltipUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the main dashboard view
 * 
 * Features:
 * - Practice statistics and progress overview with interactive movement navigation
 * - Intelligent practice plan generation and display
 * - Current session progress tracking and management
 * - Quick access to review functions
 * - Real-time data updates and refresh capabilities
 */
public class DashboardController implements Initializable, DataChangeNotifier.DataChangeListener {
    
    /**
     * Overlay shown while loading. showErrorState clears its children and reuses it as the error
     * panel, so the original loading content is not restored afterwards.
     */
    @FXML private VBox loadingOverlay;
    @FXML private VBox mainContent;
    
    // Statistics cards with interactive capabilities
    @FXML private VBox learningPoolCard;
    /**
     * Each stat card opens a list dialog for one category key when clicked; setupEventHandlers
     * wires these keys and they must match the keys that updateStatistics reads.
     */
    @FXML private VBox dueCard;
    @FXML private VBox upcomingCard;
    @FXML private VBox consolidatedCard;
    @FXML private VBox needsVerificationCard;
    
    /**
     * Count labels show the size of each category list; a key the statistics service does not
     * return shows as 0.
     */
    @FXML private Label learningPoolCountLabel;
    @FXML private Label dueCountLabel;
    @FXML private Label upcomingCountLabel;
    @FXML private Label consolidatedCountLabel;
    @FXML private Label needsVerificationCountLabel;
    
    // Practice plan controls
    @FXML private TextField practiceTimeField;
    /**
     * Disabled while a plan is being built and re-enabled on every success and failure path of
     * both the automatic and the manual flow.
     */
    @FXML private Button generatePlanButton;
    /**
     * Holds either one card per incomplete session item or a single info or error label; it is
     * cleared before each render so content is replaced, not appended.
     */
    @FXML private VBox practicePlanContainer;
    @FXML private Label planStatusLabel;
    /**
     * When injected, this spinner takes precedence over practiceTimeField in
     * validateAndGetMinutes; both are given a default of 60 in setupEventHandlers.
     */
    @FXML private Spinner<Integer> practiceTimeSpinner;
    @FXML private Label todaysPracticeLabel;
    /**
     * Hidden whenever the session status reports no active session, so a stale bar is not left
     * visible.
     */
    @FXML private ProgressBar sessionProgressBar;
    @FXML private Label sessionProgressLabel;
    
    // Services
    private DataService dataService;
    private PracticeAlgorithmFactory algorithmFactory;
    /**
     * Shared session manager; its current session is the single source for the plan list, the
     * progress bar and the session id used to mark items complete.
     */
    private PracticeSessionManager sessionManager;
    /**
     * Supplies both the category lists for the stat cards and today's total practice minutes.
     */
    private DashboardStatisticsService dashboardStatisticsService; // Statistics service
    
    // Auto-refresh capability
    private Timeline refreshTimeline;
    
    /**
     * One-shot 100 ms timeline that initializeWhenReady uses to poll for component readiness; the
     * previous one is stopped before it is replaced, and cleanup stops it.
     */
    private Timeline initializationTimeline;
    
    private static final Logger logger = LoggerFactory.getLogger(DashboardController.class);

    /**
     * Called once the FXML fields have been injected. It sets up the services and listener here
     * and leaves all node work to initializeUI, which runs later on the FX thread.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.debug("=== DashboardController.initialize() CALLED ===");
        
        // Initialize services
        dataService = DataService.getInstance();
        algorithmFactory = PracticeAlgorithmFactory.getInstance(dataService);
        sessionManager = PracticeSessionManager.getInstance(dataService);
        // If today has no saved session, the findFirst finds nothing, the current session stays
        // null, and displayCurrentSession later shows the generate prompt instead of a plan.
        if (sessionManager.getCurrentSession() == null) { // after a restart, today's plan is in the database
            sessionManager.loadTodaysSessions();
            sessionManager.getTodaysPracticeSessions().stream().findFirst()
                .ifPresent(plan -> sessionManager.loadPlanIntoSession(plan.id));
        }
        
        // Initialize statistics service with dependency injection
        UserReviewService userReviewService = new UserReviewService(dataService);
        // The statistics service gets a new UserReviewService plus the factory's SRS engine, so
        // counts and categories follow the algorithm the factory currently holds.
        this.dashboardStatisticsService = new DashboardStatisticsService(
            dataService, userReviewService, algorithmFactory.getSRSEngine());
        // From the listener registration onward, onDataChanged can be called; every branch there
        // defers its UI work with runLater. The listener is removed only in cleanup.
        logger.info("DashboardController: Services initialized");
        
        // Register for data change notifications
        DataChangeNotifier.addListener(this);
        
        // Start UI initialization
        Platform.runLater(this::initializeUI);
        // The UI setup queued just above runs after this method returns, on the FX application
        // thread, so all node access happens on that thread.
        logger.info("DashboardController: initialize() complete, UI init scheduled");
    }
    
    /**
     * Initialize responsive layout settings based on device type
     */
    private void initializeResponsiveLayout() {
    
        // Every injected node is null-checked, so a missing node only logs a warning; spacing and
        // padding come from ResponsiveUtil, which picks values by device type.
        try {
            logger.info("Starting initializeResponsiveLayout()");
            
            // Check and set container spacing/padding
            logger.info("Checking practicePlanContainer...");
            if (practicePlanContainer != null) {
                logger.info("Setting practicePlanContainer spacing and padding");
                practicePlanContainer.setSpacing(ResponsiveUtil.getSpacing());
                practicePlanContainer.setPadding(new Insets(ResponsiveUtil.getPadding()));
                logger.info("✅ practicePlanContainer configured");
            } else {
                logger.warn("⚠️ practicePlanContainer is null");
            }
            
            logger.info("Checking mainContent...");
            if (mainContent != null) {
                logger.info("Setting mainContent spacing and padding");
                mainContent.setSpacing(ResponsiveUtil.getSpacing());
                mainContent.setPadding(new Insets(ResponsiveUtil.getPadding()));
                logger.info("✅ mainContent configured");
            } else {
                logger.warn("⚠️ mainContent is null");
            }
            
            // Check button sizing
            logger.info("Checking generatePlanButton...");
            // Uses the minimum touch size as the button's minimum height so it stays large enough
            // to tap on small screens.
            double minSize = ResponsiveUtil.getMinTouchSize();
            if (generatePlanButton != null) {
                logger.info("Setting generatePlanButton minHeight");
                generatePlanButton.setMinHeight(minSize);
                logger.info("✅ generatePlanButton configured");
            } else {
                logger.warn("⚠️ generatePlanButton is null");
            }
            
            // Check and set stat card padding
            logger.info("Configuring stat cards...");
            // One padding value is read once and applied to all five stat cards so they stay
            // uniform.
            double cardPadding = ResponsiveUtil.getPadding();
            
            if (learningPoolCard != null) {
                learningPoolCard.setPadding(new Insets(cardPadding));
                logger.info("✅ learningPoolCard configured");
            } else {
                logger.warn("⚠️ learningPoolCard is null");
            }
            
            if (dueCard != null) {
                dueCard.setPadding(new Insets(cardPadding));
                logger.info("✅ dueCard configured");
            } else {
                logger.warn("⚠️ dueCard is null");
            }
            
            if (upcomingCard != null) {
        
                upcomingCard.setPadding(new Insets(cardPadding));
                logger.info("✅ upcomingCard configured");
            } else {
                logger.warn("⚠️ upcomingCard is null");
            }
            
            if (consolidatedCard != null) {
                
                consolidatedCard.setPadding(new Insets(cardPadding));
                logger.info("✅ consolidatedCard configured");
            } else {
                logger.warn("⚠️ consolidatedCard is null");
            }
            
            if (needsVerificationCard != null) {
                
                needsVerificationCard.setPadding(new Insets(cardPadding));
                logger.info("✅ needsVerificationCard configured");
            } else {
                logger.warn("⚠️ needsVerificationCard is null");
            }
            
            // Check ResponsiveUtil method calls
            logger.info("Calling ResponsiveUtil debug methods...");
            
            // Log the detected layout
            ResponsiveUtil.debugLog("Dashboard initialized with " + ResponsiveUtil.getDeviceType() + " layout");
            // Screen info, device type and the mobile flag are logged only as diagnostics; they do
            // not change the layout.
            ResponsiveUtil.printScreenInfo();
            
            // Test mobile detection directly
            logger.info("DEBUG: ResponsiveUtil.isMobile() = {}", ResponsiveUtil.isMobile());
            logger.info("DEBUG: Screen width = {}", Screen.getPrimary().getBounds().getWidth());
            
            logger.info("✅ initializeResponsiveLayout() completed successfully");
            
        } catch (Exception e) {
            logger.error("❌ Error in initializeResponsiveLayout(): {}", e.getMessage(), e);
            // Rethrowing sends the failure to initializeUI's catch, which skips tooltips, handlers
            // and data loading and shows the error panel.
            throw e; // Re-throw to the caller
        }
    }
    
    /**
     * The order matters: layout first, then tooltips, then handlers (which dereference all five
     * cards without null checks), then data, and showMainContent runs only if every earlier step
     * succeeded. Unlike initializeWhenReady, this path neither polls for readiness nor starts the
     * 30-second auto-refresh.
     */
    private void initializeUI() {
        logger.debug("=== DashboardController.initializeUI() CALLED ===");        
        
        // Validate essential components
        logger.debug("Component readiness check:");
        // Only logs whether each node was injected; nothing here stops initialization if one is
        // null.
        logger.debug("  loadingOverlay: {}", loadingOverlay != null);
        logger.debug("  mainContent: {}", mainContent != null);
        logger.debug("  generatePlanButton: {}", generatePlanButton != null);
        logger.debug("  practicePlanContainer: {}", practicePlanContainer != null);
        logger.debug("  dueCard: {}", dueCard != null);
        logger.debug("  practiceTimeSpinner: {}", practiceTimeSpinner != null);
        logger.debug("  practiceTimeField: {}", practiceTimeField != null);
        
        // Any exception in these steps goes to showErrorState, which uses the exception message as
        // the detail text.
        try {
            // Initialize responsive layout FIRST
            initializeResponsiveLayout();
            logger.info("✅ initializeResponsiveLayout() completed");
            
            // Setup tooltips after UI is ready
            setupTooltips();
            logger.info("✅ setupTooltips() completed");
            
            // Setup event handlers
            setupEventHandlers();
            logger.info("✅ setupEventHandlers() completed");
            
            // Load initial data
            updateDashboard();
            logger.info("✅ updateDashboard() completed");
            
            // Show main content
            showMainContent();
            logger.info("✅ showMainContent() completed");
            
            logger.info("DashboardController: initializeUI() complete");
        } catch (Exception e) {
            logger.error("ERROR in initializeUI: {}", e.getMessage(), e);
            showErrorState(e.getMessage());
        }
    }
    
    /**
     * Initialize when all components are ready
     */
    private void initializeWhenReady() {
        // Polls every 100 ms until areComponentsReady is true, then wires handlers, loads data,
        // starts the 30-second refresh and reveals the content. It is reached only from the error
        // panel's Retry button and from its own retry timeline.
        try {
            // Check if essential components are initialized
            if (!areComponentsReady()) {
                // Retry after short delay
                if (initializationTimeline != null) {
                    // Stops the previous poll before replacing it, so only one retry is pending at
                    // a time.
                    initializationTimeline.stop();
                }
                initializationTimeline = new Timeline(new KeyFrame(
                    Duration.millis(100),
                    event -> initializeWhenReady()
                ));
                // The timeline has the default single cycle; each tick calls this method again,
                // which schedules the next tick, so polling goes on for as long as any checked
                // component is null.
                initializationTimeline.play();
                return;
            }
            
            // Setup event handlers
            setupEventHandlers();
            
            // Load initial data
            updateDashboard();
            
            // Start auto-refresh
            startAutoRefresh();
            
            // Show main content
            showMainContent();
            
        } catch (Exception e) {
            logger.error("Error initializing dashboard: {}", e.getMessage());
            showErrorState(e.getMessage());
        }
    }
    
    /**
     * Check if all essential components are initialized
     */
    private boolean areComponentsReady() {
        // Only these five nodes are checked; the other stat cards, the count labels and the
        // progress controls are not part of the test.
        return generatePlanButton != null &&
               practicePlanContainer != null &&
               planStatusLabel != null &&
               dueCard != null &&
               todaysPracticeLabel != null;
    }
    
    /**
     * Setup tooltips for dashboard elements
     */
    private void setupTooltips() {
        // Passes the practice-time field, the generate button and all five stat cards to
        // TooltipUtil in one call.
        TooltipUtil.setupDashboardTooltips(
            practiceTimeField,
            generatePlanButton,
            learningPoolCard,
            dueCard,
            upcomingCard,
            consolidatedCard,
            needsVerificationCard
        );
    }
    
    /**
     * Show loading state
     */
    private void showLoadingState() {
        // Setting managed to false removes a hidden node from layout so it takes no space;
        // showMainContent reverses both flags.
        if (loadingOverlay != null) {
            loadingOverlay.setVisible(true);
            loadingOverlay.setManaged(true);
        }
        if (mainContent != null) {
            mainContent.setVisible(false);
            mainContent.setManaged(false);
        }
    }
    
    /**
     * Show main content after loading
     */
    private void showMainContent() {
        // Inverse of showLoadingState: hides and unmanages the overlay, and shows and manages the
        // main content.
        if (loadingOverlay != null) {
            loadingOverlay.setVisible(false);
            loadingOverlay.setManaged(false);
        }
        if (mainContent != null) {
            mainContent.setVisible(true);
            mainContent.setManaged(true);
        }
    }
    
    /**
     * Show error state with retry option
     */
    private void showErrorState(String error) {
        // Shows nothing when the overlay is not injected; in that case the failure only appears in
        // the log.
        if (loadingOverlay != null) {
            // Replace loading indicator with error message
            loadingOverlay.getChildren().clear();
            
            Label errorIcon = new Label("⚠️");
            errorIcon.setStyle("-fx-font-size: 24px;");
            
            Label errorLabel = new Label("Failed to load dashboard");
            errorLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #d32f2f;");
            
            Label errorDetails = new Label(error);
            errorDetails.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            errorDetails.setWrapText(true);
            
            Button retryButton = new Button("Retry");
            // Retry shows the overlay again and goes through initializeWhenReady, which also
            // starts the 30-second auto-refresh once components are ready.
            retryButton.setOnAction(_ -> {
                showLoadingState();
                initializeWhenReady();
            });
            
            // Icon, headline, wrapped detail text and retry button are added in display order; the
            // overlay is then shown and managed so it takes its layout space.
            loadingOverlay.getChildren().addAll(errorIcon, errorLabel, errorDetails, retryButton);
            loadingOverlay.setVisible(true);
            loadingOverlay.setManaged(true);
        }
    }
    
    /**
     * Setup event handlers for UI components
     */
    private void setupEventHandlers() {
        // Practice plan generation
        generatePlanButton.setOnAction(_ -> generatePracticePlan());
        
        // Interactive movement statistics cards
        learningPoolCard.setOnMouseClicked(_ -> showMovementList("learningPool"));
        // Keys passed here are looked up again in showMovementList, which shows an info alert when
        // the key yields an empty list.
        dueCard.setOnMouseClicked(_ -> showMovementList("due"));
        upcomingCard.setOnMouseClicked(_ -> showMovementList("upcoming"));
        consolidatedCard.setOnMouseClicked(_ -> showMovementList("consolidated"));
        needsVerificationCard.setOnMouseClicked(_ -> showMovementList("needsVerification"));
        
        // Set default practice time
        if (practiceTimeField != null) {
            // Both inputs get 60 minutes, so a user who changes nothing generates a one-hour plan.
            practiceTimeField.setText("60"); // Default practice time for initial UI setup
        }
        if (practiceTimeSpinner != null) {
            // Assumes the spinner has a value factory set in FXML; a Spinner with none returns
            // null from getValueFactory.
            practiceTimeSpinner.getValueFactory().setValue(60);
        }
    }
    
    /**
     * Start auto-refresh timer
     */
    private void startAutoRefresh() {
        // Refreshes only the counts and today's minutes every 30 seconds; the session progress and
        // plan list are refreshed by notifications and review results instead.
        refreshTimeline = new Timeline(
            new KeyFrame(Duration.seconds(30), _ -> updateStatistics())
        );
        // Repeats until stopAutoRefresh stops it, which happens through cleanup.
        refreshTimeline.setCycleCount(Timeline.INDEFINITE);
        refreshTimeline.play();
    }
    
    /**
     * Stop auto-refresh timer
     */
    private void stopAutoRefresh() {
        if (refreshTimeline != null) {
            refreshTimeline.stop();
        }
    }
    
    /**
     * Refresh statistics, session progress and the current session display
     */
    private void updateDashboard() {
        // Recounts statistics, then updates the progress bar, then rebuilds the plan list from the
        // current session.
        updateStatistics();
        updateCurrentSession();
        displayCurrentSession();
    }
    
    /**
     * Update statistics cards with latest data using DashboardStatisticsService
     */
    private void updateStatistics() {
        try {
            // Keys are the same category names the cards use; getOrDefault turns a missing key
            // into an empty list, so the label reads 0.
            Map<String, List<PracticeSessionManager.MovementSummary>> categories = 
                dashboardStatisticsService.categorizeMovementsForDashboard();
            
            // Update counts
            learningPoolCountLabel.setText(String.valueOf(categories.getOrDefault("learningPool", List.of()).size()));
            dueCountLabel.setText(String.valueOf(categories.getOrDefault("due", List.of()).size()));
            upcomingCountLabel.setText(String.valueOf(categories.getOrDefault("upcoming", List.of()).size()));
            consolidatedCountLabel.setText(String.valueOf(categories.getOrDefault("consolidated", List.of()).size()));
            needsVerificationCountLabel.setText(String.valueOf(categories.getOrDefault("needsVerification", List.of()).size()));
            
            // Update today's practice stats from DashboardStatisticsService
            int todayMinutes = dashboardStatisticsService.getTodaysTotalPracticeMinutes();
            // For example, 45 minutes reads as "Today's Practice: 45 minutes". If anything above
            // throws, the error is only logged and the labels keep their previous values.
            todaysPracticeLabel.setText(String.format("Today's Practice: %d minutes", todayMinutes));
            
        } catch (Exception e) {
            logger.error("Error updating statistics: {}", e.getMessage());
        }
    }
    
    /**
     * Update current session display
     */
    private void updateCurrentSession() {
        try {
            // The status object carries hasActiveSession plus item and minute totals used for the
            // bar and label.
            PracticeSessionManager.SessionStatus status = sessionManager.getCurrentSessionStatus();
            
            if (status.hasActiveSession) {
                // ProgressBar treats 0 to 1 as a fraction; with 3 of 5 items done and 20 of 45
                // minutes, the label reads "Session Progress: 3/5 items (20/45 min)".
                double progress = status.getProgress();
                sessionProgressBar.setProgress(progress);
                sessionProgressLabel.setText(String.format("Session Progress: %d/%d items (%d/%d min)",
                    status.completedItems, status.totalItems, 
                    status.completedMinutes, status.totalMinutes));
                sessionProgressBar.setVisible(true);
            } else {
                sessionProgressBar.setVisible(false);
                sessionProgressLabel.setText("No active session");
            }
            
        } catch (Exception e) {
            // Errors here are written to planStatusLabel, not to the session progress label.
            planStatusLabel.setText("Error displaying session: " + e.getMessage());
            logger.error("Error message: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Display current practice session
     */
    private void displayCurrentSession() {
        try {
            // The status text counts all items, while displayPracticePlan shows only incomplete
            // ones; with 5 items of which 2 are done, 3 cards appear under "Session loaded - 5
            // items".
            PracticeSessionManager.PracticeSession currentSession = sessionManager.getCurrentSession();
            
            if (currentSession != null) {
                displayPracticePlan(currentSession);
                planStatusLabel.setText("Session loaded - " + currentSession.items.size() + " items");
            } else {
                // Clear containers
                practicePlanContainer.getChildren().clear();
                
                // No active session - show generate prompt
                planStatusLabel.setText("No active session - generate a plan to get started");
            }
            
        } catch (Exception e) {
            planStatusLabel.setText("Error displaying session: " + e.getMessage());
            logger.error("Error message: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Handle generate practice plan button click
     */
    @FXML
    private void generatePracticePlan() {
        // Checks run in order (empty library, then licence, then minutes, then plan type), and
        // each failure shows its own dialog and returns before any plan is built.
        try {
            
            // Require at least one piece in the library
            List<Movement> movements = DataService.getInstance().getAllMovements();
            // Blocks generation when the library holds no movements, before the licence or time
            // input is checked.
            if (movements.isEmpty()) {
                Alert alert = DialogStyleUtil.createInfoAlert("Empty Library", "No Pieces Available",
                    "You need to add pieces to your library before generating a practice plan.\n\nGo to the Library tab to add your first piece.");
                DialogStyleUtil.makeDialogResponsive(alert);
                alert.showAndWait();
                return;
            }
            
            // Plan generation is blocked once the trial has expired without a license
            if (!LicenseConfig.hasFullAccess() && LicenseConfig.isTrialExpired()) {
                Alert alert = DialogStyleUtil.createErrorAlert("Trial Expired", "Premium Feature Required",
                    "Practice plan generation requires a license. Your trial has expired.\n\nPlease close and restart the app to purchase a license.");
                if (ResponsiveUtil.isMobile()) {
                    int screenWidth = MobileTestingConfig.getEffectiveWidth();
                    int screenHeight = MobileTestingConfig.getEffectiveHeight();
                    // With an effective 400 by 800 screen, the dialog prefers 340 by 400 and is
                    // capped at 360 by 450.
                    int dialogWidth = (int) (screenWidth * 0.85);
                    int dialogHeight = (int) (screenHeight * 0.5);
                    alert.getDialogPane().setPrefSize(dialogWidth, dialogHeight);
                    alert.getDialogPane().setMaxSize(dialogWidth + 20, dialogHeight + 50);
                } else {
                    alert.getDialogPane().getStyleClass().add("help-dialog-pane");
                }
                alert.showAndWait();
                return;
            }
            
            // Validate practice time
            int availableMinutes = validateAndGetMinutes();
            // -1 means validateAndGetMinutes has already shown its own error dialog, so nothing
            // more is shown here.
            if (availableMinutes == -1) {
                return; // Validation failed
            }
            
            // Show plan type selection dialog
            Optional<PlanTypeSelectionDialogController.PlanType> result = PlanTypeSelectionDialogController.showDialog();
            
            if (result.isEmpty()) {
                return; // User cancelled
            }
            
            // Every choice other than AUTOMATIC, including any added later, goes to the manual
            // flow.
            if (result.get() == PlanTypeSelectionDialogController.PlanType.AUTOMATIC) {
                generateAutomaticPlan(availableMinutes);
            } else {
                generateManualPlan(availableMinutes);
            }
            
        } catch (Exception e) {
            logger.error("Error message: {}", e.getMessage(), e);
            // Exceptions thrown before or during the chosen flow end up in this modal error alert.
            showError("Failed to generate practice plan: " + e.getMessage());
        }
    }
    
    /**
     * Validate practice time input and return the minutes value
     *
     * Reads from the Spinner when present, otherwise from the TextField
     * @return Validated minutes or -1 if validation failed
     */
    private int validateAndGetMinutes() {
        // Returns a value from 1 to 1000 inclusive, or -1 after showing an error dialog for a
        // missing control, unreadable value, blank text, non-numeric text or out-of-range number.
        int availableMinutes;
        
        // Handle Spinner (mobile) or TextField (desktop) based on what's available
        if (practiceTimeSpinner != null) {
            // Mobile: Get value from Spinner (already validated by control)
            try {
                // Unboxing a null spinner value throws here and is caught, so an empty spinner is
                // reported as a read error.
                availableMinutes = practiceTimeSpinner.getValue();
            } catch (Exception e) {
                DialogStyleUtil.createErrorAlert("Input Error", 
                    "Could not read practice time value").showAndWait();
                return -1;
            }
        } else if (practiceTimeField != null) {
            // Desktop: Validate TextField input
            String availableTimeText = practiceTimeField.getText();
            // Null, empty and whitespace-only text are all treated as missing input.
            if (availableTimeText == null || availableTimeText.trim().isEmpty()) {
                DialogStyleUtil.createErrorAlert("Input Required", 
                    "Please enter the available practice time in minutes").showAndWait();
                return -1;
            }
            
            try {
                // Input is trimmed before parsing, so " 45 " gives 45, while "45.5" or "abc" fail
                // with NumberFormatException.
                availableMinutes = Integer.parseInt(availableTimeText.trim());
            } catch (NumberFormatException e) {
                DialogStyleUtil.createErrorAlert("Invalid Input", 
                    "Please enter a valid number for practice time").showAndWait();
                return -1;
            }
        } else {
            DialogStyleUtil.createErrorAlert("UI Error", 
                "Practice time input control not found").showAndWait();
            return -1;
        }
        
        // Validate range (common for both controls)
        if (availableMinutes <= 0) {
            DialogStyleUtil.createErrorAlert("Invalid Time", 
                "Practice time must be greater than 0 minutes").showAndWait();
            return -1;
        }
        
        if (availableMinutes > 1000) {
            DialogStyleUtil.createErrorAlert("Invalid Time", 
                "Practice time cannot exceed 1000 minutes").showAndWait();
            return -1;
        }
        
        return availableMinutes;
    }
    
    /**
     * Generate automatic plan
     */
    private void generateAutomaticPlan(int availableMinutes) {
        // Disable button and show progress
        generatePlanButton.setDisable(true);
        // The button stays disabled until one of the runLater blocks below re-enables it; this
        // happens on success, on a null plan, on a display error and on any exception.
        planStatusLabel.setText("Generating practice plan...");
        
        // Generate plan in background thread
        Thread planThread = new Thread(() -> {
            try {
                // Generation runs off the FX thread, so every UI change after it, including the
                // dialogs, is wrapped in Platform.runLater.
                PracticeSessionManager.PracticeSession plan = sessionManager.generatePracticeSession(
                    availableMinutes, PracticeSessionManager.SessionType.NORMAL);
                
                // Validate plan before UI update
                if (plan == null) {
                    // A null plan is shown as a generation failure and the thread returns without
                    // sending any notification.
                    Platform.runLater(() -> {
                        DialogStyleUtil.createErrorAlert("Generation Failed", 
                            "Failed to generate practice plan").showAndWait();
                        planStatusLabel.setText("Failed to generate plan");
                        generatePlanButton.setDisable(false);
                    });
                    return;
                }
                
                // Separate validation from UI updates
                Platform.runLater(() -> {
                    try {
                        // On mobile the plan opens in an overlay and the dashboard container is
                        // left unchanged; on desktop it is rendered into the container.
                        if (ResponsiveUtil.isMobile()) {
                            // Open mobile overlay
                            NavigationUtil.getInstance().showOverlay("practicePlan_mobile");
                            planStatusLabel.setText("Practice session opened");
                        } else {
                            // Desktop: display in container
                            displayPracticePlan(plan);
                            planStatusLabel.setText("Practice plan generated successfully!");
                        }
                        
                        // The PLAN_GENERATED notification below is sent after the button is
                        // re-enabled, and this controller's own listener then refreshes the
                        // progress bar.
                        generatePlanButton.setDisable(false);
                        
                        // Notify listeners
                        DataChangeNotifier.notifyChange("PLAN_GENERATED", plan.id);
                        
                    } catch (Exception uiException) {
                        logger.error("Error updating UI: {}", uiException.getMessage(), uiException);
                        DialogStyleUtil.createErrorAlert("Display Error", 
                            "Plan generated but failed to display").showAndWait();
                        planStatusLabel.setText("Plan generated but display failed");
                        generatePlanButton.setDisable(false);
                    }
                });
                
            } catch (Exception e) {
                logger.error("Error message: {}", e.getMessage(), e);
                Platform.runLater(() -> {
                    String errorMsg = e.getMessage();
                    // A null or blank exception message is replaced so the dialog never ends with
                    // an empty reason.
                    if (errorMsg == null || errorMsg.trim().isEmpty()) {
                        errorMsg = "Unknown error occurred during plan generation";
                    }
                    DialogStyleUtil.createErrorAlert("Generation Failed", 
                        "Failed to generate practice plan: " + errorMsg).showAndWait();
                    planStatusLabel.setText("Failed to generate plan");
                    generatePlanButton.setDisable(false);
                });
            }
        });
        // As a daemon, the generator thread does not keep the JVM alive if the app exits
        // mid-generation.
        planThread.setDaemon(true);
        planThread.start();
    }
    
    /**
     * Generate manual plan with piece selection dialogs 
     */
    private void generateManualPlan(int availableMinutes) {
        // Runs on the FX thread and blocks on modal dialogs; no background thread is used for
        // manual plans.
        try {
            // Get piece selection items
            PieceSelectionService selectionService = new PieceSelectionService(dataService);
            // Each movement becomes its own selectable item, and an empty list stops the flow with
            // an error dialog.
            List<PieceSelectionService.PieceSelectionItem> allMovements = selectionService.getAllMovementsAsIndividualItems();
            
            if (allMovements.isEmpty()) {
                DialogStyleUtil.createErrorAlert("No Pieces Available", 
                    "Please add pieces to your repertoire first.").showAndWait();
                return;
            }
            
            // Show piece selection dialog
            Optional<List<Movement>> selected = PieceSelectionDialogController.showDialog(allMovements);
            // A cancelled dialog and an empty selection are treated the same: the method returns
            // with no message.
            if (selected.isEmpty() || selected.get().isEmpty()) {
                return; // User cancelled or no selection
            }
            
            // Create practice session from the selected movements
            createPracticeSessionFromSelection(selected.get(), availableMinutes);
            
        } catch (Exception e) {
            logger.error("Error in manual plan generation: {}", e.getMessage());
            logger.error("Error message: {}", e.getMessage(), e);
            DialogStyleUtil.createErrorAlert("Error", "Failed to generate manual plan: " + e.getMessage()).showAndWait();
        }
    }
    
    /**
     * Create practice session from the selected movements
     */
    private void createPracticeSessionFromSelection(List<Movement> movements, int availableMinutes) {
        // Unlike the automatic flow, the session is created synchronously on the FX thread, and
        // the button is re-enabled on both the success and the failure path.
        try {
            generatePlanButton.setDisable(true);
            planStatusLabel.setText("Creating practice plan...");
            
            // Create the manual session via PracticeSessionManager
            PracticeSessionManager.PracticeSession plan = sessionManager.createManualSession(movements, availableMinutes);
            
            // Mirrors the automatic flow: an overlay on mobile, the container on desktop; the
            // status text on desktop counts every item in the new plan.
            if (ResponsiveUtil.isMobile()) {
                // Open mobile overlay
                NavigationUtil.getInstance().showOverlay("practicePlan_mobile");
                planStatusLabel.setText("Practice session opened");
            } else {
                // Desktop: display in container
                displayPracticePlan(plan);
                planStatusLabel.setText("Manual practice plan created - " + plan.items.size() + " items");
            }
            
            generatePlanButton.setDisable(false);
            
            // Notify listeners
            DataChangeNotifier.notifyChange("PLAN_GENERATED", plan.id);
            
        } catch (Exception e) {
            logger.error("Error message: {}", e.getMessage(), e);
            DialogStyleUtil.createErrorAlert("Error", "Failed to create practice session: " + e.getMessage()).showAndWait();
            generatePlanButton.setDisable(false);
        }
    }
    
    /**
     * Display the incomplete items of a practice session
     * 
     * Handles null sessions, null items and missing movement data by showing
     * info or error labels instead of failing.
     */
    private void displayPracticePlan(PracticeSessionManager.PracticeSession plan) {
        // Checks the container, then the plan, then its items, and stops at the first problem with
        // an info or error label, so it never throws to its caller.
        try {
            
            // Validate container
            if (practicePlanContainer == null) {
                logger.error("CRITICAL: practicePlanContainer is null");
                DialogStyleUtil.createErrorAlert("UI Error", "UI component not initialized properly").showAndWait();
                return;
            }
            
            // Attempt to clear safely
            try {
                // Clearing first ensures each render replaces the previous cards instead of
                // appending to them.
                practicePlanContainer.getChildren().clear();
            } catch (Exception clearError) {
                logger.error("Error clearing container: {}", clearError.getMessage());
                // Continue anyway - clear is not critical
            }
            
            // Validate plan
            if (plan == null) {
                addErrorLabel("Error: Session is null");
                return;
            }
            
            // A null item list and an empty one produce different info messages.
            if (plan.items == null) {
                addInfoLabel("No practice items generated");
                return;
            }
            
            if (plan.items.isEmpty()) {
                addInfoLabel("🎉 You're all set for today!\nNothing left to review. Great job!");
                return;
            }
            
            // Filter incomplete items safely
            List<PracticeSessionManager.SessionItem> incompleteItems;
            try {
                // Drops null and completed items; for items [A done, B, null, C] the result is [B,
                // C].
                incompleteItems = plan.items.stream()
                    .filter(item -> item != null && !item.completed)
                    .collect(Collectors.toList());
            } catch (Exception filterError) {
                logger.error("Error filtering items: {}", filterError.getMessage());
                addErrorLabel("Error processing practice items");
                return;
            }
            
            // All items completed
            
            if (incompleteItems.isEmpty()) {
                addInfoLabel("🎉 All practice items completed!\nGreat job on finishing your session!");
                return;
            }
            
            // Create cards for each incomplete item with error handling
            
            
            for (int i = 0; i < incompleteItems.size(); i++) {
                try {
                    PracticeSessionManager.SessionItem item = incompleteItems.get(i);
                    
                    // Items without a movement id are skipped with only a log entry, so no card or
                    // label appears for them.
                    if (item == null || item.movementId == null) {
                        logger.error("Null item or movementId at index {}", i);
                        continue;
                    }
                    
                    VBox itemCard = createPracticeItemCard(item);
                    
                    // A null card means the template failed to load or an error occurred; an error
                    // label using the 1-based position takes its place.
                    if (itemCard != null) {
                        practicePlanContainer.getChildren().add(itemCard);
                    } else {
                        logger.error("Failed to create card for item {}", i);
                        addErrorLabel("Error displaying practice item #" + (i + 1));
                    }
                    
                } catch (Exception itemError) {
                    logger.error("Error processing item {}: {}", i, itemError.getMessage());
                    addErrorLabel("Error displaying practice item #" + (i + 1));
                    // Continue with next item
                }
            }

            
        } catch (Exception e) {
            logger.error("Error message: {}", e.getMessage(), e);
            
            // Fallback error display
            try {
                // Only runs when the main block threw; clears partial output and shows a single
                // error label instead.
                if (practicePlanContainer != null) {
                    practicePlanContainer.getChildren().clear();
                    addErrorLabel("Critical error displaying practice plan: " + e.getMessage());
                }
            } catch (Exception fallbackError) {
                logger.error("CRITICAL: Fallback error display failed: {}", fallbackError.getMessage());
            }
        }
    }
    
    /**
         * Create a practice item card using FXML template
         */
        private VBox createPracticeItemCard(PracticeSessionManager.SessionItem item) {
            // Returns null for an item without a movement id, and on any load or population error,
            // so the caller can show an error label in its place.
            try {
                if (item == null || item.movementId == null) {
                    return null;
                }

                // Load FXML template
                FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/practiceItemCard_mobile.fxml")
                );
                // A new FXMLLoader per card gives each card its own node tree and namespace; the
                // lookups below find nodes by fx:id, and any id missing from the template yields
                // null, so that part is skipped.
                VBox card = loader.load();

                // Get fresh movement for display
                Movement movement = dataService.getMovement(item.movementId);

                // Populate FXML components
                Label titleLabel = (Label) loader.getNamespace().get("titleLabel");
                Label composerLabel = (Label) loader.getNamespace().get("composerLabel");
                Label movementLabel = (Label) loader.getNamespace().get("movementLabel");
                Label stageBadge = (Label) loader.getNamespace().get("stageBadge");
                Label timeLabel = (Label) loader.getNamespace().get("timeLabel");
                Button practiceButton = (Button) loader.getNamespace().get("practiceButton");

                // Set piece information
                if (movement != null) {
                    // Display movement title
                    String title = movement.getTitle();
                    // The movement is fetched by id on every render, so titles reflect the latest
                    // stored data.
                    if (titleLabel != null) titleLabel.setText(title);
                    
                    // Display composer (if available)
                    if (composerLabel != null) {
                        String composer = movement.getComposer();
                        // Composer is shown only when non-empty; otherwise it is hidden and
                        // unmanaged so it leaves no blank line.
                        if (composer != null && !composer.isEmpty()) {
                            composerLabel.setText(composer);
                            composerLabel.setVisible(true);
                            composerLabel.setManaged(true);
                        } else {
                            composerLabel.setVisible(false);
                            composerLabel.setManaged(false);
                        }
                    }
                    
                    // Display movement name (only if different from title)
                    if (movementLabel != null) {
                        String movementName = movement.getMovementName();
                        // Only show movement name if it exists and is different from title
                        if (movementName != null && !movementName.isEmpty() && !movementName.equals(movement.getTitle())) {
                            movementLabel.setText(movementName);
                            movementLabel.setVisible(true);
                            movementLabel.setManaged(true);
                        } else {
                            movementLabel.setVisible(false);
                            movementLabel.setManaged(false);
                        }
                    }
                } else {
                    // If no movement is found, the card still renders with a placeholder title and
                    // hidden secondary labels.
                    if (titleLabel != null) titleLabel.setText("Unknown Item");
                    if (composerLabel != null) {
                        composerLabel.setVisible(false);
                        composerLabel.setManaged(false);
                    }
                    if (movementLabel != null) {
                        movementLabel.setVisible(false);
                        movementLabel.setManaged(false);
                    }
                }

                // Set item type badge
                if (stageBadge != null) {
                    // A null status defaults to "PRACTICE", and any status is upper-cased, so
                    // "review" shows as "REVIEW".
                    String status = item.status != null ? item.status : "PRACTICE";
                    stageBadge.setText(status.toUpperCase());
                }

                // Set time suggestion
                if (timeLabel != null) {
                    // Duration is shown as stored; for example, 15 gives "Suggested: 15 minutes".
                    timeLabel.setText("Suggested: " + item.duration + " minutes");
                }

                // Set up button action
                if (practiceButton != null) {
                    // The movement is captured when the card is built, so the review uses that
                    // fetched object; a card with no movement shows a data error when pressed.
                    practiceButton.setOnAction(_ -> {
                        if (movement != null) {
                            startMovementReview(movement);
                        } else {
                            DialogStyleUtil.createErrorAlert("Data Error", "Could not find the selected item").showAndWait();
                        }
                    });
                }

                return card;

            } catch (IOException e) {
                // IOException comes from loading the template resource; null makes
                // displayPracticePlan add an error label for this item.
                logger.error("Failed to load practice item card FXML: {}", e.getMessage());
                return null;
            } catch (Exception e) {
                logger.error("Error creating practice item card: {}", e.getMessage());
                return null;
            }
        }
    
    /**
     * Safely add an error label to the container
     */
    private void addErrorLabel(String message) {
        // Appends a wrapped, full-width label styled error-message; failures are logged and
        // swallowed so callers can continue.
        try {
            Label errorLabel = new Label(message);
            errorLabel.getStyleClass().add("error-message");
            errorLabel.setWrapText(true);
            errorLabel.setMaxWidth(Double.MAX_VALUE);
            practicePlanContainer.getChildren().add(errorLabel);
        } catch (Exception e) {
            logger.error("Failed to add error label: {}", e.getMessage());
        }
    }
    
    /**
     * Safely add an info label to the container
     */
    private void addInfoLabel(String message) {
        // Same as addErrorLabel but styled section-subtitle, used for empty, completed and
        // missing-item messages.
        try {
            Label infoLabel = new Label(message);
            infoLabel.getStyleClass().add("section-subtitle");
            infoLabel.setWrapText(true);
            infoLabel.setMaxWidth(Double.MAX_VALUE);
            practicePlanContainer.getChildren().add(infoLabel);
        } catch (Exception e) {
            logger.error("Failed to add info label: {}", e.getMessage());
        }
    }
    
    
    
    
    /**
     * Method to update session after movement review
     */
    private void startMovementReview(Movement movement) {
        // Only a true result from the review dialog changes anything; false or a dismissed dialog
        // leaves the session untouched.
        ReviewDialogController.showDialog(movement, algorithmFactory)
            .ifPresent(result -> {
                if (result) {
                    // Mark session item as complete
                    PracticeSessionManager.SessionStatus status = sessionManager.getCurrentSessionStatus();
                    // Completion is recorded and PRACTICE_ITEM_COMPLETED is sent only when a
                    // session is active; the dashboard is refreshed either way.
                    if (status.hasActiveSession) {
                        // The id comes from the current session; getCurrentSessionId returns null
                        // only when the session manager has no current session.
                        String sessionId = getCurrentSessionId();
                        // Marks the plan item for this movement as complete through the algorithm
                        // factory, keyed by session id and movement id.
                        algorithmFactory.updatePlanItemCompletion(
                            sessionId, 
                            movement.getId(), 
                            true);
                    
                        // Notify listeners
                        DataChangeNotifier.notifyChange("PRACTICE_ITEM_COMPLETED", movement.getId());
                    }
                    
                    // Recounts statistics and redraws progress and the plan list before deciding
                    // whether to show the completion dialog.
                    updateDashboard();
                    
                    // Check if session is complete
                    if (status.isComplete()) {
                        showSessionCompleteDialog();
                    } else {
                        // Refresh practice plan display
                        displayCurrentSession();
                    }
                }
            });
    }
    
    /**
     * Get current session ID for updating
     */
    private String getCurrentSessionId() {
        // Returns null when there is no current session.
        PracticeSessionManager.PracticeSession currentSession = sessionManager.getCurrentSession();
        return currentSession != null ? currentSession.id : null;
    }
    
    /**
     * Show session complete dialog
     */
    private void showSessionCompleteDialog() {
        // Reads a fresh status when shown and reports the total item count with completed minutes,
        // not the planned total minutes.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Session Complete");
        alert.setHeaderText("🎉 Practice Session Complete!");
        
        PracticeSessionManager.SessionStatus status = sessionManager.getCurrentSessionStatus();
        String message = String.format(
            "Great job! You completed all %d items in your practice session.\n\n" +
            "Total practice time: %d minutes",
            status.totalItems, status.completedMinutes);
        
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Show movement list for a specific category
     */
    private void showMovementList(String category) {
        // Categories are recomputed on each click, so the list reflects current data even if the
        // card count was drawn up to 30 seconds earlier.
        try {
            Map<String, List<PracticeSessionManager.MovementSummary>> categories = 
                dashboardStatisticsService.categorizeMovementsForDashboard();
            // An unknown key gives an empty list, which leads to an info alert rather than an
            // empty dialog.
            List<PracticeSessionManager.MovementSummary> movements = categories.getOrDefault(category, List.of());
            
            if (movements.isEmpty()) {
                // The raw key appears in messages, for example "No movements in learningPool
                // category" or a dialog titled "due Movements".
                showInfo("No movements in " + category + " category");
                return;
            }
            
            // Convert to display strings
            List<String> movementNames = movements.stream()
                .map(m -> m.getFullDescription())
                .collect(Collectors.toList());
            
            // Create and show list dialog using DialogStyleUtil
            Dialog<Void> dialog = DialogStyleUtil.createSimpleListDialog(
                category + " Movements",
                "Movements in " + category + " category", 
                movementNames
            );
            
            DialogStyleUtil.makeDialogResponsive(dialog);
            dialog.showAndWait();
            
        } catch (Exception e) {
            showError("Failed to load movement list: " + e.getMessage());
            logger.error("Error loading movement list for category {}: {}", category, e.getMessage(), e);
        }
    }
    
    /**
     * Handle data change notifications
     */
    @Override
    public void onDataChanged(String changeType, String entityId) {
        // changeType must be non-null, since switching on a null String throws; types with no case
        // are ignored, and each handled case defers its UI work with runLater.
        switch (changeType) {
            // A loaded plan redraws the list first, then the progress bar.
            case "PLAN_LOADED":
                Platform.runLater(() -> {
                    displayCurrentSession();
                    updateCurrentSession();
                });
                break;
                
            // Only the progress bar is refreshed, since the generating path has already rendered
            // the plan on desktop or opened the overlay on mobile.
            case "PLAN_GENERATED":
                Platform.runLater(this::updateCurrentSession);
                break;
                
            // A new review changes the counts and may change item completion, so statistics and
            // the plan list are refreshed; the progress bar is not.
            case "PRACTICE_REVIEW_ADDED":
                Platform.runLater(() -> {
                    updateStatistics();
                    displayCurrentSession(); // Real-time update
                });
                break;
                
            // Redraws the list without the completed item, then updates the progress bar and its
            // label.
            case "PRACTICE_ITEM_COMPLETED":
                Platform.runLater(() -> {
                    displayCurrentSession();
                    updateCurrentSession();
                });
                break;
                
            // Algorithms are reinitialized before the recount so the categories reflect the new
            // settings.
            case "SETTINGS_CHANGED":
                Platform.runLater(() -> {
                    algorithmFactory.reinitializeAlgorithms();
                    updateStatistics();
                });
                break;
        }
    }
    
    /**
     * Cleanup resources when controller is destroyed
     */
    public void cleanup() {
        // Must be called by whoever discards this controller; it stops the refresh and poll
        // timelines and unregisters the change listener.
        stopAutoRefresh();
        if (initializationTimeline != null) {
            initializationTimeline.stop();
        }
        DataChangeNotifier.removeListener(this);
    }
    
    // Helper methods
    private void showError(String message) {
        // Modal error alert with no header, so only the message text is shown below the title.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Informational counterpart of showError, with the same responsive styling and no header.
     */
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        DialogStyleUtil.makeDialogResponsive(alert);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
