/*
 * Drives a JavaFX view that shows concerts as cards in two groups, upcoming and past, and lets the
 * user add, edit, delete and review them. initialize gets the shared DataService, builds a
 * ConcertReviewService on it, wires the past-list filter and review checkbox, renders both lists
 * and registers for change notifications. Each list rebuild reads all concerts from DataService
 * and splits them by isUpcoming. It turns each concert into a card loaded from its own FXML, and
 * the card's buttons call back into the dialog, delete, review and program-overlay methods. Those
 * actions write through DataService, broadcast a change type with DataChangeNotifier and rebuild
 * the lists; onDataChanged also rebuilds on concert changes from any sender, and cleanup
 * unregisters.
 */
package com.allevio.controller;

import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.service.ConcertReviewService;
import com.allevio.service.DataService;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.DialogStyleUtil;
import com.allevio.util.LicenseConfig;
import com.allevio.util.MobileTestingConfig;
import com.allevio.util.NavigationUtil;
import com.allevio.util.ResponsiveUtil;
import com.allevio.util.TooltipUtil;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements DataChangeListener so the notifier can call onDataChanged; the registration made in
 * initialize lasts until cleanup is called.
 */
public class ConcertController implements Initializable, DataChangeNotifier.DataChangeListener {
    
        @FXML private Button addConcertButton;
        @FXML private TabPane concertTabPane;

        // Upcoming Concerts
        @FXML private VBox upcomingEmptyState;
        @FXML private ScrollPane upcomingScrollPane;
        /**
         * Cleared and refilled only when there is at least one upcoming concert; when the list is
         * empty the old cards stay, but the scroll pane holding them is hidden.
         */
        @FXML private VBox upcomingConcertsContainer; // Container for cards

        // Past Concerts
        @FXML private ComboBox<String> pastConcertsFilter;
        /**
         * Together with pastConcertsFilter this narrows the past list; both controls are read
         * fresh on every past refresh rather than cached.
         */
        @FXML private CheckBox needsReviewCheckBox;
        @FXML private Button refreshButton;
        @FXML private VBox pastEmptyState;
        @FXML private ScrollPane pastScrollPane;
        /**
         * Same rule as the upcoming container: rebuilt only for a non-empty filtered result,
         * otherwise left as is behind the hidden scroll pane.
         */
        @FXML private VBox pastConcertsContainer; // Container for cards
        
        /**
         * Set in initialize from the shared DataService instance; every refresh and every action
         * reads and writes through it.
         */
        private DataService dataService;
        private Concert selectedConcert = null;
        private static final Logger logger = LoggerFactory.getLogger(ConcertController.class);
        
        /**
         * Built in initialize around the same DataService; only markConcertReviewed uses it, to
         * apply a review score.
         */
        private ConcertReviewService concertReviewService;

        @Override
        public void initialize(URL location, ResourceBundle resources) {
            logger.info("\ud83c\udfad ConcertController: Initializing...");
            
            dataService = DataService.getInstance();
            
            concertReviewService = new ConcertReviewService(dataService);
            logger.info("\ud83c\udfad ConcertReviewService instantiated: {}", concertReviewService);
            
            // Filter wiring and the first render only happen when the FXML injected
            // pastConcertsFilter. setupPastConcertsFilter must run before the first refresh
            // because applyPastConcertFilters switches on the combo box value, and a switch on a
            // null String throws.
            if( pastConcertsFilter != null) {
                setupPastConcertsFilter();
                setupEventHandlers();
                refreshConcertLists();
                DataChangeNotifier.addListener(this);
                setupTooltips();
            }
            DataChangeNotifier.addListener(this); 
            setupTooltips();
            
            logger.info("\u2705 ConcertController: Initialization completed");
        }
        
        private void setupTooltips() {
            TooltipUtil.setupConcertTooltips(
                addConcertButton,
                refreshButton,
                pastConcertsFilter,
                needsReviewCheckBox
            );
        }
        
        /**
         * Offers five date ranges and selects the first, so the switch in applyPastConcertFilters
         * has a non-null value to match; choosing any entry rebuilds only the past list.
         */
        private void setupPastConcertsFilter() {
            pastConcertsFilter.getItems().addAll(
                "All Past Concerts",
                "This Year",
                "Last 6 Months", 
                "Last Year",
                "Older"
            );
            pastConcertsFilter.setValue("All Past Concerts");
            pastConcertsFilter.setOnAction(e -> onFilterChanged());
        }
        
        private void setupEventHandlers() {
            // Toggling the checkbox takes the same path as the combo box, so both controls trigger
            // the same past-only rebuild.
            needsReviewCheckBox.setOnAction(e -> onFilterChanged());
        }
        
        @FXML
        private void onAddConcert() {
            // Passing null puts the shared dialog in add mode; card edit buttons pass their
            // concert instead.
            showAddEditConcertDialog(null);
        }
        
        @FXML
        private void onRefresh() {
            // Rebuilds both lists, unlike the filter controls, which rebuild only the past list.
            refreshConcertLists();
        }
        
        @FXML
        private void onFilterChanged() {
            refreshPastConcerts();
        }
        
        private void refreshConcertLists() {
            refreshUpcomingConcerts();
            refreshPastConcerts();
        }
        
        private void refreshUpcomingConcerts() {
            // Keeps concerts whose isUpcoming is true and orders them by date ascending, so the
            // nearest concert is the top card.
            List<Concert> upcomingConcerts = dataService.getAllConcerts().stream()
                .filter(Concert::isUpcoming)
                .sorted((a, b) -> a.getDate().compareTo(b.getDate()))  // Soonest first
                .collect(Collectors.toList());
            
            // An empty result only toggles visibility: the empty-state box shows, the scroll pane
            // hides, and its existing children are left in place.
            if (upcomingConcerts.isEmpty()) {
                upcomingEmptyState.setVisible(true);
                upcomingScrollPane.setVisible(false);
            } else {
                upcomingEmptyState.setVisible(false);
                upcomingScrollPane.setVisible(true);
                
                // Clear and repopulate container with concert cards
                upcomingConcertsContainer.getChildren().clear();
                for (Concert concert : upcomingConcerts) {
                    // Upcoming cards are built with isUpcoming true, which gives them the Upcoming
                    // badge and hides their review button.
                    VBox concertCard = createConcertCard(concert, true);
                    upcomingConcertsContainer.getChildren().add(concertCard);
                }
            }
        }
        
        private void refreshPastConcerts() {
            // Takes every concert that is not upcoming; the date range, review checkbox and
            // newest-first sort are all applied inside applyPastConcertFilters.
            List<Concert> allPastConcerts = dataService.getAllConcerts().stream()
                .filter(c -> !c.isUpcoming())
                .collect(Collectors.toList());
            
            List<Concert> filteredConcerts = applyPastConcertFilters(allPastConcerts);
            
            if (filteredConcerts.isEmpty()) {
                pastEmptyState.setVisible(true);
                pastScrollPane.setVisible(false);
            } else {
                pastEmptyState.setVisible(false);
                pastScrollPane.setVisible(true);
                
                // Clear and repopulate container with concert cards
                pastConcertsContainer.getChildren().clear();
                for (Concert concert : filteredConcerts) {
                    // Past cards pass false, so their badge reflects needsReview and the review
                    // button may show.
                    VBox concertCard = createConcertCard(concert, false);
                    pastConcertsContainer.getChildren().add(concertCard);
                }
            }
        }
        
        /**
         * Returns a new list of the concerts that pass both the date-range test and the review
         * test, newest first; the input list is only streamed, not modified.
         */
        private List<Concert> applyPastConcertFilters(List<Concert> concerts) {
            String filterValue = pastConcertsFilter.getValue();
            boolean needsReviewOnly = needsReviewCheckBox.isSelected();
            
            // Ranges are measured against today's date on each call, so the same concert can move
            // between ranges on later refreshes.
            LocalDate now = LocalDate.now();
            
            return concerts.stream()
                .filter(concert -> {
                    LocalDate concertDate = concert.getDate();
                    // Concerts without a date are dropped under every range, including All Past
                    // Concerts, which also keeps the newest-first sort below from comparing null
                    // dates.
                    if (concertDate == null) return false;
                    
                    boolean dateMatches = switch (filterValue) {
                        // Calendar-year test: with today in year Y, only concerts dated in Y
                        // match.
                        case "This Year" -> concertDate.getYear() == now.getYear();
                        // Rolling window: a concert five months ago matches and one seven months
                        // ago does not; the day exactly six months back is excluded because
                        // isAfter is strict.
                        case "Last 6 Months" -> concertDate.isAfter(now.minusMonths(6));
                        // Previous calendar year Y-1, whatever today's month is, so this range and
                        // Older can both match one concert, for instance one early in Y-1 when
                        // today is late in Y.
                        case "Last Year" -> concertDate.getYear() == now.getYear() - 1;
                        // Strictly earlier than the same day one year ago, so this range rolls
                        // with today instead of following calendar years.
                        case "Older" -> concertDate.isBefore(now.minusYears(1));
                        // Any value not matched above, the first entry included, keeps every dated
                        // concert.
                        default -> true; // "All Past Concerts"
                    };
                    
                    // With the checkbox cleared every concert passes; with it ticked only concerts
                    // whose needsReview is true pass.
                    boolean reviewMatches = !needsReviewOnly || concert.needsReview();
                    
                    return dateMatches && reviewMatches;
                })
                .sorted((a, b) -> b.getDate().compareTo(a.getDate())) // Most recent first for past
                .collect(Collectors.toList());
        }
        
        /**
         * Loads a fresh copy of the card FXML for each concert and looks controls up by fx:id in
         * the loader namespace. Every lookup is null-checked, so the card FXML may leave out any
         * of them and that part is simply not filled.
         */
        private VBox createConcertCard(Concert concert, boolean isUpcoming) {
            try {
                String fxmlPath = "/fxml/concertCard.fxml";
                FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
                // A new loader per card gives each card its own controls and namespace, so the
                // handlers below bind to this card's buttons only.
                VBox card = loader.load();
                
                logger.debug("Title Label component loaded successfully");
                
                // Each control is fetched by fx:id and cast; an id that is not in the FXML yields
                // null.
                Label titleLabel = (Label) loader.getNamespace().get("titleLabel");
                Label statusBadge = (Label) loader.getNamespace().get("statusBadge");
                Label dateLabel = (Label) loader.getNamespace().get("dateLabel");
                Label venueLabel = (Label) loader.getNamespace().get("venueLabel");
                Label durationLabel = (Label) loader.getNamespace().get("durationLabel");
                VBox programItemsContainer = (VBox) loader.getNamespace().get("programItemsContainer");
                
                if (titleLabel != null) {
                    logger.debug("Title Label {}", titleLabel);
                    titleLabel.setText(concert.getTitle());
                }
                
                // Upcoming takes precedence over review state: an upcoming concert shows Upcoming
                // even if needsReview is true, and past concerts get the warning style only when
                // they need review.
                if (statusBadge != null) {
                    if (isUpcoming) {
                        statusBadge.setText("Upcoming");
                        statusBadge.getStyleClass().add("badge");
                    } else if (concert.needsReview()) {
                        statusBadge.setText("Needs Review");
                        statusBadge.getStyleClass().add("badge-warning");
                    } else {
                        statusBadge.setText("Reviewed");
                        statusBadge.getStyleClass().add("badge");
                    }
                }
                
                if (dateLabel != null) {
                    // Uses an abbreviated month name, an unpadded day and a four-digit year; a
                    // missing date shows No date instead.
                    String dateText = concert.getDate() != null ? 
                        concert.getDate().format(DateTimeFormatter.ofPattern("MMM d, yyyy")) : "No date";
                    dateLabel.setText("\ud83d\udcc5 " + dateText);
                }
                
                if (venueLabel != null) {
                    // A null venue and an empty venue string both fall back to No venue.
                    String venueText = (concert.getVenue() != null && !concert.getVenue().isEmpty()) ? 
                        concert.getVenue() : "No venue";
                    venueLabel.setText("\ud83c\udfdb\ufe0f " + venueText);
                }
                
                if (programItemsContainer != null) {
                    logger.debug("Programme Items not null");
                    // Cleared first so any placeholder content from the FXML does not mix with the
                    // concert's items.
                    programItemsContainer.getChildren().clear();
                    if (concert.getProgram() != null && !concert.getProgram().isEmpty()) {
                        logger.debug("concert Programme not empty");
                        // Adds up the durations of resolved movements only; with movements of 5
                        // and 12 the label reads Total: ~17 min.
                        int totalDuration = 0;
                        for (Concert.ProgramItem item : concert.getProgram()) {
                            // Only items typed movement are listed and counted; other item types,
                            // and references getMovement cannot resolve, are skipped and add
                            // nothing to the total.
                            if ("movement".equals(item.getType())) {
                                Movement movement = dataService.getMovement(item.getRefId());
                                if (movement != null) {
                                    logger.debug("movement not null {}", movement.getComposer());
                                    Label itemLabel = new Label(String.format("\u2022 %s: %s", 
                                        movement.getComposer(), movement.getTitle()));
                                    itemLabel.getStyleClass().add("metadata-label");
                                    programItemsContainer.getChildren().add(itemLabel);
                                    totalDuration += movement.getDuration();
                                }
                            }
                        }
                        
                        // The duration label is only set for a non-empty program; for an empty
                        // program it keeps whatever text the FXML gave it.
                        if (durationLabel != null) {
                            durationLabel.setText("\u23f1\ufe0f Total: ~" + totalDuration + " min");
                        }
                    } else {
                        programItemsContainer.getChildren().add(
                            new Label("\ud83c\udfbc No program items")
                        );
                    }
                }
                
                Button editButton = (Button) loader.getNamespace().get("editButton");
                if (editButton != null) {
                    // Each lambda captures this card's concert, so edit and delete act on the
                    // right entry without any selection state.
                    editButton.setOnAction(e -> showAddEditConcertDialog(concert));
                }
                
                Button deleteButton = (Button) loader.getNamespace().get("deleteButton");
                if (deleteButton != null) {
                    deleteButton.setOnAction(e -> deleteConcert(concert));
                }
                
                Button reviewButton = (Button) loader.getNamespace().get("reviewButton");
                if (reviewButton != null) {
                    // Shown only for past concerts that need review; setting managed to false as
                    // well takes it out of layout, so it leaves no gap.
                    reviewButton.setVisible(!isUpcoming && concert.needsReview());
                    reviewButton.setManaged(!isUpcoming && concert.needsReview());
                    reviewButton.setOnAction(e -> markConcertReviewed(concert));
                }
                Button openProgramButton = (Button) loader.getNamespace().get("openProgramButton");
                if (openProgramButton != null) {
                    // Store the concert in the button itself
                    openProgramButton.setUserData(concert);
                    logger.info("Concert attached to button {}", concert.getTitle());
                    // Get the concert from the button when clicked
                    openProgramButton.setOnAction(e -> {
                        // The handler reads the concert back from the clicked button's user data
                        // rather than the captured variable; the null branch only logs.
                        Concert c = (Concert)((Button)e.getSource()).getUserData();
                        if (c != null) {
                            logger.info("Opening program for concert: {}", c.getTitle());
                            openConcertProgramOverlay(c);
                        } else {
                            logger.error("No concert attached to this button.");
                        }
                    });
                }
                
            return card;
                        
            } catch (IOException e) {
                // One failed card does not stop the list: an error alert is shown and a
                // placeholder box takes the card's place, so a broken card FXML raises one alert
                // per concert.
                logger.error("Failed to load concert card: {}", e.getMessage(), e);
                showError("Failed to load concert card: " + e.getMessage());
                return new VBox(new Label("Error loading concert"));
            }
        }

        /**
         * Loads the overlay layout and installs a back handler that hides the overlay and returns
         * true. It then asks NavigationUtil to show the overlay by name and fills this loader's
         * program container.
         */
        private void openConcertProgramOverlay(Concert concert) {
            try {
                // Load the overlay FXML
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/concertProgramme_mobile_DISABLED.fxml"));
                loader.load();
    
                // Setup Back button handling
                NavigationUtil.getInstance().setBackButtonListener(() -> {
                    NavigationUtil.getInstance().hideOverlay();
                    return true;
                });
    
                // Show overlay
                NavigationUtil.getInstance().showOverlay("concertProgramme_mobile");
                
                // Fill the program container with the concert's items
                VBox programContainer = (VBox) loader.getNamespace().get("programItemsContainer");
                // Items are listed by raw refId, without resolving movements as the card does;
                // nothing is filled when the container or the program is null.
                if (programContainer != null && concert.getProgram() != null) {
                    programContainer.getChildren().clear();
                    for (Concert.ProgramItem item : concert.getProgram()) {
                        Label label = new Label(item.getRefId());
                        label.getStyleClass().add("metadata-label");
                        programContainer.getChildren().add(label);
                    }
                }
    
            } catch (IOException e) {
                logger.error("Failed to open concert program editor: {}", e.getMessage(), e);
                showError("Failed to open concert program editor: " + e.getMessage());
            }
        }
    
        @FXML
        private void closeProgramOverlay() {
            // Hides whatever overlay NavigationUtil currently shows; saveProgramChanges also calls
            // this.
            NavigationUtil.getInstance().hideOverlay();
        }

        /**
         * Persists the concert, broadcasts CONCERT_UPDATED, closes the overlay and rebuilds both
         * lists, in that order.
         */
        private void saveProgramChanges(Concert concert) {
            dataService.updateConcert(concert);
            DataChangeNotifier.notifyChange("CONCERT_UPDATED", concert.getId());
            closeProgramOverlay();
            refreshConcertLists();
        }
    
        
        /**
         * Serves both add and edit, with null meaning add. It blocks with an error alert when the
         * license lacks full access and the trial has expired. Otherwise it opens the mobile or
         * desktop dialog, lets its controller validate and save on OK, and after an OK close
         * broadcasts the change and queues a rebuild.
         */
        private void showAddEditConcertDialog(Concert concert) {
            try {
                if( !LicenseConfig.hasFullAccess() && LicenseConfig.isTrialExpired()) {
                    Alert alert = DialogStyleUtil.createErrorAlert(
                        "Trial Expired",
                        "Premium Feature Required",
                        "Practice plan generation requires a license. Your trial has expired.\n\n" +
                        "Please close and restart the app to purchase a license."
                    );
                    
                    // Make error dialog responsive on mobile
                    if (ResponsiveUtil.isMobile()) {
                        int screenWidth = MobileTestingConfig.getEffectiveWidth();
                        int screenHeight = MobileTestingConfig.getEffectiveHeight();
                        
                        // The mobile alert takes 85% of the width and half the height; on a 400 by
                        // 800 effective screen that is 340 by 400 preferred, capped at 360 by 450.
                        int dialogWidth = (int)(screenWidth * 0.85);
                        int dialogHeight = (int)(screenHeight * 0.5); // Smaller for error
                        
                        alert.getDialogPane().setPrefSize(dialogWidth, dialogHeight);
                        alert.getDialogPane().setMaxSize(dialogWidth + 20, dialogHeight + 50);
                    } else {
                        alert.getDialogPane().getStyleClass().add("help-dialog-pane");
                    }
                    
                    alert.showAndWait();
                    // Returns before any dialog layout is loaded, so nothing is saved or
                    // broadcast.
                    return;
                }

                // Load the mobile or desktop dialog layout
                String fxmlPath = ResponsiveUtil.isMobile() ? "/fxml/addConcertDialog_mobile.fxml" : "/fxml/addConcertDialog.fxml";
                FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
                DialogPane dialogPane = loader.load();
                // Initialize the dialog with the concert data
                AddConcertDialogController controller = loader.getController();
                // Without a controller the dialog still opens, but nothing validates or saves on
                // OK.
                if (controller != null) {
                    // Set mode to edit if we're updating an existing concert
                    controller.setConcertToEdit(concert);
                }
                
                // Create and configure dialog
                Dialog<ButtonType> dialog = new Dialog<>();
                dialog.setDialogPane(dialogPane);
                DialogStyleUtil.applyDarkTheme(dialog);
                DialogStyleUtil.makeDialogResponsive(dialog);
                
                dialog.setTitle(concert == null ? "Add New Concert" : "Edit Concert");
                dialog.setResizable(true);
                // Get the OK button
                Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
                // The event filter runs before the dialog's own OK handling. Consuming the event
                // when validateAndSave fails keeps the dialog open with the user's input, and when
                // it succeeds the save has already happened before the dialog closes.
                if (okButton != null) {
                    // Add an event filter to intercept the button click
                    okButton.addEventFilter(ActionEvent.ACTION, event -> {
                        if (controller != null && !controller.validateAndSave()) {
                            event.consume(); // Prevent dialog from closing
                        }
                    });
                }
                // Blocks until the dialog closes; a result that is empty or not OK skips the
                // broadcast and the refresh.
                Optional<ButtonType> result = dialog.showAndWait();
                if (result.isPresent()){
                    if( result.get() == ButtonType.OK) {
                        // No id for a new concert is known here, so CONCERT_ADDED is sent with a
                        // null entity id.
                        if( concert == null ) {
                            // Notify about the new concert
                            DataChangeNotifier.notifyChange("CONCERT_ADDED", null);
                        }
                        else {
                            // Notify about the updated concert
                            DataChangeNotifier.notifyChange("CONCERT_UPDATED", concert.getId());
                        }
                        // The rebuild is queued on the FX application thread; this controller's
                        // own onDataChanged also receives the broadcast above and queues a rebuild
                        // of its own.
                        Platform.runLater(() -> {
                            refreshConcertLists();
                        });
                    }
                }
            } catch (IOException e) {
                logger.error("Exception caught: {}", e.getMessage(), e);
                showError("Failed to open concert dialog: " + e.getMessage());
            }
            
        }
        
        /**
         * Asks for confirmation first; only an OK answer deletes, and Cancel or closing the alert
         * leaves the data untouched.
         */
        private void deleteConcert(Concert concert) {
            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle("Delete Concert");
            confirmAlert.setHeaderText("Delete \"" + concert.getTitle() + "\"?");
            confirmAlert.setContentText("This action cannot be undone.");
            // Make dialog responsive
            DialogStyleUtil.makeDialogResponsive(confirmAlert);

            confirmAlert.showAndWait().ifPresent(result -> {
                if (result == ButtonType.OK) {
                    try {
                        // The id is read once because it is still needed after deleteConcert, for
                        // the broadcast.
                        String concertId = concert.getId();
                        // Handle cross-references before deleting
                        dataService.handleConcertDeletion(concertId);
                        // Now delete the concert
                        dataService.deleteConcert(concertId);
                        
                        // Notify components about the change
                        DataChangeNotifier.notifyChange("CONCERT_DELETED", concertId);
                    
                        refreshConcertLists();
                    showInfo("Concert deleted successfully!");
                    } catch(Exception e) {
                        // An exception from either DataService call lands here and skips the
                        // broadcast and refresh; if handleConcertDeletion succeeded and
                        // deleteConcert then failed, the first step is not undone here.
                        showError("Failed to delete concert: " + e.getMessage());
                    }
                }
            });
        }
       
        
        private void markConcertReviewed(Concert concert) {
            // Prefills 80 as the score. The text goes through Integer.parseInt, so a blank or
            // non-numeric entry shows an error, while any number, even one outside 0 to 100,
            // reaches the review service unchanged.
            TextInputDialog dialog = new TextInputDialog("80");
            dialog.setTitle("Review Concert");
            dialog.setHeaderText("Review: " + concert.getTitle());
            dialog.setContentText("Overall Satisfaction (0-100):");
            
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                try {
                    int satisfaction = Integer.parseInt(result.get());
                    ConcertReviewService.ReviewResult reviewResult = 
                        concertReviewService.processConcertReview(concert, satisfaction);
                    // On success it broadcasts CONCERT_UPDATED, rebuilds both lists and reports
                    // how many movements the service processed; on failure it shows the service's
                    // own message.
                    if( reviewResult.isSuccess()) {
                        DataChangeNotifier.notifyChange("CONCERT_UPDATED", concert.getId());
                        refreshConcertLists();
                        showInfo("Concert reviewed successfully!\nProcessed " + 
                            reviewResult.getProcessedMovementCount() + " movements.");
                    } else
                        showError(reviewResult.getMessage());
                    
                } catch (NumberFormatException e) {
                    showError("Please enter a valid number");
                }
            }
        }
               
        /**
         * Modal: showAndWait blocks until the user dismisses the alert, so callers continue only
         * afterwards.
         */
        private void showInfo(String message) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            DialogStyleUtil.makeDialogResponsive(alert);
            alert.setTitle("Information");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        }
        
        /**
         * Same blocking pattern as showInfo, with the error type; every failure path uses it, card
         * loads during list rebuilds included.
         */
        private void showError(String message) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            DialogStyleUtil.makeDialogResponsive(alert);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        }
       
        @Override
    public void onDataChanged(String changeType, String entityId) {
        // Only the three concert change types trigger a rebuild; any other type matches no case
        // and is ignored. The rebuild goes through Platform.runLater so it runs on the FX
        // application thread.
        switch (changeType) {
            case "CONCERT_ADDED":
            case "CONCERT_UPDATED":
            case "CONCERT_DELETED":
                Platform.runLater(() -> refreshConcertLists());
                break;
        }
    }
    
    /**
     * Clean up listeners when leaving concert view
     */
    public void cleanup() {
        // Must be called when the view is left; until then onDataChanged keeps rebuilding this
        // view's lists on every concert change.
        DataChangeNotifier.removeListener(this);
        logger.info("ConcertController: Cleanup completed");
    }


}
