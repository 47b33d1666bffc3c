/*
 * Models a concert as a dated event with a venue, notes, a review flag and an ordered programme of
 * movement references. The date checks compare against the current system date, so a concert dated
 * today counts as upcoming and becomes due for review only the next day. markAsReviewed sets the
 * flag and stamps the review date together, while the plain setters change either one alone.
 * Programme items are appended with their position as their order, and includesMovement scans them
 * by type and reference id.
 */
package com.allevio.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Concert - A performance with its date, venue and programme of movements
 */
public class Concert {
    private String id;
    private String title;
    private LocalDate date;
    private String venue;
    private String notes;
    private boolean reviewed;
    private LocalDate reviewDate;
    private List<ProgramItem> program = new ArrayList<>();

    public Concert() {
        // Each new concert gets a random UUID as its id, which setId can replace.
        this.id = UUID.randomUUID().toString();
    }

    /** Upcoming: the date is today or later */
    public boolean isUpcoming() {
        // A null date makes this false and also makes needsReview false; a date equal to today
        // counts as upcoming because isBefore(today) is false.
        return date != null && !date.isBefore(LocalDate.now());
    }

    /** Needs review: a past concert that hasn't been reviewed yet */
    public boolean needsReview() {
        // An unreviewed concert dated yesterday returns true; it returns false once reviewed or
        // when the date is null.
        return date != null && date.isBefore(LocalDate.now()) && !reviewed;
    }

    public void markAsReviewed() {
        this.reviewed = true;
        this.reviewDate = LocalDate.now();
    }

    public boolean includesMovement(String movementId) {
        // A null movementId throws NullPointerException as soon as an item of type "movement" is
        // reached, because the type test runs first and short-circuits.
        return program.stream()
                .anyMatch(item -> "movement".equals(item.getType()) && movementId.equals(item.getRefId()));
    }

    public void addMovementToProgram(String movementId) {
        // The order is the programme size before the add, so a programme built only by this method
        // numbers its items 0, 1, 2 in insertion order; adding the same id twice adds two items.
        program.add(new ProgramItem("movement", movementId, program.size()));
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }

    public String getVenue() { return venue; }
    public void setVenue(String venue) { this.venue = venue; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public boolean isReviewed() { return reviewed; }
    public void setReviewed(boolean reviewed) { this.reviewed = reviewed; }

    public LocalDate getReviewDate() { return reviewDate; }
    public void setReviewDate(LocalDate reviewDate) { this.reviewDate = reviewDate; }

    public List<ProgramItem> getProgram() { return program; }
    /**
     * The live list is returned and stored as is; a null list would make includesMovement and
     * addMovementToProgram throw.
     */
    public void setProgram(List<ProgramItem> program) { this.program = program; }

    /**
     * ProgramItem - One entry of a concert programme (type is always "movement")
     */
    public static class ProgramItem {
        private String type;
        private String refId;
        /**
         * Position assigned when the item is added; nothing here sorts the programme by it.
         */
        private int order;

        public ProgramItem() {
        }

        public ProgramItem(String type, String refId, int order) {
            this.type = type;
            this.refId = refId;
            this.order = order;
        }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public String getRefId() { return refId; }
        public void setRefId(String refId) { this.refId = refId; }

        public int getOrder() { return order; }
        public void setOrder(int order) { this.order = order; }
    }
}
