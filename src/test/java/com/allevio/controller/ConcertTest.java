/*
 * Tests the concert screens and services against the shared DataService: listing and filtering,
 * adding a concert through its dialog, editing a programme, deleting, and reviewing a past
 * concert. Before each test the store is emptied of concerts and movements and refilled with one
 * mastered and one learning single piece. After each test the change listeners are cleared. Views
 * come from TestSupport.loadView, whose FXML namespace gives controls and the controller by fx:id.
 * Several tests expect a movement to be in CONCERT_PREPARATION while an upcoming concert holds it
 * and back in DEFAULT_CAT once none does.
 */
package com.allevio.controller;

import com.allevio.TestSupport;
import com.allevio.model.Concert;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.service.ConcertReviewService;
import com.allevio.service.ConcertValidationService;
import com.allevio.service.DataService;
import com.allevio.service.PieceSelectionService;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import com.allevio.util.DataChangeNotifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

class ConcertTest {

    private static DataService dataService;
    private Movement mastered;
    private Movement learning;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.freshHome();
        TestSupport.startFx();
        dataService = DataService.getInstance();
    }

    /** Views loaded by one test must not answer another test's changes from the JavaFX thread. */
    @AfterEach
    void stopListening() {
        DataChangeNotifier.clearAllListeners();
    }

    @BeforeEach
    void freshData() {
        // The store outlives each test in this JVM, so concerts and movements left by the previous
        // test are removed here.
        dataService.getAllConcerts().forEach(c -> dataService.deleteConcert(c.getId()));
        dataService.getAllMovements().forEach(m -> dataService.deleteMovement(m.getId()));
        mastered = TestSupport.movement("Ballade", Piece.Stage.MASTERED, null, 1, "Ballade");
        learning = TestSupport.movement("Etude", Piece.Stage.LEARNING, null, 1, "Etude");
        dataService.addMovement(mastered);
        dataService.addMovement(learning);
    }

    /**
     * Saves a concert whose programme lists the given movement ids in order. Tests that need the
     * category change call addMovementToConcert as well.
     */
    private static Concert concert(String title, LocalDate date, boolean reviewed, Movement... program) {
        Concert concert = new Concert();
        concert.setTitle(title);
        concert.setDate(date);
        concert.setReviewed(reviewed);
        for (Movement movement : program) {
            concert.addMovementToProgram(movement.getId());
        }
        dataService.addConcert(concert);
        return concert;
    }

    private static Map<String, Object> load(String view) throws Exception {
        return TestSupport.loadView(view);
    }

    /**
     * Reads each card's #titleLabel in display order, so the assertions check sorting as well as
     * which concerts appear.
     */
    private static List<String> titles(Map<String, Object> view, String container) {
        return ((VBox) view.get(container)).getChildren().stream()
                .map(card -> ((Label) card.lookup("#titleLabel")).getText()).toList();
    }

    @Test
    void listsSortUpcomingAndPastAndFilterThePast() throws Exception {
        Map<String, Object> empty = load("/fxml/concerts.fxml");
        assertTrue(((Pane) empty.get("upcomingEmptyState")).isVisible());
        // The empty view's listeners are dropped before concerts are added, so that view does not
        // react to the additions below.
        stopListening();

        concert("Later", LocalDate.now().plusDays(20), false);
        concert("Today", LocalDate.now(), false);
        concert("Last week", LocalDate.now().minusDays(7), false);
        // Only the three-year-old concert is marked reviewed, which the needs-review filter below
        // relies on.
        concert("Long ago", LocalDate.now().minusYears(3), true);
        Map<String, Object> view = load("/fxml/concerts.fxml");
        // Today counts as upcoming. Upcoming concerts are listed soonest first, and past ones
        // newest first.
        assertEquals(List.of("Today", "Later"), titles(view, "upcomingConcertsContainer"));
        assertEquals(List.of("Last week", "Long ago"), titles(view, "pastConcertsContainer"));

        TestSupport.onFx(() -> { ((ComboBox<String>) view.get("pastConcertsFilter")).setValue("Older"); return null; });
        // "Older" keeps the three-year-old concert but not last week's.
        assertEquals(List.of("Long ago"), titles(view, "pastConcertsContainer"));
        TestSupport.onFx(() -> {
            ((ComboBox<String>) view.get("pastConcertsFilter")).setValue("All Past Concerts");
            ((CheckBox) view.get("needsReviewCheckBox")).fire();
            return null;
        });
        // With all past concerts shown, the needs-review box leaves only the unreviewed one, last
        // week's. "Later" and "Today" are upcoming, so they never appear in this list.
        assertEquals(List.of("Last week"), titles(view, "pastConcertsContainer"));
    }

    @Test
    void addingAConcertChecksItsFieldsAndPrograms() throws Exception {
        // A past concert accepts only mastered movements, while a future one accepts a learning
        // one.
        ConcertValidationService.ValidationResult pastWithLearning = ConcertValidationService
                .validateMovementsForConcert(List.of(mastered, learning), LocalDate.now().minusDays(3));
        assertFalse(pastWithLearning.isValid());
        assertTrue(pastWithLearning.getErrorMessage().startsWith("Only mastered pieces can be added to past concerts."));
        assertTrue(ConcertValidationService.validateMovementsForConcert(List.of(learning), LocalDate.now().plusDays(3)).isValid());

        // Two movements sharing the parentId "suite" form one work, and the selection dialog is
        // expected to offer it as a single multi-movement item.
        Movement allegro = TestSupport.movement("Suite", Piece.Stage.MASTERED, "suite", 1, "Allegro");
        Movement minuet = TestSupport.movement("Suite", Piece.Stage.MASTERED, "suite", 2, "Minuet");
        dataService.addMovement(allegro);
        dataService.addMovement(minuet);
        Map<String, Object> dialog = load("/fxml/addConcertDialog.fxml");
        AddConcertDialogController controller = TestSupport.onFx(() -> {
            ((TextField) dialog.get("titleField")).setText("Spring recital");
            ((DatePicker) dialog.get("datePicker")).setValue(LocalDate.now().plusDays(30));
            ((TextField) dialog.get("venueField")).setText("Hall");
            // Queued before the fire below and run while the selection dialog is showing. It finds
            // the window holding #piecesListView, selects the first multi-movement item and
            // presses OK.
            Platform.runLater(() -> { // "Add Piece" → the work → OK
                ListView<PieceSelectionService.PieceSelectionItem> pieces = Window.getWindows().stream()
                        .map(w -> (ListView<PieceSelectionService.PieceSelectionItem>) w.getScene().getRoot().lookup("#piecesListView"))
                        .filter(Objects::nonNull).findFirst().orElseThrow();
                pieces.getSelectionModel().select(pieces.getItems().stream().filter(PieceSelectionService.PieceSelectionItem::isMultiMovement).findFirst().orElseThrow());
                ((Button) ((DialogPane) pieces.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
            });
            ((Button) dialog.get("addPieceButton")).fire();
            // FXMLLoader stores the controller in the namespace under the key "controller".
            return (AddConcertDialogController) dialog.get("controller");
        });
        assertTrue(TestSupport.onFx(controller::validateAndSave));
        Concert saved = dataService.getAllConcerts().get(0);
        assertEquals("Spring recital", saved.getTitle());
        assertEquals("Hall", saved.getVenue());
        // Choosing the work gives a single programme entry that refers to its first movement,
        // Allegro (order 1).
        assertEquals(List.of(allegro.getId()), saved.getProgram().stream().map(Concert.ProgramItem::getRefId).toList());
        // Clearing the cache makes the next read load the movement afresh, so its category
        // reflects what was stored.
        dataService.clearMovementCache();
        // Minuet is not in the programme, yet it is also moved to concert preparation, so the
        // whole work is marked.
        assertEquals(Piece.Category.CONCERT_PREPARATION, dataService.getMovement(minuet.getId()).getCategory());

        // Adding a learning movement directly to the concert marks it too.
        dataService.addMovementToConcert(learning.getId(), saved.getId());
        assertEquals(Piece.Category.CONCERT_PREPARATION, dataService.getMovement(learning.getId()).getCategory());
    }

    @Test
    void editingAConcertRemovesAMovementFromItsProgramme() throws Exception {
        Concert concert = concert("Recital", LocalDate.now().plusDays(10), false, mastered, learning);
        dataService.addMovementToConcert(mastered.getId(), concert.getId());
        // Both movements are linked through addMovementToConcert, so the removal below has to set
        // the mastered one back.
        dataService.addMovementToConcert(learning.getId(), concert.getId());

        Map<String, Object> dialog = load("/fxml/addConcertDialog.fxml");
        AddConcertDialogController controller = (AddConcertDialogController) dialog.get("controller");
        TestSupport.onFx(() -> {
            controller.setConcertToEdit(dataService.getConcert(concert.getId()));
            VBox programme = (VBox) dialog.get("programContainer");
            // The handler is called with a null event. Trace: [mastered, learning], select index 1
            // (learning) and move it up, giving [learning, mastered].
            programme.getChildren().get(1).getOnMouseClicked().handle(null); // select the second item
            ((Button) dialog.get("moveUpButton")).fire();
            // Index 1 is now mastered. Removing it leaves [learning], the programme asserted after
            // saving.
            programme.getChildren().get(1).getOnMouseClicked().handle(null);
            ((Button) dialog.get("removeItemButton")).fire();
            return controller.validateAndSave();
        });
        assertEquals(List.of(learning.getId()), dataService.getConcert(concert.getId()).getProgram().stream()
                .map(Concert.ProgramItem::getRefId).toList());
        // The only concert holding mastered no longer lists it, so it returns to the default
        // category.
        assertEquals(Piece.Category.DEFAULT_CAT, dataService.getMovement(mastered.getId()).getCategory());
    }

    @Test
    void deletingAConcertFreesMovementsNoOtherUpcomingConcertHolds() {
        Concert deleted = concert("Deleted", LocalDate.now().plusDays(5), false, mastered, learning);
        // "Kept" lists learning only in its programme and is never passed to addMovementToConcert.
        Concert kept = concert("Kept", LocalDate.now().plusDays(9), false, learning);
        for (String id : List.of(mastered.getId(), learning.getId())) {
            dataService.addMovementToConcert(id, deleted.getId());
        }
        // The category clean-up is called while the concert record still exists, before
        // deleteConcert removes it.
        dataService.handleConcertDeletion(deleted.getId());
        dataService.deleteConcert(deleted.getId());

        assertNull(dataService.getConcert(deleted.getId()));
        assertNotNull(dataService.getConcert(kept.getId()));
        assertEquals(Piece.Category.DEFAULT_CAT, dataService.getMovement(mastered.getId()).getCategory());
        // Learning stays in concert preparation because "kept" is still upcoming and lists it. No
        // other concert holds mastered.
        assertEquals(Piece.Category.CONCERT_PREPARATION, dataService.getMovement(learning.getId()).getCategory());
    }

    @Test
    void reviewingAPastConcertMastersItsMovements() {
        Concert past = concert("Past", LocalDate.now().minusDays(2), false, learning);
        ConcertReviewService reviews = new ConcertReviewService(dataService);
        // A score of 101 makes the review fail. The score of 85 below then succeeds.
        assertFalse(reviews.processConcertReview(past, 101).isSuccess());

        ConcertReviewService.ReviewResult result = reviews.processConcertReview(past, 85);
        assertTrue(result.isSuccess());
        // The one learning movement in the programme is the only one processed.
        assertEquals(1, result.getProcessedMovementCount());
        assertFalse(dataService.getConcert(past.getId()).needsReview());
        Movement reviewed = dataService.getMovement(learning.getId());
        assertEquals(Piece.Stage.MASTERED, reviewed.getStage());
        assertTrue(reviewed.getNextReview().isAfter(LocalDate.now()));
        // The stored user review is dated on the concert's day, two days ago, not today.
        assertEquals(past.getDate(), dataService.getUserReviewsForMovement(learning.getId()).get(0).getDate());
    }
}
