package com.allevio.service;

import com.allevio.model.Movement;
import com.allevio.model.Piece;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless static checks. "Past" means strictly before LocalDate.now() in the system default time
 * zone.
 */
public class ConcertValidationService {
    
    private static final Logger logger = LoggerFactory.getLogger(ConcertValidationService.class);
    
    /**
     * Validation result for concert program validation
     */
    public static class ValidationResult {
        public final boolean isValid;
        public final String errorMessage;
        public final List<Movement> invalidMovements;
        
        public ValidationResult(boolean isValid, String errorMessage, List<Movement> invalidMovements) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
            this.invalidMovements = invalidMovements;
        }
        
        public boolean isValid() { return isValid; }
        public String getErrorMessage() { return errorMessage; }
        public List<Movement> getInvalidMovements() { return invalidMovements; }
    }
    
    /**
     * Validates movements for concert inclusion based on concert date
     * @param movements List of movements to validate
     * @param concertDate Date of the concert (can be null)
     * @return ValidationResult with validation status and details
     */
    public static ValidationResult validateMovementsForConcert(List<Movement> movements, LocalDate concertDate) {
        // movements must be non-null because size is called before any other check.
        logger.debug("Validating {} movements for concert date: {}", movements.size(), concertDate);
        
        // If concert is future or today, all pieces are acceptable
        if (concertDate == null || !concertDate.isBefore(LocalDate.now())) {
            logger.debug("Concert is future/today - all pieces allowed");
            // Valid results carry a null message and a null list, so callers must null-check both.
            return new ValidationResult(true, null, null);
        }
        
        // For past concerts, only validate the movements being added
        List<Movement> nonMasteredMovements = movements.stream()
            .filter(m -> m.getStage() != Piece.Stage.MASTERED)
            .collect(Collectors.toList());
            
        if (nonMasteredMovements.isEmpty()) {
            logger.debug("All {} movements are mastered for past concert", movements.size());
            return new ValidationResult(true, null, null);
        }
        
        // Invalid - past concert with non-mastered movements
        logger.warn("Validation failed: {} non-mastered movements found for past concert", nonMasteredMovements.size());
        
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("Only mastered pieces can be added to past concerts.\n\n");
        errorMsg.append("The following pieces are not yet mastered:\n");
        
        for (Movement m : nonMasteredMovements) {
            errorMsg.append("• ").append(m.getTitle());
            // The movement name is added only when it is present and non-empty.
            if (m.getMovementName() != null && !m.getMovementName().isEmpty()) {
                errorMsg.append(" — ").append(m.getMovementName());
            }
            errorMsg.append(" (").append(m.getStage()).append(")\n");
        }
        
        return new ValidationResult(false, errorMsg.toString(), nonMasteredMovements);
    }
    
    /**
     * Validates a single movement for concert inclusion
     * @param movement Movement to validate
     * @param concertDate Date of the concert
     * @return ValidationResult
     */
    public static ValidationResult validateMovementForConcert(Movement movement, LocalDate concertDate) {
        logger.debug("Validating movement '{}' for concert date: {}", movement.getTitle(), concertDate);
        
        // If concert is future or today, all pieces are acceptable
        if (concertDate == null || !concertDate.isBefore(LocalDate.now())) {
            logger.debug("Concert is future/today - movement allowed");
            return new ValidationResult(true, null, null);
        }
        
        // For past concerts, movement must be mastered
        if (movement.getStage() == Piece.Stage.MASTERED) {
            logger.debug("Movement validation successful - movement is mastered");
            return new ValidationResult(true, null, null);
        }
        
        // Invalid - past concert with non-mastered movement
        logger.warn("Validation failed: Movement '{}' is {} stage, not MASTERED for past concert", 
                   movement.getTitle(), movement.getStage());
        
        String errorMsg = "Only mastered pieces can be added to past concerts.\n\n" +
                         "This piece is currently in " + movement.getStage() + " stage.\n" +
                         "You must master it before adding it to a past concert.";
        
        // The list holds just this movement, and it is immutable.
        return new ValidationResult(false, errorMsg, List.of(movement));
    }
    
    /**
     * Checks if a concert date is in the past
     * @param concertDate Concert date to check
     * @return true if concert is in the past
     */
    public static boolean isPastConcert(LocalDate concertDate) {
        // Uses the same rule as the validators above: null and today are not past.
        boolean isPast = concertDate != null && concertDate.isBefore(LocalDate.now());
        logger.debug("Concert date {} is past: {}", concertDate, isPast);
        return isPast;
    }
}
