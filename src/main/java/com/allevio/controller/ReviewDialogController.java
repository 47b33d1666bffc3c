/*
 * Runs a modal review dialog for one movement. The user can time practice with a stopwatch, enter
 * the minutes practised, memory retention and tempo flow, and set a concert-ready flag, and the
 * review is then recorded through the algorithm factory. showDialog loads the FXML pane, gives the
 * controller the loader created its movement and factory, and then calls initialize followed by
 * setupResultConverter. initialize sets up the spinners with input filters, the checkbox rules,
 * the stopwatch, styling and tooltips, and it reads the injected fields, so it has to run after
 * they are assigned. The dialog yields true only when OK is pressed and the factory reports
 * success.
 */
package com.allevio.controller;

import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.algorithm.PracticeSessionManager;
import com.allevio.model.Movement;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.TooltipUtil;

import java.io.IOException;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReviewDialogController {
    @FXML
    private Label stopwatchLabel;
    @FXML
    private Button startButton;
    @FXML
    private Button stopButton;
    @FXML
    private Button resetButton;
    @FXML
    private Spinner<Integer> timeSpinner;
    @FXML
    private Spinner<Integer> memorySpinner;
    @FXML
    private Spinner<Integer> flowSpinner;
    @FXML
    private CheckBox concertReadyBox;
    @FXML
    private VBox formContainer;
    
    /**
     * Assigned by showDialog before initialize runs; applyDarkThemeToDialog returns early if it is
     * missing.
     */
    private Dialog<Boolean> dialog;
    private Movement movement;
    private PracticeAlgorithmFactory algorithmFactory;
    
    // Stopwatch timing variables
    private Timeline stopwatchTimeline;
    /**
     * Stopwatch state: pausedTimeMillis accumulates the time from finished runs, startTimeMillis
     * marks when the current run began, and isRunning says whether a current run exists to add on
     * top.
     */
    private long startTimeMillis = 0;
    private long pausedTimeMillis = 0;
    private boolean isRunning = false;
    
    private static final Logger logger = LoggerFactory.getLogger(ReviewDialogController.class);
    
    public static Optional<Boolean> showDialog(Movement movement, PracticeAlgorithmFactory algorithmFactory) {
        try {
            // The FXML root is cast to DialogPane, and the controller fetched next is the instance
            // whose @FXML fields the loader injected.
            FXMLLoader loader = new FXMLLoader(ReviewDialogController.class.getResource("/fxml/reviewDialog.fxml"));
            DialogPane dialogPane = loader.load();
            ReviewDialogController controller = loader.getController();
            
            controller.movement = movement;
            controller.algorithmFactory = algorithmFactory;
            
            Dialog<Boolean> dialog = new Dialog<>();
            DialogStyleUtil.applyDarkTheme(dialog);
            DialogStyleUtil.makeDialogResponsive(dialog);
            
            dialog.setDialogPane(dialogPane);
            dialog.setTitle("Review Practice Session");
            
            // Set header text with movement name if available
            String header = movement.getTitle();
            // Appends the movement name after an em dash when present, so a title "Sonata" with
            // movement "Allegro" gives "Sonata — Allegro".
            if (movement.getMovementName() != null && !movement.getMovementName().isEmpty()) {
                header += " \u2014 " + movement.getMovementName();
            }
            dialog.setHeaderText(header);
            
            controller.dialog = dialog;
            // initialize reads movement and algorithmFactory, so it must come after both
            // assignments above, and setupResultConverter needs the dialog set just before.
            controller.initialize();
            controller.setupResultConverter();
            
            return dialog.showAndWait();
        } catch (IOException e) {
            logger.error("Error loading review dialog: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }
    
    private void initialize() {
        // Initialize form with values from algorithm
        int suggestedMinutes = algorithmFactory.suggestPracticeMinutes(movement);
        int currentMemoryRetention = movement.getMemoryRetention();
        int currentTempoFlow = movement.getTempoFlow();
        
        // Setup time spinner
        SpinnerValueFactory<Integer> timeValueFactory = 
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 600, suggestedMinutes);
        timeSpinner.setValueFactory(timeValueFactory);
        timeSpinner.setEditable(true);
        // Filters the editor text as it is typed. Empty text passes, and non-digits revert to the
        // previous text. Numbers outside 1–600 are replaced by the nearest bound, so "750" becomes
        // "600" and "0" becomes "1". The setText calls fire this listener again with an in-range
        // value, which passes. The catch reverts digit strings too long for an int.
        timeSpinner.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal.isEmpty()) return;
            
            // Allow only numbers
            if (!newVal.matches("\\d+")) {
                timeSpinner.getEditor().setText(oldVal);
                return;
            }
            
            // Validate range (1-600)
            try {
                int value = Integer.parseInt(newVal);
                if (value < 1) {
                    timeSpinner.getEditor().setText("1");
                } else if (value > 600) {
                    timeSpinner.getEditor().setText("600");
                }
            } catch (NumberFormatException e) {
                timeSpinner.getEditor().setText(oldVal);
            }
        });
        
        // Setup memory spinner - validate percentage (0-100)
        SpinnerValueFactory<Integer> memoryValueFactory = 
            new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, currentMemoryRetention);
        memorySpinner.setValueFactory(memoryValueFactory);
        memorySpinner.setEditable(true);
        memorySpinner.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            // Empty text and digits are accepted, and anything above 100 is replaced by "100"; no
            // lower clamp is needed because a digits-only string cannot be negative.
            if (!newVal.matches("\\d*")) {
                memorySpinner.getEditor().setText(oldVal);
            } else if (!newVal.isEmpty() && Integer.parseInt(newVal) > 100) {
                memorySpinner.getEditor().setText("100");
            }
        });
        
        // Setup flow spinner - validate percentage (0-100)
        SpinnerValueFactory<Integer> flowValueFactory = 
            new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, currentTempoFlow);
        flowSpinner.setValueFactory(flowValueFactory);
        flowSpinner.setEditable(true);
        flowSpinner.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal.matches("\\d*")) {
                flowSpinner.getEditor().setText(oldVal);
            } else if (!newVal.isEmpty() && Integer.parseInt(newVal) > 100) {
                flowSpinner.getEditor().setText("100");
            }
        });
        
        // Setup concert ready checkbox
        setupConcertReadyBox();
        
        // Add listeners to spinners to update concert ready box state
        memorySpinner.valueProperty().addListener((obs, oldVal, newVal) -> updateConcertReadyBoxState());
        // Listening on committed values keeps the checkbox in step whenever either percentage
        // changes; the call that follows applies the same rule once to the spinners' starting
        // values, which are the movement's stored percentages.
        flowSpinner.valueProperty().addListener((obs, oldVal, newVal) -> updateConcertReadyBoxState());
        
        // Initialize concert ready box state based on spinner values
        updateConcertReadyBoxState();
        
        // Setup stopwatch
        setupStopwatch();
        
        // Apply dark theme to components
        applyDarkThemeToDialog();
        
        // Add tooltips
        setupTooltips();
    }
    
    private void setupConcertReadyBox() {
        // Box is always disabled until memory and flow reach 100%
        boolean isCurrentlyAtPerfection = movement.getMemoryRetention() == 100 && movement.getTempoFlow() == 100;
        concertReadyBox.setSelected(isCurrentlyAtPerfection && movement.isReadyForConcert());
        concertReadyBox.setDisable(!isCurrentlyAtPerfection);
    }
    
    /**
     * Updates the concert ready box state based on memory and flow spinner values
     */
    private void updateConcertReadyBoxState() {
        int memoryValue = memorySpinner.getValue();
        int flowValue = flowSpinner.getValue();
        // The flag can only be set at 100/100; lowering either value, for example to 100/95,
        // disables and unchecks the box, so a lower score is never submitted as concert ready.
        boolean canBeReadyForConcert = (memoryValue == 100 && flowValue == 100);
        
        if (canBeReadyForConcert) {
            concertReadyBox.setDisable(false);
        } else {
            concertReadyBox.setDisable(true);
            concertReadyBox.setSelected(false);
        }
    }
    
    /**
     * Applies dark theme styling to all dialog components
     */
    private void applyDarkThemeToDialog() {
        // Returns early without a dialog pane; the spinner and checkbox styling below are then
        // skipped too.
        if (dialog == null || dialog.getDialogPane() == null) return;
        
        DialogPane dialogPane = dialog.getDialogPane();
        
        // Style the root container
        if (formContainer != null) {
            formContainer.setStyle("-fx-background-color: #243447;");
        }
        
        // Style the dialog pane background
        dialogPane.setStyle("-fx-background-color: #243447;");
        
        // Style spinners
        timeSpinner.setStyle("-fx-background-color: #1a2332;");
        memorySpinner.setStyle("-fx-background-color: #1a2332;");
        flowSpinner.setStyle("-fx-background-color: #1a2332;");
        
        // Style checkbox
        concertReadyBox.setStyle("-fx-text-fill: #c9d1d9;");
    }
    
    private void setupTooltips() {
        TooltipUtil.setupReviewDialogTooltips(timeSpinner, memorySpinner, flowSpinner, 
                concertReadyBox, startButton, stopButton, resetButton);
    }
    
    private void setupStopwatch() {
        // Each one-second tick only refreshes the label; elapsed time is read from the system
        // clock, so late or missed ticks do not make the stopwatch drift.
        stopwatchTimeline = new Timeline(
            new KeyFrame(Duration.seconds(1), event -> updateStopwatchDisplay())
        );
        stopwatchTimeline.setCycleCount(Timeline.INDEFINITE);
    }
    
    private void updateStopwatchDisplay() {
        long totalElapsedSeconds = getTotalElapsedSeconds();
        // For example, 125 seconds gives "02:05"; past 99 minutes the minutes field grows wider
        // than two digits.
        long minutes = totalElapsedSeconds / 60;
        long seconds = totalElapsedSeconds % 60;
        stopwatchLabel.setText(String.format("%02d:%02d", minutes, seconds));
    }
    
    private long getTotalElapsedSeconds() {
        if (isRunning) {
            // The finished-run total and the current run are each truncated to whole seconds
            // separately, so 1500 ms paused plus 1500 ms running shows 2 seconds rather than 3.
            long currentRunSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
            return (pausedTimeMillis / 1000) + currentRunSeconds;
        }
        return pausedTimeMillis / 1000;
    }
    
    @FXML
    private void onStartStopwatch() {
        // The first press starts or resumes a run; the next press pauses and folds that run into
        // pausedTimeMillis.
        if (!isRunning) {
            startTimeMillis = System.currentTimeMillis();
            stopwatchTimeline.play();
            isRunning = true;
            startButton.setText("Pause");
            // Stop is enabled on the first start and stays enabled while paused; its enabled state
            // is how onStopStopwatch and the result converter tell that a timing is in progress.
            stopButton.setDisable(false);
        } else {
            // Pause the stopwatch
            pausedTimeMillis += System.currentTimeMillis() - startTimeMillis;
            stopwatchTimeline.pause();
            isRunning = false;
            startButton.setText("Start");
        }
    }
    
    @FXML
    private void onStopStopwatch() {
        // When stop is disabled nothing happens, so calling this twice is harmless.
        if (!stopButton.isDisabled()) { // running or paused
            // The current run is added only while running, because a paused run has already been
            // folded into pausedTimeMillis.
            if (isRunning) pausedTimeMillis += System.currentTimeMillis() - startTimeMillis;
            stopwatchTimeline.stop();
            isRunning = false;
            startButton.setText("Start");
            startButton.setDisable(false);
            stopButton.setDisable(true);
            
            // Set the time spinner value based on accumulated elapsed time
            long totalElapsedSeconds = getTotalElapsedSeconds();
            // With isRunning now false, the total is the accumulated time alone; 150 seconds gives
            // 2 minutes, while under 60 seconds gives 0 and the spinner keeps its value.
            int practiceMinutes = (int) Math.floor(totalElapsedSeconds / 60.0);
            if (practiceMinutes > 0) {
                timeSpinner.getValueFactory().setValue(practiceMinutes);
            }
        }
    }
    
    @FXML
    private void onResetStopwatch() {
        // Clears both accumulators and redraws the label as "00:00", leaving the stop button
        // disabled as before any start.
        stopwatchTimeline.stop();
        isRunning = false;
        startTimeMillis = 0;
        pausedTimeMillis = 0;
        updateStopwatchDisplay();
        startButton.setText("Start");
        startButton.setDisable(false);
        stopButton.setDisable(true);
    }
    
    private void setupResultConverter() {
        dialog.setResultConverter(buttonType -> {
            // On OK, a timing still in progress is stopped first so its whole minutes land in the
            // time spinner before the values are read; every other button yields false without
            // recording.
            if (buttonType == ButtonType.OK) {
                // Stop the stopwatch if it's running or paused before submitting
                if (!stopButton.isDisabled()) {
                    onStopStopwatch();
                }
                return submitReview();
            }
            return false;
        });
        
        // Ensure stopwatch stops when dialog closes
        dialog.setOnHidden(event -> {
            // Stops the timeline however the dialog closes, so it does not keep ticking after the
            // dialog is gone.
            if (stopwatchTimeline != null) {
                stopwatchTimeline.stop();
            }
        });
    }
    
    private boolean submitReview() {
        try {
            // The spinners' committed values are read and passed to the factory, with flowPercent
            // given before memoryPercent.
            int practiceMinutes = timeSpinner.getValue();
            int memoryPercent = memorySpinner.getValue();
            int flowPercent = flowSpinner.getValue();
            boolean readyForConcert = concertReadyBox.isSelected();
            
            // Record the review
            PracticeSessionManager.ReviewResult result = algorithmFactory.recordPracticeReview(
                movement.getId(),
                practiceMinutes,
                flowPercent,
                memoryPercent,
                readyForConcert
            );
            
            return result.success;
        } catch (Exception e) {
            // Any exception while reading values or recording makes the result false, so the
            // caller leaves the card in place.
            logger.error("Error submitting review: {}", e.getMessage(), e);
            return false;
        }
    }
}
