/*
 * Exercises the Library view against the shared DataService singleton. Pieces are created through
 * MovementEditService or added directly, then library.fxml is loaded through TestSupport, and the
 * test reads named nodes from the returned map to check cards, sorting, search and inline editing.
 * emptyLibrary deletes every movement before each test, and stopListening drops all
 * DataChangeNotifier listeners after it. UI actions run through TestSupport.onFx. Many asserts
 * call clearMovementCache first, so they read values back from storage rather than from the cache.
 */
package com.allevio.controller;

import com.allevio.TestSupport;
import com.allevio.model.Movement;
import com.allevio.model.Piece;
import com.allevio.service.DataService;
import com.allevio.service.MovementEditService;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import com.allevio.util.DataChangeNotifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LibraryTest {

    /**
     * Obtained once for the class, so data outlives each test; only movements are removed between
     * tests, by emptyLibrary.
     */
    private static DataService dataService;
    private static MovementEditService editService;

    @BeforeAll
    static void setUp() throws Exception {
        // The home is reset before the data service is requested here.
        TestSupport.freshHome();
        // The JavaFX toolkit has to be running before any view is loaded or any onFx call is made.
        TestSupport.startFx();
        dataService = DataService.getInstance();
        editService = new MovementEditService(dataService);
    }

    /** Views loaded by one test must not answer another test's changes from the JavaFX thread. */
    @AfterEach
    void stopListening() {
        DataChangeNotifier.clearAllListeners();
    }

    @BeforeEach
    void emptyLibrary() {
        // Deletes by id, one movement at a time; concerts and reviews are left as they are.
        dataService.getAllMovements().forEach(m -> dataService.deleteMovement(m.getId()));
    }

    /** A single piece and a work of three movements, created as the Add Piece dialog creates them. */
    private static void addPieceAndWork() {
        // One row with a blank name gives a single piece with no parentId. The three named rows
        // below give one work whose movements share a parentId, as the piece-adding test checks.
        assertTrue(editService.createNewMovements(new MovementEditService.NewMovementCreationData("Nocturne", "Chopin",
                Piece.Stage.LEARNING, List.of(new MovementEditService.MovementInputData("", 8)), null)).isSuccess());
        assertTrue(editService.createNewMovements(new MovementEditService.NewMovementCreationData("Sonata", "Beethoven",
                Piece.Stage.CANDIDATE, List.of(new MovementEditService.MovementInputData("Allegro", 7),
                        new MovementEditService.MovementInputData("Adagio", 9),
                        new MovementEditService.MovementInputData("Presto", 6)), null)).isSuccess());
    }

    private static Map<String, Object> openLibrary() throws Exception {
        // Each call loads a new view, so data changed before the call shows in the new view's
        // cards. The map holds its nodes under names such as piecesContainer and sortComboBox.
        return TestSupport.loadView("/fxml/library.fxml");
    }

    /**
     * Reads each card's #titleLabel in the container's child order, so the list shows the order on
     * screen.
     */
    private static List<String> cardTitles(Map<String, Object> library) {
        return ((VBox) library.get("piecesContainer")).getChildren().stream()
                .map(card -> ((Label) card.lookup("#titleLabel")).getText()).toList();
    }

    @Test
    void listShowsOneCardPerPieceOrWorkAndTheEmptyState() throws Exception {
        Map<String, Object> empty = openLibrary();
        // Opened before any data exists, so the empty-state node is visible.
        assertTrue(((Node) empty.get("emptyState")).isVisible());

        addPieceAndWork();
        Map<String, Object> library = openLibrary();
        assertFalse(((Node) library.get("emptyState")).isVisible());
        List<Node> cards = ((VBox) library.get("piecesContainer")).getChildren();
        assertEquals(2, cards.size());
        // Only a work's card has a #movementCountLabel, which tells it apart from the single
        // piece's card.
        Node work = cards.stream().filter(card -> card.lookup("#movementCountLabel") != null).findFirst().orElseThrow();
        assertEquals("3 movements", ((Label) work.lookup("#movementCountLabel")).getText());
        assertFalse(((Label) work.lookup("#workReviewStatusLabel")).getText().isEmpty());
    }

    @Test
    void searchAndSortChangeTheCards() throws Exception {
        addPieceAndWork();
        Map<String, Object> library = openLibrary();
        // The default order is by composer: Beethoven before Chopin puts Sonata first.
        assertEquals(List.of("Sonata", "Nocturne"), cardTitles(library)); // by composer

        // Selecting an entry re-sorts the cards of the open view at once, with no reopening.
        TestSupport.onFx(() -> { ((ComboBox<?>) library.get("sortComboBox")).getSelectionModel().select(0); return null; });
        assertEquals(List.of("Nocturne", "Sonata"), cardTitles(library)); // by title
        // Reverses the title order: Sonata before Nocturne.
        TestSupport.onFx(() -> { ((Button) library.get("sortDirectionButton")).fire(); return null; });
        assertEquals(List.of("Sonata", "Nocturne"), cardTitles(library));

        // "chop" matches Nocturne only through its composer Chopin, so the search covers composers
        // and ignores case.
        TestSupport.onFx(() -> { ((TextField) library.get("searchField")).setText("chop"); return null; });
        assertEquals(List.of("Nocturne"), cardTitles(library));
        // Clearing the search brings both cards back.
        TestSupport.onFx(() -> { ((Button) library.get("clearSearchButton")).fire(); return null; });
        assertEquals(2, cardTitles(library).size());

        // Date Added: in the order added, a piece added now last, also when read back from the database
        Movement newest = TestSupport.movement("Etude", Piece.Stage.LEARNING, null, 1, "Etude");
        // An id that sorts before the other ids would put the Etude first under an id order, so
        // its last place in ascending date order shows that the order comes from when it was
        // added.
        newest.setId("0"); // before every UUID
        dataService.addMovement(newest);
        // Index 4 is Date Added. The direction set by the earlier button press still holds in this
        // view.
        TestSupport.onFx(() -> { ((ComboBox<?>) library.get("sortComboBox")).getSelectionModel().select(4); return null; });
        assertEquals(List.of("Etude", "Sonata", "Nocturne"), cardTitles(library)); // direction still toggled: newest first
        dataService.clearMovementCache();
        // A new view after clearing the cache starts in ascending direction, so the order added
        // reads Nocturne, Sonata, Etude from storage as well.
        Map<String, Object> reopened = openLibrary();
        TestSupport.onFx(() -> { ((ComboBox<?>) reopened.get("sortComboBox")).getSelectionModel().select(4); return null; });
        assertEquals(List.of("Nocturne", "Sonata", "Etude"), cardTitles(reopened));
    }

    @Test
    void addingAPieceChecksItsFieldsAndNumbersAWorksMovements() {
        // A title of a single space is refused like an empty one. The result carries the message
        // meant for the user.
        MovementEditService.EditResult noTitle = editService.createNewMovements(new MovementEditService.NewMovementCreationData(
                " ", "Bach", Piece.Stage.CANDIDATE, List.of(new MovementEditService.MovementInputData("", 5)), null));
        assertFalse(noTitle.isSuccess());
        assertEquals("Please enter a title.", noTitle.getMessage());

        addPieceAndWork();
        // Only the work's movements have a parentId; sorting by movementOrder checks that rows
        // were numbered in the order given.
        List<Movement> work = dataService.getAllMovements().stream().filter(m -> m.getParentId() != null)
                .sorted(Comparator.comparingInt(Movement::getMovementOrder)).toList();
        assertEquals(List.of("Allegro", "Adagio", "Presto"), work.stream().map(Movement::getMovementName).toList());
        // All three share one parentId, so they form one work.
        assertEquals(1, work.stream().map(Movement::getParentId).distinct().count());
        assertTrue(dataService.getAllMovements().stream().anyMatch(m -> m.getParentId() == null && "Nocturne".equals(m.getTitle())));
    }

    /** Movement names without a Roman numeral keep their order when the Library opens. */
    @Test
    void movementOrderSurvivesOpeningTheLibrary() throws Exception {
        String[] ids = {"c", "b", "a"}; // the movement cache's HashMap gives these back as a, b, c
        String[] names = {"Allegro", "Adagio", "Presto"};
        // movementOrder is i + 1, giving Allegro 1, Adagio 2 and Presto 3, while the ids run in
        // the reverse order c, b, a.
        for (int i = 0; i < 3; i++) {
            Movement movement = TestSupport.movement("Suite", Piece.Stage.LEARNING, "suite", i + 1, names[i]);
            movement.setId(ids[i]);
            dataService.addMovement(movement);
        }
        openLibrary();
        // Cleared after the view has opened, so the assert reads the stored movementOrder and
        // would show any renumbering the view had saved.
        dataService.clearMovementCache();
        assertEquals(List.of("Allegro", "Adagio", "Presto"), dataService.getAllMovements().stream()
                .sorted(Comparator.comparingInt(Movement::getMovementOrder)).map(Movement::getMovementName).toList());
    }

    @Test
    void singleCardIsEditedInPlace() throws Exception {
        addPieceAndWork();
        Map<String, Object> library = openLibrary();
        Node card = ((VBox) library.get("piecesContainer")).getChildren().stream()
                .filter(c -> ((Label) c.lookup("#titleLabel")).getText().equals("Nocturne")).findFirst().orElseThrow();
        // All steps run in one FX call: edit switches the card to its fields, a new title and a
        // duration of 11 are entered, and save stores them.
        TestSupport.onFx(() -> {
            ((Button) card.lookup("#editBtn")).fire();
            ((TextField) card.lookup("#editTitleField")).setText("Nocturne in E flat");
            ((Spinner<Integer>) card.lookup("#editDurationSpinner")).getValueFactory().setValue(11);
            ((Button) card.lookup("#saveEditBtn")).fire();
            return null;
        });
        dataService.clearMovementCache();
        // The single piece is the only movement without a parentId, so it is the edited one.
        Movement saved = dataService.getAllMovements().stream().filter(m -> m.getParentId() == null).findFirst().orElseThrow();
        assertEquals("Nocturne in E flat", saved.getTitle());
        assertEquals(11, saved.getDuration());
        // The same card node is back in view mode after saving.
        assertTrue(card.lookup("#viewModeContent").isVisible());
    }

    @Test
    void workIsEditedAndItsNestedMovementCardsReachTheLibrary() throws Exception {
        addPieceAndWork();
        // Allegro belongs to the work; its parentId picks out the other movements.
        Movement first = dataService.getAllMovements().stream().filter(m -> "Allegro".equals(m.getMovementName())).findFirst().orElseThrow();
        List<Movement> movements = dataService.getAllMovements().stream().filter(m -> first.getParentId().equals(m.getParentId()))
                .sorted(Comparator.comparingInt(Movement::getMovementOrder)).toList();
        // Rows give the new order. The two kept movements pass their Movement, the two added rows
        // pass null, Presto is listed for removal, and the last argument is the work's movements
        // as they were.
        MovementEditService.EditResult saved = editService.validateAndSaveMultiMovementWork(new MovementEditService.MultiMovementEditData(
                "Sonata No. 1", "Beethoven", Piece.Stage.LEARNING, "",
                List.of(new MovementEditService.MovementEditData(movements.get(0), "Allegro vivace", 7),
                        new MovementEditService.MovementEditData(movements.get(1), "Adagio", 9),
                        new MovementEditService.MovementEditData(null, "Finale", 5),
                        new MovementEditService.MovementEditData(null, "Coda", 2)),
                List.of(movements.get(2)), movements));
        assertTrue(saved.isSuccess());
        dataService.clearMovementCache();
        // each movement is saved at its row's position, added rows included
        assertEquals(List.of("1 Allegro vivace", "2 Adagio", "3 Finale", "4 Coda"), dataService.getAllMovements().stream()
                .filter(m -> first.getParentId().equals(m.getParentId())).sorted(Comparator.comparingInt(Movement::getMovementOrder))
                .map(m -> m.getMovementOrder() + " " + m.getMovementName()).toList());

        Map<String, Object> library = openLibrary();
        VBox container = (VBox) library.get("piecesContainer");
        // The work's card is the one with a movement count label.
        Node workCard = container.getChildren().stream().filter(c -> c.lookup("#movementCountLabel") != null).findFirst().orElseThrow();
        Node nested = TestSupport.onFx(() -> {
            Pane movementsContainer = (Pane) workCard.lookup("#movementsContainer");
            // The click handler is called directly with a null event, which works only because the
            // handler does not read its event.
            movementsContainer.getChildren().get(0).getOnMouseClicked().handle(null); // expand
            // After expanding, child 0 is taken as the first movement's card, with its own edit
            // controls.
            Node movementCard = movementsContainer.getChildren().get(0);
            ((Button) movementCard.lookup("#editBtn")).fire();
            ((Spinner<Integer>) movementCard.lookup("#editDurationSpinner")).getValueFactory().setValue(10);
            ((Button) movementCard.lookup("#saveEditBtn")).fire();
            return movementCard;
        });
        assertNotNull(nested);
        // the Library answers the nested card's change by drawing its cards anew
        assertFalse(TestSupport.onFx(() -> container.getChildren().contains(workCard)));
    }
}
