/*
 * Checks two helpers on small fixed inputs: how movements are grouped into works, and how
 * timestamps convert between text and Date.
 */
package com.allevio.util;

import com.allevio.model.Movement;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UtilRulesTest {

    private static Movement movement(String id, String parentId, int order) {
        Movement movement = new Movement();
        movement.setId(id);
        movement.setParentId(parentId);
        movement.setMovementOrder(order);
        return movement;
    }

    @Test
    void groupingKeepsSinglesAndOneRepresentativePerWork() {
        List<Movement> movements = List.of(
                movement("single", null, 1),
                movement("w-2", "work", 2),
                movement("w-1", "work", 1),
                movement("w-3", "work", 3));

        List<String> representatives = PieceGroupingUtil.getPieceRepresentatives(movements).stream()
                .map(Movement::getId).toList();
        // The parentless movement stays, and "work" is represented by w-1, its lowest order, even
        // though w-2 comes first in the input.
        assertEquals(List.of("single", "w-1"), representatives);

        List<String> children = PieceGroupingUtil.getOnlyChildrenOfMultiMovWorks(movements).stream()
                .map(Movement::getId).toList();
        // Children keep their input order, and the parentless single is left out.
        assertEquals(List.of("w-2", "w-1", "w-3"), children);
    }

    @Test
    void timestampTextSortsByTimeAndBothFormatsParse() {
        Date earlier = TimestampUtil.parseToDate("2024-01-09 23:59:59");
        Date later = TimestampUtil.parseToDate("2024-01-10 08:00:00");
        assertTrue(earlier.before(later));
        // The SQL text sorts as strings in time order: "2024-01-09 23:59:59" comes before
        // "2024-01-10 08:00:00".
        assertTrue(TimestampUtil.toSqlTimestamp(earlier).compareTo(TimestampUtil.toSqlTimestamp(later)) < 0);
        assertEquals("2024-01-10 08:00:00", TimestampUtil.toSqlTimestamp(later));

        // LocalDateTime.toString gives "2024-01-10T08:00", with the T and no seconds, yet it must
        // parse to the same instant.
        Date iso = TimestampUtil.parseToDate(LocalDateTime.of(2024, 1, 10, 8, 0).toString());
        assertEquals(later, iso);
        // Unparseable text still yields a Date rather than null.
        assertNotNull(TimestampUtil.parseToDate("not a timestamp"));
    }
}
