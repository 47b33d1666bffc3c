/*
 * Public-field container bundling version and date strings with lists of movements, concerts,
 * reviews and plans.
 */
package com.allevio.model;

import java.util.List;

public class ExportData {
    public String version;
    public String exportDate;
    public List<Movement> movements;
    public List<Concert> concerts;
    public List<UserReview> userReviews;
    public List<PracticePlan> practicePlans;
}
