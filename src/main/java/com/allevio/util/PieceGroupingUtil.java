package com.allevio.util;

import com.allevio.model.Movement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups movements into pieces: a single piece has no parentId, the movements
 * of a multi-movement work share one parentId.
 */
public class PieceGroupingUtil {

    /**
     * Every single piece, plus one movement (the lowest movementOrder) per work
     */
    public static List<Movement> getPieceRepresentatives(List<Movement> movements) {
        Map<String, Movement> representatives = new LinkedHashMap<>();
        for (Movement movement : movements) {
            if (movement.getParentId() == null) {
                representatives.put(movement.getId(), movement);
            } else {
                representatives.merge(movement.getParentId(), movement,
                        (current, candidate) -> candidate.getMovementOrder() < current.getMovementOrder() ? candidate : current);
            }
        }
        return new ArrayList<>(representatives.values());
    }

    /**
     * The movements that belong to a multi-movement work
     */
    public static List<Movement> getOnlyChildrenOfMultiMovWorks(List<Movement> movements) {
        return movements.stream()
                .filter(movement -> movement.getParentId() != null)
                .toList();
    }
}
