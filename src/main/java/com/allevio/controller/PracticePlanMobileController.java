/*
 * Shows the unfinished items of today's most recent practice session as a column of cards on a
 * phone screen and lets the user review each one. initialize fetches the shared data service and
 * algorithm factory and registers a back handler. loadSessionData then picks the newest session,
 * maps its unfinished items to Movement objects and builds one FXML card per movement. A card's
 * practice button opens the review dialog. A successful review marks the item complete through the
 * factory, removes the card and advances the progress counters. Label and visibility updates go
 * through Platform.runLater, and both cleanup and the back handler unregister the back listener.
 */
package com.allevio.controller;

import com.allevio.AlleVioApp;
import com.allevio.algorithm.PracticeAlgorithmFactory;
import com.allevio.algorithm.PracticeSessionManager;
import com.allevio.model.Movement;
import com.allevio.service.DataService;
import com.allevio.util.NavigationUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile version of the practice session screen.
 * Simple, card-based interface optimized for phones.
 * Uses practiceItemCard_mobile.fxml for individual item cards.
 */
public class PracticePlanMobileController implements Initializable {
    
    @FXML
    private Button backButton;
    
    @FXML
    private Label progressLabel;
    
    @FXML
    private Label totalTimeLabel;
    
    @FXML
    private ProgressBar sessionProgressBar;
    
    @FXML
    private VBox practiceItemsContainer;
    
    @FXML
    private VBox emptyState;
    
    private DataService dataService;
    private PracticeAlgorithmFactory algorithmFactory;
    
    /**
     * Holds only the not-yet-completed movements that still resolve to a Movement; each
     * successfully reviewed movement is removed from it.
     */
    private List<Movement> sessionItems;
    private String currentSessionId;
    /**
     * totalItems counts every session item, including ones finished earlier, and completedItems
     * starts from those already done, so progress resumes rather than restarting. Example: a
     * session with 5 items, 2 completed, shows 3 cards and "Progress: 2/5 items".
     */
    private int totalItems;
    private int completedItems;
    /**
     * Taken from the session's availableMinutes and shown as is; it is not the sum of the per-card
     * suggestions.
     */
    private int totalMinutes;
    
    private static final Logger logger = LoggerFactory.getLogger(PracticePlanMobileController.class);
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        logger.info("PracticePlanMobileController: Initializing...");
        
        // Both services must be in place before loadSessionData, since the session lookup and card
        // creation use them; the back handler is registered before loading, so it is active even
        // when the empty state is shown.
        dataService = AlleVioApp.getDataService();
        algorithmFactory = PracticeAlgorithmFactory.getInstance(dataService);
        
        // Register back button handler
        NavigationUtil.getInstance().setBackButtonListener(this::handleBackButton);
        
        // Load data
        loadSessionData();
        
        logger.info("PracticePlanMobileController: Initialization complete");
    }
    
    /**
     * Loads the data of today's latest practice session
     */
    private void loadSessionData() {
        PracticeSessionManager.PracticeSession session = getCurrentSessionFromFactory();
        
        // On a null session, a null item list or an empty item list, the counters keep their
        // default 0 and the progress labels are never filled in.
        if (session == null || session.items == null || session.items.isEmpty()) {
            logger.info("PracticePlanMobileController: No active session found");
            showEmptyState();
            return;
        }
        
        currentSessionId = session.id;
        
        // Get remaining (incomplete) movements from session
        sessionItems = session.items.stream()
            .filter(item -> !item.completed)
            .map(item -> dataService.getMovement(item.movementId))
            .filter(movement -> movement != null)
            .collect(Collectors.toList());
        
        // Empty when every item is completed, and also when none of the remaining items'
        // movementIds resolve through dataService.getMovement, since unresolved items were
        // filtered out above.
        if (sessionItems.isEmpty()) {
            logger.info("PracticePlanMobileController: All items completed");
            showEmptyState();
            return;
        }
        
        // Counted over the full item list, not sessionItems, so unresolved or finished items still
        // count toward the total.
        totalItems = session.items.size();
        completedItems = (int) session.items.stream().filter(item -> item.completed).count();
        totalMinutes = session.availableMinutes;
        
        logger.info("PracticePlanMobileController: Loaded {} remaining items, {}/{} completed", 
            sessionItems.size(), completedItems, totalItems);
        
        updateProgress();
        displaySessionItems();
    }
    
    /**
     * Gets current session from algorithm factory
     */
    private PracticeSessionManager.PracticeSession getCurrentSessionFromFactory() {
        List<PracticeSessionManager.PracticeSession> todaySessions = algorithmFactory.getTodaysPracticeSessions();
        if (todaySessions.isEmpty()) {
            return null;
        }
        // Keeps the session with the latest timestamp; compareTo is called on each timestamp, so
        // the list must not contain a session whose timestamp is null.
        return todaySessions.stream()
            .max((s1, s2) -> s1.timestamp.compareTo(s2.timestamp))
            .orElse(null);
    }
    
    /**
     * Display session items as cards using FXML
     */
    private void displaySessionItems() {
        // Clearing first keeps repeated calls from stacking duplicate cards.
        practiceItemsContainer.getChildren().clear();
        
        for (Movement movement : sessionItems) {
            // A card whose template fails to load is logged and skipped, and the remaining cards
            // are still added.
            try {
                VBox itemCard = createItemCardFromFXML(movement);
                practiceItemsContainer.getChildren().add(itemCard);
            } catch (IOException e) {
                logger.error("Error creating card for movement: {}", movement.getTitle(), e);
            }
        }
    }
    
    /**
     * Create item card from FXML template
     */
    private VBox createItemCardFromFXML(Movement movement) throws IOException {
        // Each call loads a fresh copy of the template, so every card has its own nodes and the
        // lookups below find only this card's children.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/practiceItemCard_mobile.fxml"));
        VBox card = loader.load();
        
        // Populate card with data
        Label titleLabel = (Label) card.lookup("#titleLabel");
        Label composerLabel = (Label) card.lookup("#composerLabel");
        Label movementLabel = (Label) card.lookup("#movementLabel");
        Label stageBadge = (Label) card.lookup("#stageBadge");
        Label timeLabel = (Label) card.lookup("#timeLabel");
        Button practiceButton = (Button) card.lookup("#practiceButton");
        
        // Each looked-up node is null-checked, so the template may omit any of them and the rest
        // are still filled in.
        if (titleLabel != null) {
            titleLabel.setText(movement.getTitle());
        }
        
        if (composerLabel != null) {
            composerLabel.setText(movement.getComposer());
        }
        
        // Show movement name if present
        if (movementLabel != null && movement.getMovementName() != null && !movement.getMovementName().isEmpty()) {
            // The label keeps the template's visibility unless the movement has a non-empty name;
            // setManaged(true) makes it take layout space once shown.
            movementLabel.setText("Movement: " + movement.getMovementName());
            movementLabel.setVisible(true);
            movementLabel.setManaged(true);
        }
        
        if (stageBadge != null) {
            String stageText = movement.getStage().toString().toUpperCase();
            stageBadge.setText(stageText);
            // Adds "stage-" plus the lowercased stage name as a style class, so the stylesheet
            // needs one such class per stage value to colour the badge.
            stageBadge.getStyleClass().add("stage-" + movement.getStage().toString().toLowerCase());
        }
        
        if (timeLabel != null) {
            // The suggestion is computed per movement by the factory and is independent of the
            // session's availableMinutes.
            int suggestedMinutes = algorithmFactory.suggestPracticeMinutes(movement);
            timeLabel.setText(String.format("Suggested: %d minutes", suggestedMinutes));
        }
        
        if (practiceButton != null) {
            // The lambda captures this movement and card, so a successful review removes exactly
            // this card.
            practiceButton.setOnAction(e -> onPracticeItem(movement, card));
        }
        
        return card;
    }
    
    /**
     * Handle back button press (hardware or UI)
     */
    private boolean handleBackButton() {
        // Hides the overlay and clears its own listener so later back presses are not routed here;
        // it returns true in every case.
        logger.debug("PracticePlanMobileController: Back button pressed");
        
        // Hide overlay
        NavigationUtil.getInstance().hideOverlay();
        
        // Clear this listener
        NavigationUtil.getInstance().clearBackButtonListener();
        
        return true;
    }
    
    @FXML
    private void onBack() {
        handleBackButton();
    }
    
    /**
     * Open review dialog for a movement
     */
    private void onPracticeItem(Movement movement, VBox card) {
        logger.info("PracticePlanMobileController: Opening review for {}", movement.getTitle());
        
        // An empty result (dialog failed to load) or false (dialog cancelled or recording failed)
        // leaves the card and counters unchanged.
        Optional<Boolean> result = ReviewDialogController.showDialog(movement, algorithmFactory);
        
        result.ifPresent(success -> {
            if (success) {
                logger.debug("PracticePlanMobileController: Review completed for {}", movement.getTitle());
                
                // Update item in session
                removeItemFromSession(movement, card);
                
                // Update progress
                completedItems++;
                // The counter is advanced locally rather than reloaded from the session, so the
                // bar reflects this screen's count.
                updateProgress();
                
                // Check if session is complete
                if (completedItems >= totalItems) {
                    // Compared against the total that includes items finished earlier; with 5
                    // items and 2 done before opening, the third successful review here brings
                    // completedItems to 5 and shows the empty state.
                    showEmptyState();
                }
            }
        });
    }
    
    /**
     * Update item completion in session
     */
    private void removeItemFromSession(Movement movement, VBox card) {
        // Mark as completed in session
        if (currentSessionId != null) {
            // Completion is saved only when a session id was loaded; the card is removed from the
            // screen either way.
            algorithmFactory.updatePlanItemCompletion(currentSessionId, movement.getId(), true);
        }
        
        // Removal from the container and from sessionItems both happen in the same deferred task,
        // keeping the two in step.
        Platform.runLater(() -> {
            practiceItemsContainer.getChildren().remove(card);
            sessionItems.remove(movement);
        });
    }
    
    /**
     * Update progress display
     */
    private void updateProgress() {
        Platform.runLater(() -> {
            progressLabel.setText(String.format("Progress: %d/%d items", completedItems, totalItems));
            totalTimeLabel.setText(String.format("Total: %dm", totalMinutes));
            
            // Guards against dividing by zero; for example 2 of 5 gives 0.4, and a zero total
            // shows an empty bar.
            double progress = totalItems > 0 ? (double) completedItems / totalItems : 0;
            sessionProgressBar.setProgress(progress);
        });
    }
    
    /**
     * Show empty state when no items remain to practice
     */
    private void showEmptyState() {
        Platform.runLater(() -> {
            // setManaged(false) makes the hidden list take no layout space, so the empty-state box
            // takes its place.
            practiceItemsContainer.setVisible(false);
            practiceItemsContainer.setManaged(false);
            emptyState.setVisible(true);
            emptyState.setManaged(true);
        });
    }
    
    public void cleanup() {
        logger.info("PracticePlanMobileController: Cleaning up...");
        // Only unregisters the back listener; the cards and counters are left as they are.
        NavigationUtil.getInstance().clearBackButtonListener();
    }
}
