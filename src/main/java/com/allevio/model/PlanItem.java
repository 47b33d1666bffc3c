package com.allevio.model;

/**
 * PlanItem - One movement of a practice plan ("scheduled" or "completed")
 */
public class PlanItem {
    public String movementId;
    public String status;
    public int duration;
}
