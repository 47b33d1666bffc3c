/*
 * Holds one evaluation of a movement: the minutes practised, two integer scores, a concert-ready
 * flag, notes and an open map of named criteria. Every instance gets a random UUID string as its
 * id when it is built. The five-argument constructor also stamps today's local date. Callers may
 * overwrite the id and date through the setters afterwards, as the tests do when they backdate a
 * review.
 */
package com.allevio.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * UserReview - One practice (or concert) evaluation of a movement
 */
public class UserReview {

    /**
     * CONCERT is the only constant, and the type field stays null unless setType is called.
     */
    public enum ReviewType {
        CONCERT
    }

    private String id;
    private String movementId;
    private LocalDate date;
    private int minutes;
    private int memoryRetention;
    private int tempoFlow;
    private boolean concertReady;
    private String notes;
    private LocalDateTime createdAt;
    private ReviewType type;
    /**
     * Insertion-ordered, so criteria come back in the order they were added. Adding a name that is
     * already present replaces its value in place, and values may be Integer or String.
     */
    private Map<String, Object> criteria = new LinkedHashMap<>();

    public UserReview() {
        this.id = UUID.randomUUID().toString();
    }

    public UserReview(String movementId, int minutes, int memoryRetention, int tempoFlow, boolean concertReady) {
        // Chaining to the no-argument constructor is what gives this instance its id.
        this();
        this.movementId = movementId;
        this.minutes = minutes;
        this.memoryRetention = memoryRetention;
        this.tempoFlow = tempoFlow;
        this.concertReady = concertReady;
        this.date = LocalDate.now();
    }

    public void addCriterion(String name, int value) {
        criteria.put(name, value);
    }

    public void addCriterion(String name, String value) {
        criteria.put(name, value);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getMovementId() { return movementId; }
    public void setMovementId(String movementId) { this.movementId = movementId; }

    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }

    public int getMinutes() { return minutes; }
    public void setMinutes(int minutes) { this.minutes = minutes; }

    public int getMemoryRetention() { return memoryRetention; }
    public void setMemoryRetention(int memoryRetention) { this.memoryRetention = memoryRetention; }

    public int getTempoFlow() { return tempoFlow; }
    public void setTempoFlow(int tempoFlow) { this.tempoFlow = tempoFlow; }

    public boolean isConcertReady() { return concertReady; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    public void setType(ReviewType type) { this.type = type; }
}
