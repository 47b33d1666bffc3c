/*
 * Loads stored Settings from the DataService singleton into spinners and a checkbox when the FXML
 * view initializes, attaches tooltips and shows the license status. Saving checks that each
 * phase's maximum is at least its minimum and that phases do not overlap. It then copies the
 * control values onto a freshly loaded Settings, persists it, pushes it to the practice algorithm
 * factory and broadcasts SETTINGS_CHANGED. Export and import pass a user-chosen JSON file to the
 * DataService, and import asks for confirmation first. The about dialog and a two-level help
 * dialog are built in code, and the help topic links swap content inside one stored dialog, so
 * mainHelpContent and currentHelpDialog are shared between onShowHelp and the link handlers.
 */
package com.allevio.controller;

import com.allevio.AlleVioApp;
import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.model.Settings;
import com.allevio.service.DataService;
import com.allevio.util.Config;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.InputValidationUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.MobileTestingConfig;
import com.allevio.util.ResponsiveUtil;
import com.allevio.util.TooltipUtil;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data-change listener in initialize, so it receives every broadcast change type,
 * including the SETTINGS_CHANGED it sends itself; only license changes are acted on.
 */
public class SettingsController implements Initializable, DataChangeNotifier.DataChangeListener {

    @FXML private Button exportButton;
    @FXML private Button importButton;
    
    // Algorithm settings - matching FXML fx:id
    @FXML private Spinner<Integer> phase1MinSpinner;
    /**
     * Every phase spinner may be null if the loaded layout lacks it, so each read and write below
     * is guarded, and a missing spinner leaves the matching Settings field unchanged on save.
     */
    @FXML private Spinner<Integer> phase1MaxSpinner;
    @FXML private Spinner<Integer> phase2MinSpinner;
    @FXML private Spinner<Integer> phase2MaxSpinner;
    @FXML private Spinner<Integer> phase3MinSpinner;
    @FXML private Spinner<Integer> phase3MaxSpinner;
    /**
     * Mirrors Settings.schedulingPaused; on save, its state also decides whether pauseStartDate is
     * set or cleared.
     */
    @FXML private CheckBox pauseSchedulingBox;
    @FXML private Button saveSettingsButton;
    @FXML private Button aboutButton;
    @FXML private Button helpButton;
    
    // Concert priority settings
    @FXML private Spinner<Integer> concertPrioritySpinner;
    /**
     * Holds nonConcertMinPercent, from 0 to 50 in steps of 5.
     */
    @FXML private Spinner<Integer> nonConcertSpinner;
    
    // License controls
    @FXML private Label licenseStatusLabel;
    /**
     * licenseStatusLabel above is written only by updateLicenseStatus, which runs at startup and
     * on LICENSE_STATUS_CHANGED notifications.
     */
    @FXML private Button enterLicenseButton;

    /**
     * Assigned in initialize, so it is null until the FXML loader has called that method; every
     * handler depends on this.
     */
    private DataService dataService;
    /**
     * Rebuilt on each onShowHelp call; the Back button in a topic view puts this same node back
     * instead of building a new menu.
     */
    private VBox mainHelpContent; // Store the main help dialog content
    /**
     * Assigned in onShowHelp after the topic links are created; link handlers read it only when
     * clicked, by which time it has been set.
     */
    private Alert currentHelpDialog; // Store the help dialog for content switching
    
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    /**
     * dataService must be assigned before initializeAlgorithmSettings, because that method loads
     * Settings through it.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dataService = DataService.getInstance();
        
        // Register for data change notifications
        DataChangeNotifier.addListener(this);
        
        initializeAlgorithmSettings();
        setupTooltips();
        updateLicenseStatus();
    }

    /**
     * Each spinner gets a value factory with fixed bounds: phase 1 from 1 to 30, phase 2 from 1 to
     * 60, phase 3 from 1 to 90, all stepping by 1. JavaFX's IntegerSpinnerValueFactory falls back
     * to the minimum when the initial value is outside its bounds. For example, a stored
     * phase1MinDays of 45 would show as 1 and would be saved as 1 on the next save.
     */
    private void initializeAlgorithmSettings() {
        Settings currentSettings = dataService.loadSettings();
        // Logs the whole Settings object through its toString at info level on every view
        // initialization.
        logger.info("Initialize Algorithm Settings in Settings Controller {}", currentSettings.toString());
        
        // Phase days settings with bounds validation and integer formatting
        if (phase1MinSpinner != null) {
            // Bounds are fixed here and not read from Settings, so validatePhaseSettings only
            // needs to check ordering between spinners.
            phase1MinSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 30, 
                currentSettings.phase1MinDays, 1));
            InputValidationUtil.applyIntegerOnlyFormatter(phase1MinSpinner);
        }
        if (phase1MaxSpinner != null) {
            phase1MaxSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 30, 
                currentSettings.phase1MaxDays, 1));
            InputValidationUtil.applyIntegerOnlyFormatter(phase1MaxSpinner);
        }
        if (phase2MinSpinner != null) {
            phase2MinSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 60, 
                currentSettings.phase2MinDays, 1));
            InputValidationUtil.applyIntegerOnlyFormatter(phase2MinSpinner);
        }
        if (phase2MaxSpinner != null) {
            phase2MaxSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 60, 
                currentSettings.phase2MaxDays, 1));
            InputValidationUtil.applyIntegerOnlyFormatter(phase2MaxSpinner);
        }
        if (phase3MinSpinner != null) {
            phase3MinSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 90, 
                currentSettings.phase3MinDays, 1));
            InputValidationUtil.applyIntegerOnlyFormatter(phase3MinSpinner);
        }
        if (phase3MaxSpinner != null) {
            phase3MaxSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 90, 
                currentSettings.phase3MaxDays, 1));
            InputValidationUtil.applyIntegerOnlyFormatter(phase3MaxSpinner);
        }
        
        // The checkbox shows only the flag; pauseStartDate is not displayed and is maintained only
        // in onSaveSettings.
        if (pauseSchedulingBox != null) {
            pauseSchedulingBox.setSelected(currentSettings.schedulingPaused);
        }
        
        // Initialize concert priority settings
        if (concertPrioritySpinner != null) {
            // The concert boost runs from 100 to 2000 in steps of 100, so arrow clicks move in
            // whole hundreds from the stored value.
            concertPrioritySpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                100, 2000, currentSettings.concertPriorityBoost, 100));
        }
        if (nonConcertSpinner != null) {
            nonConcertSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0, 50, currentSettings.nonConcertMinPercent, 5));
        }
    }
    
    /**
     * Passes the controls as they are, including any that are null, plus a literal null as the
     * last settings argument.
     */
    private void setupTooltips() {
        // Setup tooltips using centralized utility
        TooltipUtil.setupSettingsTooltips(
            concertPrioritySpinner, nonConcertSpinner,
            saveSettingsButton, exportButton, importButton, null
        );
        
        TooltipUtil.setupSRSTooltips(
            phase1MinSpinner, phase1MaxSpinner, phase2MinSpinner, phase2MaxSpinner,
            phase3MinSpinner, phase3MaxSpinner, pauseSchedulingBox
        );
    }

    /**
     * Validation runs first and shows its own error dialog, so a false result just returns without
     * saving or showing a second dialog. Once the checks pass, the values are written, persisted,
     * pushed to the algorithm factory and announced, in that order, before the success dialog.
     */
    @FXML
    private void onSaveSettings() {
        try {
            // Validate phase settings before saving
            if (!validatePhaseSettings()) {
                return;
            }
            
            // Starts from the currently stored Settings rather than a new object, so fields that
            // have no control on this screen keep their saved values.
            Settings settings = dataService.loadSettings();
            
            // Update the SRS phase settings
            if (phase1MinSpinner != null) settings.phase1MinDays = phase1MinSpinner.getValue();
            if (phase1MaxSpinner != null) settings.phase1MaxDays = phase1MaxSpinner.getValue();
            if (phase2MinSpinner != null) settings.phase2MinDays = phase2MinSpinner.getValue();
            if (phase2MaxSpinner != null) settings.phase2MaxDays = phase2MaxSpinner.getValue();
            if (phase3MinSpinner != null) settings.phase3MinDays = phase3MinSpinner.getValue();
            if (phase3MaxSpinner != null) settings.phase3MaxDays = phase3MaxSpinner.getValue();
            
            // pauseStartDate is set to today's ISO date (YYYY-MM-DD) only when pausing starts and
            // no date exists yet. Saving again while still paused keeps the first pause date, and
            // unticking the box clears it.
            if (pauseSchedulingBox != null) {
                settings.schedulingPaused = pauseSchedulingBox.isSelected();
                if (settings.schedulingPaused && settings.pauseStartDate == null) {
                    settings.pauseStartDate = LocalDate.now().toString();
                }
                if (!settings.schedulingPaused && settings.pauseStartDate != null) {
                    settings.pauseStartDate = null;
                }
            }
            
            // Concert priority settings
            if (concertPrioritySpinner != null) settings.concertPriorityBoost = concertPrioritySpinner.getValue();
            if (nonConcertSpinner != null) settings.nonConcertMinPercent = nonConcertSpinner.getValue();
            
            // Persisting comes before the factory update and the notification, so listeners that
            // reload settings in response see the saved values.
            dataService.saveSettings(settings);
            
            // Update the algorithm factory with new settings
            PracticeAlgorithmFactory.getInstance(dataService).updateSettings(settings);
            
            // Notify listeners that settings changed
            DataChangeNotifier.notifyChange("SETTINGS_CHANGED", null);

            showInfo("Settings saved successfully!");
        } catch (Exception e) {
            // Any exception from loading, saving, the factory update or a listener ends up here.
            // The user then sees only its message, and steps that had already finished, such as
            // the save, are not undone.
            showError("Failed to save settings: " + e.getMessage());
        }
    }

    /**
     * Validates phase settings to ensure logical consistency
     * @return true if validation passes, false otherwise
     */
    private boolean validatePhaseSettings() {
        // Check that max days >= min days for each phase
        if (phase1MinSpinner != null && phase1MaxSpinner != null) {
            // Checks stop at the first failure, so only one error dialog appears even if several
            // ranges are wrong. For example, a phase 1 min of 12 and max of 10 fails here before
            // any later check runs.
            if (phase1MaxSpinner.getValue() < phase1MinSpinner.getValue()) {
                showError("Phase 1: Maximum days must be greater than or equal to minimum days");
                return false;
            }
        }
        
        // Equal minimum and maximum is allowed; only a maximum strictly below the minimum is
        // rejected.
        if (phase2MinSpinner != null && phase2MaxSpinner != null) {
            if (phase2MaxSpinner.getValue() < phase2MinSpinner.getValue()) {
                showError("Phase 2: Maximum days must be greater than or equal to minimum days");
                return false;
            }
        }
        
        if (phase3MinSpinner != null && phase3MaxSpinner != null) {
            if (phase3MaxSpinner.getValue() < phase3MinSpinner.getValue()) {
                showError("Phase 3: Maximum days must be greater than or equal to minimum days");
                return false;
            }
        }
        
        // Check that phases don't overlap
        if (phase1MaxSpinner != null && phase2MinSpinner != null) {
            // Phase ranges must not touch: a phase 1 max of 10 with a phase 2 min of 10 is
            // rejected because 10 >= 10, while a phase 2 min of 11 passes.
            if (phase1MaxSpinner.getValue() >= phase2MinSpinner.getValue()) {
                showError(String.format("Phase 1 maximum (%d) must be less than Phase 2 minimum (%d)", 
                    phase1MaxSpinner.getValue(), phase2MinSpinner.getValue()));
                return false;
            }
        }
        
        // Phase 1 and phase 3 are never compared directly; their separation follows from the two
        // adjacent checks together.
        if (phase2MaxSpinner != null && phase3MinSpinner != null) {
            if (phase2MaxSpinner.getValue() >= phase3MinSpinner.getValue()) {
                showError(String.format("Phase 2 maximum (%d) must be less than Phase 3 minimum (%d)", 
                    phase2MaxSpinner.getValue(), phase3MinSpinner.getValue()));
                return false;
            }
        }
        
        return true;
    }

    /**
     * Blocks on the license entry dialog owned by the primary stage. The status label is not
     * refreshed here; it is updated only when a LICENSE_STATUS_CHANGED notification arrives
     * through onDataChanged.
     */
    @FXML
    private void onEnterLicense() {
        LicenseConfig.LicenseResult result = LicenseEntryDialogController.showDialog(
            AlleVioApp.getPrimaryStage());
        
        // A null result, or one that is not both valid and active, closes silently with no
        // message.
        if (result != null && result.isValid && result.isActive) {
            // License was activated, show success message
            Alert alert = DialogStyleUtil.createInfoAlert("License Activated", 
                "Welcome to Repertoire Manager Pro", 
                "Your license has been activated for: " + result.userEmail);
            DialogStyleUtil.makeDialogResponsive(alert);
            alert.showAndWait();
        }
    }

    @FXML
    private void onExportData() {
        exportData();
    }

    @FXML
    private void onImportData() {
        importData();
    }

    /**
     * A cancelled save dialog returns null and nothing happens; otherwise the outcome depends only
     * on the boolean returned by dataService.exportData.
     */
    private void exportData() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Repertoire Data");
        // The suggested name has the pattern repertoire-backup-YYYY-MM-DD.json, using today's date
        // in ISO local format.
        fileChooser.setInitialFileName("repertoire-backup-" + 
            LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE) + ".json");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("JSON Files", "*.json"));

        File file = fileChooser.showSaveDialog(AlleVioApp.getPrimaryStage());
        if (file != null) {
            // The full absolute path is shown on success so the user can find the backup.
            if (dataService.exportData(file)) {
                showInfo("Data exported successfully to:\n" + file.getAbsolutePath());
            } else {
                showError("Failed to export data.");
            }
        }
    }

    /**
     * The file chooser opens only after the confirmation dialog is accepted. Declining, or closing
     * the confirmation, returns without touching any data.
     */
    private void importData() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("Import Data");
        confirmAlert.setHeaderText("This will replace all existing data!");
        confirmAlert.setContentText("Are you sure you want to import data? " +
            "This action cannot be undone.\n\n" +
            "Recommendation: Export your current data first as a backup.");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        // Closing the dialog without a button leaves the Optional empty, and Cancel is not OK, so
        // both take the no-import path.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Import Repertoire Data");
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("JSON Files", "*.json"));

            File file = fileChooser.showOpenDialog(AlleVioApp.getPrimaryStage());
            if (file != null) {
                // No change notification is sent from here after a successful import; the success
                // message asks the user to restart instead.
                if (dataService.importData(file)) {
                    showInfo("Data imported successfully!\n\n" +
                            "Please restart the application to see all changes.");
                } else {
                    showError("Failed to import data.");
                }
            }
        }
    }
    
    /**
     * Guarded because the label may be absent from the layout; it is called from initialize and
     * from onDataChanged.
     */
    private void updateLicenseStatus() {
        if (licenseStatusLabel != null) {
            licenseStatusLabel.setText(LicenseConfig.getLicenseStatusString());
        }
    }
    
    /**
     * Only the change type is examined; entityId is ignored, and all other types, including
     * SETTINGS_CHANGED, are dropped.
     */
    @Override
    public void onDataChanged(String changeType, String entityId) {
        if ("LICENSE_STATUS_CHANGED".equals(changeType)) {
            updateLicenseStatus();
        }
    }

    /**
     * Modal and blocking, so the calling handler continues only after the user closes it; the null
     * header leaves only the message body.
     */
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Same blocking behaviour as showInfo; every validation and failure path reports through this
     * method.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    @FXML
    private void onShowAbout() {
        // Combines the app name, version and description from Config with a fixed support line
        // into one block of text separated by blank lines.
        String aboutText = String.format(
            "%s\n\nVersion: %s\n\n%s\n\nFor technical support: %s\n\n© 2025 Example Studio", 
            Config.APP_NAME, Config.APP_VERSION, Config.APP_DESCRIPTION, "support@repertoire-manager.example"
        );
        Alert aboutDialog = DialogStyleUtil.createInfoAlert("About Repertoire Manager", aboutText);
        
        // Apply responsive styling for mobile compatibility
        if (ResponsiveUtil.isMobile()) {
            // On mobile the dialog is sized from the effective screen size: preferred 85% of the
            // width and 50% of the height, with the maximum 20 and 50 pixels larger. For example,
            // a 400x800 effective screen gives a preferred size of 340x400 and a maximum of
            // 360x450, with the fractions truncated by the int casts.
            int screenWidth = MobileTestingConfig.getEffectiveWidth();
            int screenHeight = MobileTestingConfig.getEffectiveHeight();
            int dialogWidth = (int)(screenWidth * 0.85);
            int dialogHeight = (int)(screenHeight * 0.5);
            aboutDialog.getDialogPane().setPrefSize(dialogWidth, dialogHeight);
            // Desktop sizing is left to the help-dialog-pane CSS class, which this dialog shares
            // with the help styling.
            aboutDialog.getDialogPane().setMaxSize(dialogWidth + 20, dialogHeight + 50);
        } else {
            // Use CSS class for uniform sizing on desktop
            aboutDialog.getDialogPane().getStyleClass().add("help-dialog-pane");
        }
        
        aboutDialog.showAndWait();
    }
    
    /**
     * Builds a new menu VBox on every call and stores it together with the new dialog in fields.
     * The link handlers read those fields when clicked, so the dialog field must be assigned
     * before showAndWait; that order is kept because the links are created first and clicked only
     * while the dialog is showing.
     */
    @FXML
    private void onShowHelp() {
        // Initialize the main help content
        mainHelpContent = new VBox();
        mainHelpContent.getStyleClass().add("help-dialog-content");
        
        Label instruction = new Label("Click on any topic below for detailed help:");
        instruction.getStyleClass().add("help-instruction");
        instruction.setWrapText(true);
        
        VBox linksBox = new VBox();
        linksBox.getStyleClass().add("help-links-container");
        
        // Check if we're on mobile and make it compact
        if (ResponsiveUtil.isMobile()) {
            // Mobile gets tighter spacing and padding set in code; on desktop these come only from
            // the style classes.
            mainHelpContent.setSpacing(10);
            linksBox.setSpacing(8);
            mainHelpContent.setPadding(new Insets(15));
        }
        
        // Each topic link carries its full help text as a plain string, which is shown in a
        // wrapping label when the link is clicked.
        linksBox.getChildren().addAll(
            createHelpLink("📚 Getting Started", 
                "Welcome to Repertoire Manager!\n\n" +
                "Repertoire Manager helps you maintain and expand your memorised music repertoire using spaced repetition principles.\n\n" +
                "Quick Setup (5 minutes):\n" +
                "1. Add your first piece in the Library tab\n" +
                "2. Mark it as 'MASTERED' when you know it well, or as learning when you want to learn it now.\n" +
                "When you just want to add it as a piece to learn in the future, mark it candidate" +
                "3. Check the Dashboard and generate your practice plan\n" +
                "4. Complete practice sessions and review pieces with memory percentages and flow/tempo percentages\n" +
                "5. Watch your repertoire grow over time!\n\n" +
                "Core Concept - Spaced Repetition:\n" +
                "When you master a piece, the app schedules it for review after a few days. " +
                "If your memory retention is high (80-100%), the next review is scheduled further out. " +
                "If your retention is low (0-60%), it comes back sooner. This keeps everything fresh with minimal effort.\n\n" +
                "Stages of Learning:\n" +
                "• CANDIDATE: Wishlist pieces you want to learn someday\n" +
                "• LEARNING: Pieces you're currently working on memorizing\n" +
                "• MASTERED: Pieces you know well (entered into spaced repetition system)\n"
            ),
            createHelpLink("🎯 Dashboard", 
                "Your Practice Dashboard:\n" +
                "The Dashboard shows your daily practice plan organised into 'buckets' - groups of pieces scheduled.\n\n" +
                "Understanding the Buckets:\n" +
                "• Learning Pool: Pieces currently in LEARNING stage, not yet in spaced repetition\n" +
                "• Needs Verification: Mastered pieces that haven't been reviewed yet (need first review). after that, they will enter the spaced repetition engine\n" +
                "• Due: Pieces in spaced repetition that are due for review\n" +
                "• Upcoming: Pieces scheduled for future reviews within the practice window\n" +
                "• Well-Consolidated: 90+ day pieces maintaining perfect retention scores\n\n" +
                "Practice Session Workflow:\n" +
                "1. Click on a bucket to see the pieces\n" +
                "2. Choose 'Let App Choose' for automatic selection or 'Manual Selection'\n" +
                "3. Practice each piece in the session\n" +
                "4. Rate memory retention (0-100%) and tempo flow (0-100%)\n" +
                "5. Mark as 'Concert Ready' if performance-ready\n" +
                "6. The app schedules the next review based on your memory percentage\n\n" +
                "Review Metrics Explained:\n" +
                "• Memory Retention: How well you remembered the piece (0-100%)\n" +
                "• Tempo Flow: Consistency of tempo and musical flow (0-100%)\n" +
                "• Concert Ready: Boolean flag for performance readiness\n" +
                "• Higher memory percentages = longer intervals until next review\n" +
                "• Lower percentages = shorter intervals for more frequent practice"
            ),
            createHelpLink("📖 Library", 
                "Managing Your Music Library:\n" +
                "The Library is where you add, organise, and track all your musical pieces.\n\n" +
                "Adding New Pieces:\n" +
                "• Click 'Add Piece' to create a new entry\n" +
                "• Enter composer, title, and duration for each movement\n" +
                "• For single movements: leave movement name empty\n" +
                "• For multi-movement works: specify number of movements and name each one\n" +
                "• Set initial stage (CANDIDATE, LEARNING, MASTERED)\n" +
                "• For MASTERED pieces: specify when you mastered them using the timeframe dropdown\n" +
                "Single vs Multi-Movement Works:\n" +
                "• Single Movement: Standalone pieces\n" +
                "• Multi-Movement: Sonatas, concertos, suites etc. with multiple movements\n" +
                "• Each movement has its own practice history and duration\n" +
                "• The app tracks progress and scheduling for each movement separately\n" +
                "• Multi-movement works show as 'mastered' or 'learning' only when ALL movements are mastered or in the learning category\n\n" +
                "Stage Management:\n" +
                "• CANDIDATE: Wishlist pieces for future learning\n" +
                "• LEARNING: Currently working on memorising or perfecting\n" +
                "• MASTERED: Know it well, ready for spaced repetition maintenance\n" +
                "Categories:\n" +
            	"• Default Category: Standard repertoire\n" +
            	"• Concert Preparation Category: Concert preparation pieces (get extra practice priority)\n\n" +
                "Library Organization Tips:\n" +
                "• Use consistent composer name formatting\n" +
                "• Include duration for accurate practice time estimates\n" +
                "• Use search and filter features to find pieces quickly\n" +
                "• Search works on both composer names and piece titles"
            ),
            createHelpLink("🎼 Concerts", 
                "Concert Planning & Preparation:\n" +
                "The Concerts section helps you prepare for performances and track concert history.\n\n" +
                "Adding Concerts:\n" +
                "• Click 'Add Concert' to create a new performance\n" +
                "• Set the date, venue, and concert name\n" +
                "• Add pieces to the program from your library\n" +
                "• The app automatically sets these pieces to Concert Preparation category (CONCERT_PREPARATION)\n" +
                "• Concert pieces get extra attention in practice plan generation\n\n" +
                "Concert Preparation Features:\n" +
                "• Pieces in upcoming concerts appear in practice buckets with higher priority\n" +
                "• Concert preparation category receives massive priority boost (1000+ points)\n" +
                "• Additional priority boost for pieces with fragile memory (below 90%) in concerts\n" +
                "• Automatic scheduling ensures concert pieces get sufficient preparation time\n" +
                "• Track preparation progress through memory retention percentages\n\n" +
                "Concert Review Workflow:\n" +
                "• After a concert, review the entire performance\n" +
                "• Rate overall satisfaction (0-100%)\n" +
                "• System creates UserReviews for all pieces in the program\n" +
                "• Pieces automatically transition to MASTERED stage if they were LEARNING\n" +
                "• Spaced repetition scheduling begins for newly mastered pieces\n" +
                "• Multi-movement works: if one movement is in concert, ALL movements are marked as mastered\n\n" +
                "Concert Status Tracking:\n" +
                "• Upcoming: Concerts in the future (date is today or later)\n" +
                "• Past: Concerts that have already occurred (whether reviewed or not)\n" +
                "• Reviewed: Past concerts where satisfaction ratings have been recorded\n" +
                "• Needs Review: Past concerts that haven't been reviewed yet\n" +
                "• The app tracks which pieces were performed and when\n" +
                "• Concert history helps plan future programs and track performance experience\n\n" +
                "Category Management After Performance:\n" +
                "• If piece is in other upcoming concerts: stays in CONCERT_PREPARATION\n" +
                "• If piece has no other concerts: returns to DEFAULT category\n" +
                "• This ensures pieces get concert-level priority only when needed"
            ),
            createHelpLink("📊 Statistics", 
                "Understanding Your Progress:\n" +
                "The Statistics section provides insights into your practice habits and time investment across your repertoire.\n\n" +
                "Key Metrics:\n" +
                "• Practice Time Analysis: Total minutes practiced today, last 7 days, last 30 days, and all-time\n" +
                "• Practice Activity by Piece: Time breakdown for complete works (multi-movement pieces grouped together)\n" +
                "• Practice Activity by Movement: Individual movement practice statistics\n" +
                "• Interactive Time Filtering: Click stat cards to filter tables by time period (Today/7 Days/30 Days/All Time)\n\n" +
                "Available Data Views:\n" +
                "• Aggregate Summary: Overall practice totals across different time periods\n" +
                "• By Piece View: Complete works with accumulated practice time from all movements\n" +
                "• By Movement View: Individual movement statistics with detailed breakdowns\n" +
                "• Active filtering shows only pieces/movements with practice activity in selected period\n\n" +
                "Data Export and Analysis:\n" +
                "• Export practice statistics to CSV format for external analysis\n" +
                "• Data includes practice times, dates, and movement details\n" +
                "• Useful for tracking long-term practice patterns and time allocation\n\n" +
                "Understanding the Display:\n" +
                "• Tables show movements/pieces with actual practice activity only\n" +
                "• Multi-movement works are grouped by piece title for easier analysis\n" +
                "• Time periods are calculated from today backward (e.g., 'Last 7 Days' includes today)\n" +
                "• Default view shows 'Today' filter to highlight current practice activity\n\n" +
                "Note: The Statistics section focuses on practice time analysis rather than performance metrics. " +
                "For memory retention, tempo flow, and spaced repetition data, check individual pieces in the Library section."
            ),
            createHelpLink("⚙️ Settings", 
                "Spaced Repetition Algorithm Settings:\n" +
                "The app uses a sophisticated spaced repetition system with configurable intervals.\n\n" +
                "SRS Phase Intervals (First 90 Days):\n" +
                "Newly mastered pieces go through three phases of memory consolidation:\n" +
                "• Phase 1 (Days 0-30): Critical consolidation period with frequent reviews\n" +
                "• Phase 2 (Days 31-60): Stabilization phase with moderate spacing\n" +
                "• Phase 3 (Days 61-90): Transition to long-term maintenance intervals\n" +
                "• After 90 days: Pieces enter FSRS-based (Free Spaced Repetition Scheduler) long-term scheduling\n\n" +
                "Customizing Phase Intervals:\n" +
                "• Set minimum and maximum days for each phase\n" +
                "• Actual intervals are randomized within your ranges\n" +
                "• Memory-based selection: ≥90% memory gets upper range + bonus, 80-89% gets full range, <80% gets minimum\n" +
                "• Shorter intervals = more frequent practice, better retention\n" +
                "• Longer intervals = more efficient, but requires stronger initial memorization\n\n" +
                "Long-Term Scheduling (90+ Days):\n" +
                "• Uses FSRS (Free Spaced Repetition Scheduler) algorithm\n" +
                "• Adapts to your individual memory retention patterns\n" +
                "• System learns difficulty and stability for specific pieces over time\n" +
                "• Higher memory percentages = longer intervals, lower percentages = shorter intervals for recovery\n" +
                "• Intervals calculated using stability and retrievability target (default 90%)\n\n" +
                "Global Pause Feature:\n" +
                "• Use 'Pause all scheduling' during travel, illness, or planned breaks\n" +
                "• Prevents pieces from becoming overdue while you're away\n" +
                "• Resume normal scheduling when you return to practice\n" +
                "• Useful for planned vacations, exam periods, or injury recovery\n\n" +
                "Data Management:\n" +
                "• Export Data: Creates JSON backup with all movements, concerts, and user reviews\n" +
                "• Import Data: Replaces ALL existing data with backup file contents\n" +
                "• Warning: Import completely replaces current data - export first as backup\n" +
                "• Application restart recommended after importing to see all changes\n" +
                "• Regular backups protect against data loss\n\n" +
                "Common Troubleshooting:\n" +
                "• No pieces in dashboard: Ensure you have MASTERED pieces (not just LEARNING or CANDIDATE)\n" +
                "• Pieces not appearing for review: Check if Global Pause is enabled\n" +
                "• Memory retention not updating: Complete practice sessions with proper memory/flow ratings\n" +
                "• Scheduling seems incorrect: Verify SRS phase settings are valid (max ≥ min for each phase)\n" +
                "• Lost data: Use Import Data to restore from most recent JSON export backup"
            )
        );
        
        // Sits below the topic links as the last child of the menu.
        Label contact = new Label("Contact: support@repertoire-manager.example");
        contact.getStyleClass().add("help-contact");
        contact.setWrapText(true);
        
        mainHelpContent.getChildren().addAll(instruction, linksBox, contact);
        
        // Create the dialog and set the content
        currentHelpDialog = DialogStyleUtil.createInfoAlert("Help & User Manual", "");
        // The alert is created with empty body text, and its body is then replaced with the menu
        // VBox so the links appear instead.
        currentHelpDialog.getDialogPane().setContent(mainHelpContent);
        
        // Blocks until the user closes the dialog; topic switching happens inside it by swapping
        // the pane content, with no new dialogs opened.
        currentHelpDialog.showAndWait();
    }
    
    /**
     * Returns a link whose handler replaces the stored dialog's content and title with a detail
     * view for one topic. The handler reads currentHelpDialog and mainHelpContent when clicked,
     * not when created, so it always uses the dialog from the latest onShowHelp call.
     */
    private Hyperlink createHelpLink(String title, String content) {
        Hyperlink link = new Hyperlink(title);
        link.getStyleClass().add("help-link");
        // A fresh detail VBox is built on every click, so repeated clicks do not share or grow
        // nodes.
        link.setOnAction(e -> {
            // Update dialog title and content
            currentHelpDialog.setTitle(title);
            
            // Create new content for detailed view
            VBox detailContent = new VBox();
            detailContent.getStyleClass().add("help-dialog-content");
            detailContent.setSpacing(15);
            detailContent.setPadding(new Insets(20));
            
            Label detailText = new Label(content);
            detailText.setWrapText(true);
            detailText.getStyleClass().add("help-instruction");
            
            Button backButton = new Button("← Back to Menu");
            backButton.getStyleClass().add("help-link");
            // Restores the menu title and puts the stored mainHelpContent node back, so the menu
            // is reused as built rather than rebuilt.
            backButton.setOnAction(backEvent -> {
                currentHelpDialog.setTitle("Help & User Manual");
                currentHelpDialog.getDialogPane().setContent(mainHelpContent);
            });
            
            // The text comes first and the Back button below it; the pane content is then swapped
            // in place, so the dialog stays open throughout.
            detailContent.getChildren().addAll(detailText, backButton);
            
            // Update the dialog content in-place
            currentHelpDialog.getDialogPane().setContent(detailContent);
        });
        return link;
    }
}
