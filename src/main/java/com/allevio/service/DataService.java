/*
 * Central data access for the app: one shared instance wraps DatabaseManager and keeps a lazy
 * in-memory map of movements keyed by id. The first call needing movements loads them all into the
 * map. After that, add, update and delete write to the database first, then mirror the change into
 * the map only while it is loaded. Stats and review operations check the movement id against the
 * map before touching the database. Concert changes go through the database and send
 * DataChangeNotifier events; concert deletion also resets categories of movements that no longer
 * appear in any upcoming concert. JSON import and export complete the class, and import clears the
 * map afterwards so the next read reloads from the database.
 */
package com.allevio.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allevio.exception.DatabaseException;
import com.allevio.model.Concert;
import com.allevio.model.ExportData;
import com.allevio.model.Movement;
import com.allevio.model.MovementStats;
import com.allevio.model.Piece;
import com.allevio.model.PracticePlan;
import com.allevio.model.Settings;
import com.allevio.model.UserReview;
import com.allevio.service.database.DatabaseManager;
import com.allevio.util.DataChangeNotifier;
import com.allevio.util.LocalDateAdapter;
import com.allevio.util.LocalDateTimeAdapter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for handling all data operations with performance optimization
 */
public class DataService {

    /**
     * Shared by every instance-level log call.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataService.class);

    // Singleton instance
    private static DataService instance;
    
    /**
     * Every read and write of persistent data goes through this manager, taken from its own
     * getInstance in the constructor.
     */
    private final DatabaseManager databaseManager;
    
    // **PERFORMANCE: In-memory cache for movements**
    private Map<String, Movement> movementCache = new HashMap<>();
    /**
     * False until the first full load and again after clearMovementCache. While false, the add,
     * update and delete methods leave the map alone and rely on the next full load to pick up
     * their changes.
     */
    private boolean movementsLoaded = false;
    
    /**
     * Base directory for the database file and the temporary import backup used in importData.
     */
    private static final String CONFIG_DIR = System.getProperty("user.home") + "/.repertoire-manager";

    /**
     * Created with a reference back to this service; the concert delegation methods below forward
     * to it.
     */
    private ConcertService concertService;

    
    /**
     * Private, so instances come only from getInstance. May throw SQLException while
     * DatabaseManager is obtained.
     */
    private DataService() throws SQLException {
        this.databaseManager = DatabaseManager.getInstance();
        this.concertService = new ConcertService(this);

    }
    
    /**
     * Get singleton instance
     */
    public static DataService getInstance() {
        // Created on first call and reused afterwards. A failure is wrapped in DatabaseException,
        // so callers see an unchecked exception, and the field stays null for the next attempt.
        if (instance == null) {
            try {
                instance = new DataService();
            } catch (SQLException e) {
                // Handle initialization error
                throw new DatabaseException("Failed to initialize DataService", e);
            }
        }
        return instance;
    }
   
    public ConcertService getConcertService() {
        return concertService;
    }

    
    // ===== MOVEMENT OPERATIONS WITH CACHING =====
    
    public void syncMovementOrders() {
        // Finds all multi-movement works and assigns each movement an order
        // based on the Roman numeral at the start of its movement name.
        
        Map<String, List<Movement>> workGroups = getAllMovements().stream()
            .filter(m -> m.getParentId() != null)
            .sorted(Comparator.comparingInt(Movement::getMovementOrder))
            .collect(Collectors.groupingBy(Movement::getParentId));

        // The stream was sorted by existing movementOrder before grouping, and groupingBy keeps
        // that order in each list. Because List.sort is stable, movements whose numerals tie stay
        // in their previous relative order.
        for (Map.Entry<String, List<Movement>> entry : workGroups.entrySet()) {
            List<Movement> movements = entry.getValue();
            
            // Sort by Roman numeral to determine the correct order
            movements.sort((m1, m2) -> {
                String name1 = m1.getMovementName();
                String name2 = m2.getMovementName();
                
                // Takes the text before the first dot or whitespace, so "III. Allegro" gives
                // "III", which sorts as 3.
                String roman1 = name1.split("[.\\s]")[0];
                String roman2 = name2.split("[.\\s]")[0];
                
                // A prefix that isn't a recognised numeral converts to 0, so such movements sort
                // ahead of numbered ones.
                return romanToInt(roman1) - romanToInt(roman2);
            });

            // Assign and save the correct order index
            for (int i = 0; i < movements.size(); i++) {
                // Orders are 1-based and rewritten for every movement in the work; each one is
                // then saved through updateMovement, which also refreshes the map.
                movements.get(i).setMovementOrder(i + 1);
                updateMovement(movements.get(i));
            }
            logger.debug("Synced movement orders for work: {}", movements.get(0).getTitle());
        }
    }

    private int romanToInt(String roman) {
        Map<Character, Integer> map = new HashMap<>();
        map.put('I', 1); map.put('V', 5); map.put('X', 10); map.put('L', 50);
        
        int result = 0;
        int prevValue = 0;
        for (int i = roman.length() - 1; i >= 0; i--) {
            char c = roman.charAt(i);
            if (!map.containsKey(c)) return 0; // Invalid char
            int value = map.get(c);
            if (value < prevValue) {
                result -= value;
            } else {
                result += value;
            }
            prevValue = value;
        }
        return result;
    }


    /**
     * Triggers the full load if needed, then returns null for an id absent from the map.
     */
    public Movement getMovement(String id) {
        if (!movementsLoaded) {
            getAllMovements(); 
        }
        
        return movementCache.get(id);
    }
    
    /**
     * Same result as getMovement.
     */
    public Movement getMovementById(String id) {
        return getMovement(id);
    }
    
    /**
     * Loads from the database only on the first call after start or after clearMovementCache. Each
     * call returns a new list, so callers can reorder or filter it without touching the map, but
     * the Movement objects in it are the cached instances themselves. List order follows HashMap
     * iteration and is not defined.
     */
    public List<Movement> getAllMovements() {
        if (!movementsLoaded) {
            logger.debug("Loading movements from database (first time)...");
            
            List<Movement> movements = databaseManager.getAllMovements();
            
            for (Movement movement : movements) {
                movementCache.put(movement.getId(), movement);
            }
            
            movementsLoaded = true;
            logger.debug("Cached {} movements", movements.size());
        }
        
        // A fresh ArrayList every time; changes to the returned list don't reach movementCache.
        return new ArrayList<>(movementCache.values());
    }
    
    public void addMovement(Movement movement) {
        // The database is written before the map, so if this call throws, the map is left as it
        // was.
        databaseManager.addMovement(movement);
        
        // Before the first load the map is skipped, since the later full load reads this row from
        // the database anyway.
        if (movementsLoaded) {
            movementCache.put(movement.getId(), movement);
        }
    }
    
    public void updateMovement(Movement movement) {
        // Also used to put a changed cached object back, so the map entry and the database row
        // stay in step.
        databaseManager.updateMovement(movement);
        
        if (movementsLoaded) {
            movementCache.put(movement.getId(), movement);
        }
    }
    
    public void deleteMovement(String movementId) {
        // The entry is removed from the map only after the database delete call returns.
        databaseManager.deleteMovement(movementId);
        
        if (movementsLoaded) {
            movementCache.remove(movementId);
        }
    }
    
    // ===== STATISTICS OPERATIONS =====

    public void updateMovementStats(String movementId, MovementStats stats) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            // Loading first makes the existence check below meaningful even on a fresh instance.
            getAllMovements();
        }
        
        // An unknown id is logged and ignored, so nothing reaches the database.
        if (!movementCache.containsKey(movementId)) {
            logger.warn("updateMovementStats called for non-existent movement: {}", movementId);
            return;
        }
        
        databaseManager.updateMovementStats(movementId, stats);
    }

    public MovementStats getMovementStats(String movementId) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        if (!movementCache.containsKey(movementId)) {
            logger.warn("getMovementStats called for non-existent movement: {}", movementId);
            // Callers get null for an unknown id and have to handle it.
            return null;
        }
        
        return databaseManager.getMovementStats(movementId);
    }
    
    public void resetMovementStats(String movementId) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        if (!movementCache.containsKey(movementId)) {
            logger.warn("resetMovementStats called for non-existent movement: {}", movementId);
            return;
        }
        
        logger.debug("resetMovementStats() for ID: {}", movementId);
        // Reviews are deleted first, then default stats from InitialStateService are written; both
        // calls repeat the existence check.
        deleteUserReviewsForMovement(movementId);
        MovementStats defaultStats = InitialStateService.createMovementStats();
        updateMovementStats(movementId, defaultStats);
        logger.debug("resetMovementStats() completed");
    }
    
    public int getTotalPracticeMinutesForMovement(String movementId) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        if (!movementCache.containsKey(movementId)) {
            logger.warn("getTotalPracticeMinutesForMovement called for non-existent movement: {}", movementId);
            // An unknown id reports 0 minutes, the same as a movement with no practice.
            return 0;
        }
        
        return databaseManager.getTotalPracticeMinutesForMovement(movementId);
}
    
    // ===== CONCERT OPERATIONS =====
    
    public void addConcert(Concert concert) {
        // Acts as insert-or-update: a concert whose id is already stored is routed to
        // updateConcert, which sends CONCERT_UPDATED instead of CONCERT_ADDED.
        if (getConcert(concert.getId()) != null) {
            updateConcert(concert);
            return;
        }

        databaseManager.saveConcert(concert);

        // Listeners receive the added id first, then a category-sync request with a null payload.
        DataChangeNotifier.notifyChange("CONCERT_ADDED", concert.getId());
        DataChangeNotifier.notifyChange("CONCERT_CATEGORIES_NEED_SYNC", null);
    }
    
    public Concert getConcert(String concertId) {
        return databaseManager.getConcert(concertId);
    }
    
    public List<Concert> getAllConcerts() {
        return databaseManager.getAllConcerts();
    }
    
    public void updateConcert(Concert concert) {
        // Sends the same category-sync request as add and delete after the stored row changes.
        databaseManager.updateConcert(concert);
        DataChangeNotifier.notifyChange("CONCERT_UPDATED", concert.getId());
        DataChangeNotifier.notifyChange("CONCERT_CATEGORIES_NEED_SYNC", null);
    }

    public void deleteConcert(String concertId) {
        // Fetched before deletion, since its program is needed below to find the movements it
        // listed.
        Concert concert = getConcert(concertId);
        
        databaseManager.deleteConcert(concertId);
        
        // Update movement categories for pieces that were in the deleted concert
        if (concert != null && concert.getProgram() != null) {
            for (Concert.ProgramItem item : concert.getProgram()) {
                // Only program items typed "movement" are checked; other item types are left
                // alone.
                if ("movement".equals(item.getType())) {
                    String movementId = item.getRefId();
                    
                    // Only change category if piece isn't in ANY other upcoming concerts
                    if (!isMovementInAnyUpcomingConcert(movementId)) {
                        Movement movement = getMovement(movementId);
                        // Only CONCERT_PREPARATION is reset to DEFAULT_CAT; any other category is
                        // left as it is.
                        if (movement != null && movement.getCategory() == Piece.Category.CONCERT_PREPARATION) {
                            movement.setCategory(Piece.Category.DEFAULT_CAT);
                            updateMovement(movement); // This handles cache updates
                        }
                    }
                }
            }
        }
        
        // Sent whether or not the concert was found beforehand.
        DataChangeNotifier.notifyChange("CONCERT_DELETED", concertId);
        DataChangeNotifier.notifyChange("CONCERT_CATEGORIES_NEED_SYNC", null);
    }
    
    /**
     * Check if a movement is in any upcoming concert
     */
    private boolean isMovementInAnyUpcomingConcert(String movementId) {
        // Concerts dated today still count as upcoming, and concerts with no date never count.
        LocalDate today = LocalDate.now();
        return getAllConcerts().stream()
            .filter(c -> c.getDate() != null && !c.getDate().isBefore(today)) // Today and future concerts only
            .anyMatch(concert -> concert.includesMovement(movementId));
    }

    // Delegating methods for concert operations
    public void addMovementToConcert(String movementId, String concertId) {
        // The five methods below forward unchanged to ConcertService.
        concertService.addMovementToConcert(movementId, concertId);
    }

    public void removeMovementFromConcert(String movementId, String concertId) {
        concertService.removeMovementFromConcert(movementId, concertId);
    }

    public void handleConcertDeletion(String concertId) {
        concertService.handleConcertDeletion(concertId);
    }

    public void addMultiMovementWorkToConcert(String parentId, String concertId) {
        concertService.addMultiMovementWorkToConcert(parentId, concertId);
    }

    public void removeMultiMovementWorkFromConcert(String parentId, String concertId) {
        concertService.removeMultiMovementWorkFromConcert(parentId, concertId);
    }

    
    /**
     * Synchronize all piece categories with upcoming concert scheduling
     */
    public void syncConcertCategories() {
        // Uses the same rule as isMovementInAnyUpcomingConcert: a concert counts if its date is
        // not null and not before today.
        LocalDate today = LocalDate.now();
        
        // For each CONCERT_PREPARATION piece, check if it's still in an upcoming concert
        for (Movement movement : getAllMovements()) {
            if (movement.getCategory() == Piece.Category.CONCERT_PREPARATION) {
                
                // Concerts are read again for each CONCERT_PREPARATION movement, so the number of
                // reads grows with the number of such movements.
                boolean inUpcomingConcert = getAllConcerts().stream()
                    .filter(c -> c.getDate() != null && !c.getDate().isBefore(today))
                    .anyMatch(c -> c.includesMovement(movement.getId()));
                
                if (!inUpcomingConcert) {
                    movement.setCategory(Piece.Category.DEFAULT_CAT);
                    // The cached object was changed in place just above; updateMovement writes it
                    // to the database and puts it back in the map.
                    updateMovement(movement);
                    logger.debug("Synced category: {} -> DEFAULT_CAT (no upcoming concerts)", movement.getTitle());
                }
            }
        }
    }
    
    // ===== USER REVIEW OPERATIONS =====

    public void saveUserReview(UserReview review) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        // A review for an unknown movement is logged and dropped without being saved.
        if (!movementCache.containsKey(review.getMovementId())) {
            logger.warn("saveUserReview called for non-existent movement: {}", review.getMovementId());
            return;
        }
        
        databaseManager.saveUserReview(review);
    }
    
    public List<UserReview> getUserReviewsForMovement(String movementId) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        if (!movementCache.containsKey(movementId)) {
            logger.warn("getUserReviewsForMovement called for non-existent movement: {}", movementId);
            // An unknown id returns an empty list rather than null.
            return new ArrayList<>();
        }
        
        return databaseManager.getUserReviewsForMovement(movementId);
    }

    public List<UserReview> getUserReviewsForDate(LocalDate date) {
        // Unlike the per-movement calls, this one and the date-range query do no id check and go
        // straight to the database.
        return databaseManager.getUserReviewsForDate(date);
    }
    
    /**
     * Get reviews for a date range (for trend analysis)
     */
    public List<UserReview> getReviewsInDateRange(LocalDate startDate, LocalDate endDate) {
        return databaseManager.getReviewsInDateRange(startDate, endDate);
    }

    public int getUserReviewCountForMovement(String movementId) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        if (!movementCache.containsKey(movementId)) {
            logger.warn("getUserReviewCountForMovement called for non-existent movement: {}", movementId);
            // An unknown id reports 0 reviews.
            return 0;
        }
        
        return databaseManager.getUserReviewCountForMovement(movementId);
    }

    public void deleteUserReviewsForMovement(String movementId) {
        // Ensure cache is loaded for validation
        if (!movementsLoaded) {
            getAllMovements();
        }
        
        if (!movementCache.containsKey(movementId)) {
            logger.warn("deleteUserReviewsForMovement called for non-existent movement: {}", movementId);
            return;
        }
        
        // Called by resetMovementStats as well as directly.
        databaseManager.deleteUserReviewsForMovement(movementId);
    }
    
    private List<UserReview> getAllUserReviews() {
        // Private; used only to collect reviews for exportData.
        return databaseManager.getAllUserReviews();
    }
    
    // ===== PRACTICE PLAN OPERATIONS =====
    
    /**
     * Save a practice plan to the database
     */
    public void savePracticePlan(String date, PracticePlan plan) {
        logger.debug("Delegating to DatabaseManager.savePracticePlan()");
        // Plans are keyed by a date string passed through unchanged.
        databaseManager.savePracticePlan(date, plan);
    }
    
    /**
     * Get practice plans for a specific date from the database
     */
    public List<PracticePlan> getPracticePlansForDate(String date) {
        logger.debug("Delegating to DatabaseManager.getPracticePlansForDate()");
        return databaseManager.getPracticePlansForDate(date);
    }
    
    /**
     * Delete a practice plan from the database
     */
    public void deletePracticePlan(String planId) {
        databaseManager.deletePracticePlan(planId);
    }
    
    /**
     * Update practice plan item status in the database
     */
    public void updatePracticePlanItemStatus(String planId, String movementId, String status) {
        // Sets the status of one movement's item within one plan.
        databaseManager.updatePracticePlanItemStatus(planId, movementId, status);
    }
    
    // ===== SETTINGS OPERATIONS =====
    
    public Settings loadSettings() {
        // Settings come straight from the database with no caching here.
        return databaseManager.loadSettings();
    }
    
    public void saveSettings(Settings settings) {
        databaseManager.saveSettings(settings);
    }
    
    // ===== IMPORT/EXPORT OPERATIONS =====
    
    public boolean importData(File file) {
        // Both paths sit under CONFIG_DIR; the backup is a copy made before the import so it can
        // be restored if the import fails.
        File dbFile = new File(CONFIG_DIR + "/repertoire.db");
        File tempBackup = new File(CONFIG_DIR + "/repertoire.db.import-backup");
        
        try {
            logger.info("Starting data import from: {}", file.getAbsolutePath());
            
            // Create temporary backup
            logger.debug("Creating temporary database backup...");
            // If no database file exists yet, no backup is made.
            if (dbFile.exists()) {
                Files.copy(dbFile.toPath(), tempBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.debug("Temporary backup created");
            }
            
            // Load JSON data
            Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .create();
                
            ExportData importData;
            // The date adapters let LocalDate and LocalDateTime fields be read back from the
            // string form that exportData writes.
            try (FileReader reader = new FileReader(file)) {
                importData = gson.fromJson(reader, ExportData.class);
            }
            
            // Gson returns null for an empty file, so this step rejects empty input before any
            // data is replaced.
            if (importData == null) {
                logger.error("Invalid JSON file - no data found");
                return false;
            }
            
            // Validate data version
            if (importData.version == null || !importData.version.startsWith("2.")) {
                // Accepts any version starting with "2.", such as "2.0" from exportData; "1.5" or
                // a missing version is rejected without touching the database.
                logger.error("Incompatible data version: {}", importData.version);
                logger.error("Expected version 2.x");
                return false;
            }
            
            // Import data directly
            logger.info("Importing data (this will replace all existing data)...");
            
            try {
                // Replaces all existing data with the contents of the file.
                databaseManager.importDataDirect(importData);
                
            } catch (Exception e) {
                // Restore from backup
                logger.error("Import failed, restoring original database...");
                // Puts the pre-import copy back over the database file, then rethrows so the outer
                // catch logs the failure and returns false.
                Files.copy(tempBackup.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.debug("Original database restored");
                throw e;
            }
            
            // Clean up temporary backup
            if (!tempBackup.delete()) {
                // A failed delete is logged only; the import still counts as successful.
                logger.error("Warning: Failed to delete temporary backup file: {}", tempBackup.getAbsolutePath());
            }
            
            if (tempBackup.exists()) {
                boolean deleted = tempBackup.delete();
                if (!deleted) {
                    logger.error("Warning: Failed to clean up temporary backup file in importData: {}", tempBackup.getAbsolutePath());
                }
            }
            
            // Force cache refresh after successful import
            clearMovementCache();
            
            logger.info("Data import completed successfully");
            // These counts come from the parsed file, not from a new database query.
            logger.info("  Movements in importData: {}", importData.movements != null ? importData.movements.size() : 0);
            logger.info("  Concerts in importData: {}", importData.concerts != null ? importData.concerts.size() : 0);
            logger.info("  User Reviews in importData: {}", importData.userReviews != null ? importData.userReviews.size() : 0);
            
            return true;
            
        } catch (Exception e) {
            logger.error("Import failed: {}", e.getMessage());
            // Every failure, including the rethrown import error, ends up here as false rather
            // than as an exception.
            return false;
        } finally {
            // Clean up temp file if it still exists
            if (tempBackup.exists()) {
                // Runs on every exit path, including the early false returns, so the backup file
                // is removed whenever it still exists.
                boolean deleted = tempBackup.delete();
                if (!deleted) {
                    logger.error("Warning: Failed to clean up temporary backup file: {}", tempBackup.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Export all data to a JSON file
     */
    public boolean exportData(File file) {
        try {
            logger.info("Starting data export to: {}", file.getAbsolutePath());
            
            // Create export structure
            ExportData exportData = new ExportData();
            // Always "2.0", which the version check in importData accepts.
            exportData.version = "2.0";
            exportData.exportDate = LocalDateTime.now().toString();
            
            // Collect all data
            exportData.movements = getAllMovements();
            exportData.concerts = getAllConcerts();
            exportData.userReviews = getAllUserReviews();
            exportData.practicePlans = getAllPracticePlansForExport();
            
            // Write to file
            Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .create();
                
            // FileWriter replaces any existing content of the file.
            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(exportData, writer);
            }
            
            logger.info("Data exported successfully");
            logger.info("  Movements: {}", exportData.movements != null ? exportData.movements.size() : 0);
            logger.info("  Concerts: {}", exportData.concerts != null ? exportData.concerts.size() : 0);

            logger.info("  User Reviews: {}", exportData.userReviews != null ? exportData.userReviews.size() : 0);
            
            return true;
            
        } catch (Exception e) {
            // Any failure in collecting or writing data returns false instead of throwing.
            logger.error("Failed to export data: {}", e.getMessage());
            return false;
        }
    }
    
    // ===== HELPER METHODS =====

    private List<Concert.ProgramItem> getAllConcertPrograms() {
        return databaseManager.getAllConcertPrograms();
    }
    
    private List<PracticePlan> getAllPracticePlansForExport() {
        return databaseManager.getAllPracticePlansForExport();
    }
    
    /**
     * Force refresh of movement cache (useful after bulk operations)
     */
    public void clearMovementCache() {
        // Both fields are reset together, so the next call that needs movements reloads them all
        // from the database.
        movementCache.clear();
        movementsLoaded = false;
        logger.debug("Movement cache cleared");
    }
    
    /**
     * Get cache status for debugging
     */
    public String getCacheStatus() {
        // Formats as, for example, "Cache status: loaded, 12 movements cached".
        return String.format("Cache status: %s, %d movements cached", 
            movementsLoaded ? "loaded" : "not loaded", 
            movementCache.size());
    }
}
