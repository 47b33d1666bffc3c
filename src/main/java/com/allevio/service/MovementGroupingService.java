package com.allevio.service;

import com.allevio.model.Movement;
import com.allevio.model.Piece;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Service class for handling movement grouping and work logic
 */
public class MovementGroupingService {

	/**
	 * Groups movements by parent ID; each movement without a parent forms its
	 * own standalone group
	 */
	public static Map<String, List<Movement>> groupMovementsByParent(List<Movement> movements) {
		// Movements with a parent share the parentId as their key. Each movement without a parent
		// gets "STANDALONE_" plus its own id, so standalone movements never merge with each other
		// as long as ids are unique. The map's iteration order is unspecified; use
		// sortMovementGroups for a display order.
		Map<String, List<Movement>> grouped = movements.stream().collect(Collectors
				.groupingBy(movement -> movement.getParentId() != null ? movement.getParentId() : "STANDALONE_" + movement.getId() // Each standalone movement gets its own "group" with a unique key

		));
		
		// Sort movements within each group by stored movement order
		for (Map.Entry<String, List<Movement>> entry : grouped.entrySet()) {
			List<Movement> movementList = entry.getValue();
			// Each group's list is sorted in place by movementOrder so that index 0 is the first
			// movement. getRepresentativeMovement and sortMovementGroups read that element.
			movementList.sort(Comparator.comparingInt(Movement::getMovementOrder));
		}
		
		return grouped;
	}
	
	/**
	 * Checks if a group represents a standalone movement
	 */
	public static boolean isStandaloneGroup(String groupKey) {
		// The prefix must match the one used in groupMovementsByParent.
		return groupKey != null && groupKey.startsWith("STANDALONE_");
	}
	
	/**
	 * Calculates work-level stage based on movement stages Rules: - If all
	 * movements are MASTERED -> Work is MASTERED - If any movement is LEARNING and
	 * not all mastered -> Work is LEARNING - Otherwise -> Work is CANDIDATE
	 */
	public static WorkStageInfo calculateWorkStage(List<Movement> movements) {
		if (movements == null || movements.isEmpty()) {
			// No movements yields candidate, not mastered, with no date.
			return new WorkStageInfo("candidate", false, null);
		}

		// Single movement case
		if (movements.size() == 1) {
			Movement movement = movements.get(0);
			boolean isMastered = movement.getStage() == Piece.Stage.MASTERED;
			// A single movement reports its own stage value. The mastered date is included only
			// when it is MASTERED.
			return new WorkStageInfo(movement.getStage().getValue(), isMastered,
					isMastered ? movement.getMasteredDate() : null);
		}

		// Multi-movement work case
		boolean allMastered = movements.stream().allMatch(m -> m.getStage() == Piece.Stage.MASTERED);

		if (allMastered) {
			// Find the latest mastered date among movements
			LocalDate workMasteredDate = movements.stream().map(Movement::getMasteredDate).filter(Objects::nonNull)
					.max(LocalDate::compareTo).orElse(null);
			return new WorkStageInfo("mastered", true, workMasteredDate);
		}

		// Check if any movement is learning
		boolean anyLearning = movements.stream().anyMatch(m -> m.getStage() == Piece.Stage.LEARNING);

		// Any LEARNING movement makes the work learning. Otherwise the work is candidate even when
		// some movements are mastered, e.g. two mastered and one not.
		return new WorkStageInfo(anyLearning ? "learning" : "candidate", false, // Work itself isn't "mastered" unless
																				// all
																				// movements are
				null);
	}

	/**
	 * Data class to hold work-level stage information
	 */
	public static class WorkStageInfo {
		public final String stage;
		public final boolean isWorkMastered;
		public final LocalDate workMasteredDate;

		public WorkStageInfo(String stage, boolean isWorkMastered, LocalDate workMasteredDate) {
			this.stage = stage;
			this.isWorkMastered = isWorkMastered;
			this.workMasteredDate = workMasteredDate;
		}

		public String getDisplayStage() {
			if (stage == null || stage.isEmpty())
				return "";
			// Capitalizes only the first letter, e.g. "learning" becomes "Learning".
			return stage.substring(0, 1).toUpperCase() + stage.substring(1);
		}

		@Override
		public String toString() {
			return "WorkStageInfo{" + "stage='" + stage + '\'' + ", isWorkMastered=" + isWorkMastered
					+ ", workMasteredDate=" + workMasteredDate + '}';
		}
	}

	/**
	 * Filters movements based on search query (searches composer and work title
	 * only)
	 */
	public static List<Movement> filterMovementsBySearch(List<Movement> movements, String searchQuery) {
		// A blank query returns the same list instance, not a copy.
		if (searchQuery == null || searchQuery.trim().isEmpty()) {
			return movements;
		}

		// The match is a case-insensitive substring of composer or title; movement names are not
		// searched.
		String query = searchQuery.toLowerCase().trim();
		return movements.stream()
				.filter(movement -> movement.getComposer().toLowerCase().contains(query)
						|| movement.getTitle().toLowerCase().contains(query))
				.collect(Collectors.toList());
	}

	/**
	 * Sorts movement groups based on the specified criteria
	 */
	public static List<Map.Entry<String, List<Movement>>> sortMovementGroups(
			Map<String, List<Movement>> groupedMovements, String sortBy, boolean ascending) {

		return groupedMovements.entrySet().stream().sorted((entry1, entry2) -> {
			// Each group is compared by its first movement, which assumes every group is non-empty
			// and already sorted by order.
			Movement m1 = entry1.getValue().get(0); // Use first movement for comparison
			Movement m2 = entry2.getValue().get(0);

			int comparison = compareMovements(m1, m2, sortBy);
			return ascending ? comparison : -comparison;
		}).collect(Collectors.toList());
	}

	/**
	 * Compares two movements based on the specified sort criteria
	 */
	private static int compareMovements(Movement m1, Movement m2, String sortBy) {
		// An unrecognized sortBy falls back to title order. A null sortBy throws.
		switch (sortBy) {
		case "Title":
			return m1.getTitle().compareToIgnoreCase(m2.getTitle());
		case "Composer":
			return m1.getComposer().compareToIgnoreCase(m2.getComposer());
		case "Category":
			return Integer.compare(m1.getCategory().getNumber(), m2.getCategory().getNumber());
		case "Stage":
			// Stages compare by enum declaration order.
			return Integer.compare(m1.getStage().ordinal(), m2.getStage().ordinal());
		case "Date Added":
			return m1.getCreatedAt().compareTo(m2.getCreatedAt());
		default:
			return m1.getTitle().compareToIgnoreCase(m2.getTitle());
		}
	}

	/**
	 * Gets the total duration for a group of movements
	 */
	public static int calculateGroupDuration(List<Movement> movements) {
		// Sums minutes across the group, e.g. movements of 12, 8 and 20 give 40.
		return movements.stream().mapToInt(Movement::getDuration).sum();
	}

	/**
	 * Gets the representative movement for displaying a group
	 */
	public static Movement getRepresentativeMovement(List<Movement> movements) {
		return movements == null || movements.isEmpty() ? null : movements.get(0);
	}
}
