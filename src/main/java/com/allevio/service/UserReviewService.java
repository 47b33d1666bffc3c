package com.allevio.service;

import com.allevio.model.UserReview;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Service for managing user practice reviews and sessions.
 * Handles logging practice sessions and retrieving practice history.
 */
public class UserReviewService {
    
    private final DataService dataService;
    
    public UserReviewService(DataService dataService) {
        this.dataService = dataService;
    }
    
    /**
     * Validates a user review and saves it through the data service.
     * 
     * @param review UserReview to save
     */
    public void saveReview(UserReview review) {
        // Validation runs first, so an invalid review throws before anything reaches the data
        // service.
        validateReview(review);
        dataService.saveUserReview(review);
    }
    
    public List<UserReview> getReviewsForMovement(String movementId) {
        // Results keep only exact ID matches and come newest first. Reviews on the same date keep
        // the data service's order because the sort is stable.
        return dataService.getUserReviewsForMovement(movementId).stream()
            .filter(r -> r.getMovementId().equals(movementId))
            .sorted(Comparator.comparing(UserReview::getDate).reversed())
            .collect(Collectors.toList());
    }
    
    public List<UserReview> getReviewsForDate(LocalDate date) {
        return dataService.getUserReviewsForDate(date).stream()
            .filter(r -> r.getDate().equals(date))
            .collect(Collectors.toList());
    }
    
    public List<UserReview> getReviewsInDateRange(LocalDate startDate, LocalDate endDate) {
        // Both ends of the range are inclusive.
        return dataService.getReviewsInDateRange(startDate, endDate).stream()
            .filter(r -> !r.getDate().isBefore(startDate) && !r.getDate().isAfter(endDate))
            .sorted(Comparator.comparing(UserReview::getDate).reversed())
            .collect(Collectors.toList());
    }
    
    /**
     * Logs a complete practice session with all assessment metrics.
     * Creates a UserReview and saves it.
     * 
     * @param movementId ID of the practiced movement  
     * @param minutes Practice duration in minutes
     * @param memoryRetention Memory quality percentage (0-100)
     * @param tempoFlow Tempo consistency percentage (0-100)
     * @param concertReady Boolean indicating if piece is stage-ready
     */
    public void logPracticeSession(String movementId, int minutes, int memoryRetention, int tempoFlow, boolean concertReady) {
        // No date is passed here; saveReview rejects the review if its date is null.
        UserReview review = new UserReview(movementId, minutes, memoryRetention, tempoFlow, concertReady);
        saveReview(review);
    }
    
    /**
     * Calculates total practice time for a movement across all sessions.
     * Aggregates all practice minutes from historical reviews.
     * 
     * @param movementId ID of the movement to calculate practice time for  
     * @return Total practice time in minutes across all sessions
     */
    public int getTotalPracticeMinutes(String movementId) {
        // Returns 0 when the movement has no reviews.
        return getReviewsForMovement(movementId).stream()
            .mapToInt(UserReview::getMinutes)
            .sum();
    }
    
    /**
     * Returns 0.0 with no reviews, which cannot be told apart from an actual average of 0.
     */
    public double getAverageMemoryRetention(String movementId) {
        List<UserReview> reviews = getReviewsForMovement(movementId);
        return reviews.stream()
            .mapToInt(UserReview::getMemoryRetention)
            .average()
            .orElse(0.0);
    }
    
    public double getAverageTempoFlow(String movementId) {
        List<UserReview> reviews = getReviewsForMovement(movementId);
        return reviews.stream()
            .mapToInt(UserReview::getTempoFlow)
            .average()
            .orElse(0.0);
    }
    
    /**
     * Returns null when the movement has never been reviewed.
     */
    public LocalDate getLastPracticedDate(String movementId) {
        return getReviewsForMovement(movementId).stream()
            .map(UserReview::getDate)
            .max(LocalDate::compareTo)
            .orElse(null);
    }
    
    /**
     * Both dates are inclusive; a start after the end yields 0.
     */
    public int getPracticeMinutesForDateRange(String movementId, LocalDate startDate, LocalDate endDate) {
        return getReviewsForMovement(movementId).stream()
            .filter(r -> !r.getDate().isBefore(startDate) && !r.getDate().isAfter(endDate))
            .mapToInt(UserReview::getMinutes)
            .sum();
    }
    
    /**
     * Checks if a movement has been practiced to stage-ready level.
     * A movement is considered concert-ready if its most recent review
     * has the concertReady flag set to true.
     * 
     * @param movementId ID of the movement to check
     * @return true if movement is marked as concert ready, false otherwise
     */
    public boolean isMovementConcertReady(String movementId) {
        // This relies on the newest-first order from getReviewsForMovement. With no reviews the
        // result is false.
        return getReviewsForMovement(movementId).stream()
            .findFirst()
            .map(UserReview::isConcertReady)
            .orElse(false);
    }
    
    private void validateReview(UserReview review) {
        // Trimming means a whitespace-only ID is rejected as well.
        if (review.getMovementId() == null || review.getMovementId().trim().isEmpty()) {
            throw new IllegalArgumentException("Movement ID cannot be null or empty");
        }
        // Zero minutes are allowed, so a review can record assessments without practice time.
        if (review.getMinutes() < 0) {
            throw new IllegalArgumentException("Practice minutes cannot be negative");
        }
        if (review.getMemoryRetention() < 0 || review.getMemoryRetention() > 100) {
            throw new IllegalArgumentException("Memory retention must be between 0 and 100");
        }
        if (review.getTempoFlow() < 0 || review.getTempoFlow() > 100) {
            throw new IllegalArgumentException("Tempo flow must be between 0 and 100");
        }
        if (review.getDate() == null) {
            throw new IllegalArgumentException("Review date cannot be null");
        }
    }
    
    /**
     * Only the lower bound is checked, so reviews dated after today are also counted. Dates with
     * no reviews are absent from the map rather than mapped to 0.
     */
    public Map<LocalDate, Integer> getPracticeMinutesByDate(String movementId, int lastNDays) {
        LocalDate endDate = LocalDate.now();
        LocalDate startDate = endDate.minusDays(lastNDays - 1);
        
        return getReviewsForMovement(movementId).stream()
            .filter(r -> !r.getDate().isBefore(startDate))
            .collect(Collectors.groupingBy(
                UserReview::getDate,
                Collectors.summingInt(UserReview::getMinutes)
            ));
    }
}
