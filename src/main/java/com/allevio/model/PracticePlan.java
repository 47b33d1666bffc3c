package com.allevio.model;

import java.util.List;

/**
 * PracticePlan - A saved practice plan and its items
 */
public class PracticePlan {
    /**
     * The plan's day is passed separately to savePracticePlan as its key, and tests leave the date
     * field unset.
     */
    public String id;
    public String date;
    public String timestamp;
    public String source;
    public int totalMinutes;
    public int availableMinutes;
    public List<PlanItem> items;
}
