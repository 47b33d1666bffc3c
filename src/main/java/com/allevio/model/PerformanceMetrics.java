/*
 * Holds one practice snapshot for a movement: two core 0-100 scores (memory and flow), a map of
 * named extra 0-100 scores, the date recorded and the movement id. Every constructor and score
 * setter passes values through clamp, so stored scores stay within 0-100. The overall score, level
 * label, practice priority and concert readiness are computed on each call from memory and flow
 * only, so custom metrics never affect them.
 */
package com.allevio.model;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * PerformanceMetrics - Track multidimensional practice quality
 */
public class PerformanceMetrics {
    
    // Core tracking dimensions (like Pieces)
    private int memory = 0;                    // 0-100: How well it's memorized
    /**
     * Flow starts at 50 rather than 0, so a fresh instance has an overall score of 15 (0*0.7 +
     * 50*0.3) and the label "Just Started".
     */
    private int flow = 50;                     // 0-100: Technical/musical flow
    
    // Customizable dimensions (Movement-specific)
    private Map<String, Integer> customMetrics = new HashMap<>();
    
    // Practice session data
    private LocalDate dateRecorded;
    private String movementId;
    
    /**
     * The other constructors chain here, so every instance gets today's system date and an empty
     * map.
     */
    public PerformanceMetrics() {
        this.memory = 0;
        this.flow = 50;
        this.customMetrics = new HashMap<>();
        this.dateRecorded = LocalDate.now();
    }
    
    public PerformanceMetrics(int memory, int flow) {
        // Runs the no-arg constructor first so the date and map are set before the clamped scores
        // replace the defaults.
        this();
        this.memory = clamp(memory, 0, 100);
        this.flow = clamp(flow, 0, 100);
    }
    
    public PerformanceMetrics(int memory, int flow, String movementId) {
        this(memory, flow);
        this.movementId = movementId;
    }
    
    // Core Getters/Setters
    public int getMemory() { return memory; }
    public void setMemory(int memory) { this.memory = clamp(memory, 0, 100); }
    
    public int getFlow() { return flow; }
    public void setFlow(int flow) { this.flow = clamp(flow, 0, 100); }
    
    public LocalDate getDateRecorded() { return dateRecorded; }
    public void setDateRecorded(LocalDate dateRecorded) { this.dateRecorded = dateRecorded; }
    
    public String getMovementId() { return movementId; }
    public void setMovementId(String movementId) { this.movementId = movementId; }
    
    // Custom metrics management
    public void setCustomMetric(String metricName, int value) {
        // Out-of-range values are stored clamped, so 150 becomes 100 and -5 becomes 0.
        customMetrics.put(metricName, clamp(value, 0, 100));
    }
    
    public int getCustomMetric(String metricName) {
        // An absent metric reads as 0, so only hasCustomMetric tells an unset metric from one
        // scored zero.
        return customMetrics.getOrDefault(metricName, 0);
    }
    
    public Map<String, Integer> getAllCustomMetrics() {
        // Returns a copy, so changes the caller makes to it do not reach this instance's map.
        return new HashMap<>(customMetrics);
    }
    
    public boolean hasCustomMetric(String metricName) {
        return customMetrics.containsKey(metricName);
    }
    
    // Calculated properties
    public int getOverallScore() {
        // Weighted average, memory weighted more heavily than flow
        return (int) Math.round(memory * 0.7 + flow * 0.3);
    }
    
    public boolean isReadyForConcert() {
        // Uses raw thresholds rather than the overall score: memory 95 and flow 80 give an overall
        // of 91 ("Concert Ready") yet false here.
        return memory >= 90 && flow >= 85;
    }
    
    public String getPerformanceLevel() {
        int overall = getOverallScore();
        // Checked from the top down, and the first match wins: memory 80 and flow 60 give 56 + 18
        // = 74, which is "Well Learned".
        if (overall >= 90) return "Concert Ready";
        if (overall >= 75) return "Nearly Ready";
        if (overall >= 60) return "Well Learned";
        if (overall >= 40) return "In Progress";
        if (overall >= 20) return "Early Stage";
        return "Just Started";
    }
    
    /**
     * Get practice priority based on how much work is needed
     * Higher number = needs more practice
     */
    public double getPracticePriority() {
        double memoryFactor = (100 - memory) / 100.0;    // Less memorized = higher priority
        double flowFactor = (100 - flow) / 100.0;        // Less flow = higher priority
        // Mirrors the overall score on a 0-1 scale: memory 60 and flow 80 give 0.4*0.7 + 0.2*0.3 =
        // 0.34. The result is 0 when both are 100 and 1.0 when both are 0.
        return memoryFactor * 0.7 + flowFactor * 0.3;
    }
    
    // Utility
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
    
    @Override
    public String toString() {
        return String.format("PerformanceMetrics{memory=%d%%, flow=%d%%, overall=%d%%, level='%s'}", 
            memory, flow, getOverallScore(), getPerformanceLevel());
    }
    
    // Convenience methods for common custom metrics
    public int getTechnicalAccuracy() { 
        // These convenience accessors wrap fixed keys in the custom map, so they share its
        // clamping and its default of 0.
        return getCustomMetric("technical_accuracy"); 
    }
    
    public void setTechnicalAccuracy(int accuracy) { 
        setCustomMetric("technical_accuracy", accuracy); 
    }
    
    public int getMusicalExpression() { 
        return getCustomMetric("musical_expression"); 
    }
    
    public void setMusicalExpression(int expression) { 
        setCustomMetric("musical_expression", expression); 
    }
    
    public int getStageConfidence() { 
        return getCustomMetric("stage_confidence"); 
    }
    
    public void setStageConfidence(int confidence) { 
        setCustomMetric("stage_confidence", confidence); 
    }
    
    public int getPedalingTechnique() { 
        return getCustomMetric("pedaling_technique"); 
    }
    
    public void setPedalingTechnique(int pedaling) { 
        setCustomMetric("pedaling_technique", pedaling); 
    }
}
