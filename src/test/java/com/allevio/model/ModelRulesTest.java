/*
 * Checks model rules that need no storage. Stage and Category convert to and from their stored
 * values with fallbacks for unknown input. Concert dates decide whether a concert is upcoming or
 * needs review, and a concert's program keeps movements in the order they were added.
 */
package com.allevio.model;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class ModelRulesTest {

    @Test
    void stageAndCategoryMapToAndFromTheirDatabaseValues() {
        for (Piece.Stage stage : Piece.Stage.values()) {
            // Each stage round-trips through getValue and fromString.
            assertEquals(stage, Piece.Stage.fromString(stage.getValue()));
        }
        // Upper-case text still matches, and unknown or null text falls back to CANDIDATE.
        assertEquals(Piece.Stage.MASTERED, Piece.Stage.fromString("MASTERED"));
        assertEquals(Piece.Stage.CANDIDATE, Piece.Stage.fromString("unknown"));
        assertEquals(Piece.Stage.CANDIDATE, Piece.Stage.fromString(null));

        assertEquals(4, Piece.Category.CONCERT_PREPARATION.getNumber());
        assertEquals(Piece.Category.CONCERT_PREPARATION, Piece.Category.fromNumber(4));
        assertEquals(Piece.Category.DEFAULT_CAT, Piece.Category.fromNumber(Piece.Category.DEFAULT_CAT.getNumber()));
        // An unknown number such as 99 falls back to DEFAULT_CAT.
        assertEquals(Piece.Category.DEFAULT_CAT, Piece.Category.fromNumber(99));
    }

    @Test
    void concertDatesDecideUpcomingAndReview() {
        Concert today = new Concert();
        today.setDate(LocalDate.now());
        // Today counts as upcoming and needs no review. Yesterday is past and needs review until
        // markAsReviewed, which records today as the review date.
        assertTrue(today.isUpcoming());
        assertFalse(today.needsReview());

        Concert past = new Concert();
        past.setDate(LocalDate.now().minusDays(1));
        assertFalse(past.isUpcoming());
        assertTrue(past.needsReview());
        past.markAsReviewed();
        assertFalse(past.needsReview());
        assertEquals(LocalDate.now(), past.getReviewDate());
    }

    @Test
    void concertProgramKeepsMovementsInOrder() {
        Concert concert = new Concert();
        concert.addMovementToProgram("a");
        concert.addMovementToProgram("b");
        // Entries added by id have type "movement" and a zero-based order, so the second entry has
        // order 1.
        assertEquals("movement", concert.getProgram().get(0).getType());
        assertEquals(1, concert.getProgram().get(1).getOrder());
        assertTrue(concert.includesMovement("b"));
        assertFalse(concert.includesMovement("c"));
    }
}
