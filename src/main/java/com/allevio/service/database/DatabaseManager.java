package com.allevio.service.database;

import com.allevio.exception.DatabaseException;
import com.allevio.model.Concert;
import com.allevio.model.ExportData;
import com.allevio.model.Movement;
import com.allevio.model.MovementStats;
import com.allevio.model.Piece;
import com.allevio.model.PlanItem;
import com.allevio.model.PracticePlan;
import com.allevio.model.Settings;
import com.allevio.model.UserReview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields: every method builds its connection from the static DB_FILE path, so all
 * work goes to the same file.
 */
public class DatabaseManager {
	/**
	 * Folder under the user's home directory that holds the database; CONFIG_DIR is bound to this
	 * value, so DB_FILE resolves inside it.
	 */
	private static final String PROD_CONFIG_DIR = System.getProperty("user.home") + "/.repertoire-manager";
    private static final String DEV_CONFIG_DIR = System.getProperty("user.home") + "/.repertoire-manager-dev";
    private static final String CONFIG_DIR = PROD_CONFIG_DIR;
    /**
     * Path of the SQLite file; the JDBC URL, the corruption check and resetDatabase all build on
     * it, so changing it moves every read and write.
     */
    private static final String DB_FILE = CONFIG_DIR + "/repertoire.db";
    private static final int BUSY_TIMEOUT = 30000;
    /**
     * Total attempts getConnectionWithRetry makes, counting the first; with 3 there are at most
     * two 100 ms pauses between failures.
     */
    private static final int CONNECTION_RETRY_ATTEMPTS = 3; 
    private static final int RETRY_DELAY_BASE_MS = 1000;  
    
    /**
     * Created on the first getInstance call and reused afterwards; because the constructor runs
     * schema setup, that first call does the disk and migration work.
     */
    private static DatabaseManager instance;
    private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
    
    /**
     * Private so that construction goes through getInstance; any failure during setup reaches the
     * caller from here as a DatabaseException.
     */
    private DatabaseManager() {
        initializeDatabase();
    }
    
    /**
     * Returns the shared manager and builds it on first use, so every later caller gets the same
     * object without running setup again.
     */
    public static DatabaseManager getInstance() throws SQLException {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }
    
    /**
     * Runs once per construction and again from resetDatabase: it makes sure the folder exists,
     * removes a database file that cannot be opened, then brings the schema up to date through
     * runMigrations.
     */
    private void initializeDatabase() {
        File configDir = new File(CONFIG_DIR);
        // mkdirs also creates missing parent folders; a false result while the folder is still
        // absent means it could not be made, and setup stops before any connection is tried.
        if (!configDir.exists() && !configDir.mkdirs()) {
            throw new DatabaseException("Failed to create config directory: " + CONFIG_DIR);
        }
        
        File dbFile = new File(DB_FILE);
        // An existing file is test-opened with a bare connection; if the driver refuses it, the
        // file is deleted so runMigrations can rebuild the schema from version 1 in a fresh file.
        if (dbFile.exists()) {
            try {
                Connection testConnection = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
                testConnection.close();
            } catch (SQLException e) {
                // A failed delete is only logged; setup goes on, and runMigrations then works
                // against whatever file remains.
                if (!dbFile.delete()) {
                    logger.error("Warning: Failed to delete corrupted database file: {}", dbFile.getAbsolutePath());
                }
                logger.error("Corrupted database detected, recreating...: {}", e.getMessage());
            }
        }
        
        // Runs even for a brand-new file, because getCurrentSchemaVersion creates schema_version
        // and reports 0 there, so every bundled migration from 001 onward is applied.
        runMigrations();
        logger.info("Database initialization complete - schema managed by migrations");
    }
    
    //Database connection
    private Connection createConnection() throws SQLException {
        // Opens a fresh connection and applies per-connection settings before handing it out.
        // foreign_keys must be set on every connection because SQLite enables it per connection
        // only. WAL lets readers proceed while a write is in progress. synchronous NORMAL syncs to
        // disk less often than FULL. temp_store keeps temporary tables in memory. A negative
        // cache_size is read as KiB, so -64000 asks for about 64,000 KiB of page cache.
        // busy_timeout makes a locked statement wait up to BUSY_TIMEOUT ms.
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
        
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
            stmt.execute("PRAGMA journal_mode = WAL");
            stmt.execute("PRAGMA synchronous = NORMAL");
            stmt.execute("PRAGMA temp_store = MEMORY");
            stmt.execute("PRAGMA cache_size = -64000");
            stmt.execute("PRAGMA busy_timeout = " + BUSY_TIMEOUT);
        }
        
        return conn;
    }
    
    /**
     * Tries createConnection up to CONNECTION_RETRY_ATTEMPTS times and sleeps after each failure
     * except the last. With 3 attempts, the sequence fail, wait, fail, wait, succeed returns the
     * third connection and logs the attempt number; three failures throw a new SQLException whose
     * cause is the last failure.
     */
    private Connection getConnectionWithRetry() throws SQLException {
        SQLException lastException = null;
        
        for (int attempt = 1; attempt <= CONNECTION_RETRY_ATTEMPTS; attempt++) {
            try {
                Connection conn = createConnection();
                
                if (attempt > 1) {
                    logger.info("Connection established on attempt {}", attempt);
                }
                
                return conn;
                
            } catch (SQLException e) {
                lastException = e;
                logger.error("Connection attempt {} failed: {}", attempt, e.getMessage());
                
                if (attempt < CONNECTION_RETRY_ATTEMPTS) {
                    try {
                        // The pause is a fixed 100 ms before every retry and does not grow with
                        // the attempt number.
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before giving up, so the caller's thread
                        // still sees the interrupt; no further attempts are made.
                        Thread.currentThread().interrupt();
                        throw new SQLException("Connection retry interrupted", ie);
                    }
                }
            }
        }
        
        throw new SQLException("Failed to establish connection after " + CONNECTION_RETRY_ATTEMPTS + " attempts", lastException);
    }
    
    /**
     * Public entry to the retrying connection; the caller owns the returned connection and must
     * close it, as every method here does with try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        return getConnectionWithRetry();
    }
    
    //Database migration
    private void runMigrations() {
        // Reads the current version, then looks for classpath resources
        // /migrations/NNN_migrations.sql from the next version upward and applies each one in
        // order. For example, at version 3 with 004 and 005 bundled but no 006, it applies 004,
        // then 005, and stops; nothing past 020 is ever tried. Migrations are applied on the held
        // connection, while version lookups open their own.
        try (Connection conn = getConnection()) {
            int currentVersion = getCurrentSchemaVersion();
            logger.debug("Current schema version: {}", currentVersion);
            
            String migrationPath = "/migrations/";
            int version = currentVersion + 1;
            
            // Apply numbered migration files in order, up to version 20, until one is missing
            while (version <= 20) {
                // %03d pads to three digits, so version 7 looks for 007_migrations.sql; a file is
                // found only if its name follows this pattern exactly.
                String migrationFile = String.format("%03d_migrations.sql", version);
                
                try (InputStream migrationStream = getClass().getResourceAsStream(migrationPath + migrationFile)) {
                    // A missing resource ends the loop, so a gap in numbering hides every later
                    // file: with 004 absent, 005 is never applied.
                    if (migrationStream == null) {
                        break;
                    }
                    
                    logger.info("Applying migration {}: {}", version, migrationFile);
                    // Reads the whole file as UTF-8 text before parsing; try-with-resources closes
                    // the stream after the migration has run.
                    String migrationSql = new String(migrationStream.readAllBytes(), StandardCharsets.UTF_8);
                    
                    executeMigration(conn, version, migrationFile, migrationSql);
                    
                } catch (IOException | SQLException e) {
                    // Read errors and statement failures are both wrapped here, and the outer
                    // catch turns them into a DatabaseException, so one failing migration aborts
                    // construction and no later version is attempted.
                    throw new SQLException("Failed to read migration file: " + migrationFile, e);
                }
                
                version++;
            }
            
            int finalVersion = getCurrentSchemaVersion();
            // Re-reads the version from schema_version rather than using the loop counter, because
            // only migrations that recorded a row count as applied.
            if (finalVersion > currentVersion) {
                logger.info("✅ Migrations complete. Schema version: {} → {}", currentVersion, finalVersion);
            } else {
                logger.info("✅ Schema is up to date at version {}", finalVersion);
            }
            
        } catch (SQLException e) {
            logger.error("❌ Migration failed: {}", e.getMessage());
            throw new DatabaseException("Database migration failed", e);
        }
    }

    /**
     * Chooses how one migration file runs. If even one parsed statement starts with a DDL keyword,
     * the whole file runs statement by statement in auto-commit mode; otherwise all its statements
     * and the version row share one transaction.
     */
    private void executeMigration(Connection conn, int version, String migrationFile, 
            String migrationSql) throws SQLException {
		
		List<String> statements = parseMigrationStatements(migrationSql);
		
		boolean containsDDL = statements.stream().anyMatch(this::isDDLStatement);
		
		if (containsDDL) {
		executeDDLMigration(conn, version, migrationFile, statements);
		} else {
		executeTransactionalMigration(conn, version, migrationFile, statements);
		}
		}
	
		/**
		 * Turns a migration file into executable statements. Block comments and line comments are
		 * removed by regex, then the text is split at every semicolon. Any semicolon ends a
		 * statement, including one inside a quoted literal or a trigger body, and any double dash
		 * up to the line end is removed even inside a literal, so migration files must avoid both.
		 * For example, a create-table line, a line comment and an insert line yield two
		 * statements, and the empty piece after the final semicolon is dropped.
		 */
		private List<String> parseMigrationStatements(String migrationSql) {
		List<String> statements = new ArrayList<>();
		
		
		logger.debug("=== RAW MIGRATION SQL ===");
		logger.debug(migrationSql);
		logger.debug("=== END RAW SQL ===");
		
		// (?s) lets the block-comment pattern span lines, and the lazy .*? stops at the first
		// closing marker; (?m) makes $ match at each line end, so only the rest of that line is
		// removed.
		String[] rawStatements = migrationSql.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)--.*$", "").split(";");
		logger.debug("Found {} raw statements after split", rawStatements.length);
		
		for (int i = 0; i < rawStatements.length; i++) {
		String statement = rawStatements[i].trim();
		// Blank pieces, such as the one after the final semicolon, are dropped; after the regex
		// pass a leading double dash normally cannot remain, so that check only guards against
		// leftovers.
		if (!statement.isEmpty() && !statement.startsWith("--")) {
		// A block-comment opener still present here means that comment was never closed; the whole
		// fragment containing it is skipped rather than sent to SQLite.
		if (!statement.startsWith("/*") && !statement.contains("/*")) {
		logger.debug("Adding statement {}: {}...", i, statement.substring(0, Math.min(50, statement.length())));
		statements.add(statement);
		} else {
		logger.debug("Skipping statement {}: multi-line comment", i);
		}
		} else {
		logger.debug("Skipping statement {}: comment or empty", i);
		}
		}
		
		logger.debug("Final statements list size: {}", statements.size());
		for (int i = 0; i < statements.size(); i++) {
		logger.debug("Statement {}: {}...", i, statements.get(i).substring(0, Math.min(50, statements.get(i).length())));
		}
		
		return statements;
		}

		private boolean isDDLStatement(String statement) {
		String upperStatement = statement.toUpperCase().trim();
		return upperStatement.startsWith("CREATE ") ||
		upperStatement.startsWith("DROP ") ||
		upperStatement.startsWith("ALTER ") ||
		upperStatement.startsWith("RENAME ");
		}

		/**
		 * Runs every statement in auto-commit mode, so each one is committed as soon as it
		 * completes. If a later statement fails, the earlier ones stay applied and no
		 * schema_version row is written, so the whole file runs again on the next start.
		 */
		private void executeDDLMigration(Connection conn, int version, String migrationFile, 
		List<String> statements) throws SQLException {
		try {
		// Sets the mode explicitly, whatever state the connection was left in by the previous
		// migration.
		conn.setAutoCommit(true);
		
		for (String statement : statements) {
		logger.debug("Executing DDL: {}...", statement.substring(0, Math.min(50, statement.length())));
		try (Statement stmt = conn.createStatement()) {
		stmt.execute(statement);
		}
		}
		
		// The version row is written only after every statement has succeeded.
		// getCurrentSchemaVersion later reads this row, and because version is the primary key of
		// schema_version, a duplicate version fails here.
		try (PreparedStatement versionStmt = conn.prepareStatement(
		"INSERT INTO schema_version (version, description) VALUES (?, ?)")) {
		versionStmt.setInt(1, version);
		versionStmt.setString(2, migrationFile);
		versionStmt.executeUpdate();
		}
		
		logger.info("✅ Successfully applied DDL migration {}", version);
		
		} catch (SQLException e) {
		throw new SQLException("DDL Migration " + version + " failed: " + e.getMessage(), e);
		}
		}

		/**
		 * Runs all statements and the version insert inside one transaction: the file's changes
		 * and its schema_version row either commit together, or the rollback leaves the database
		 * and its version as they were.
		 */
		private void executeTransactionalMigration(Connection conn, int version, String migrationFile, 
		List<String> statements) throws SQLException {
		// Turning auto-commit off opens the transaction that the commit or rollback below closes.
		conn.setAutoCommit(false);
		try {
		try (Statement stmt = conn.createStatement()) {
		for (String statement : statements) {
		logger.debug("Executing: {}...", statement.substring(0, Math.min(50, statement.length())));
		stmt.execute(statement);
		}
		}
		
		try (PreparedStatement versionStmt = conn.prepareStatement(
		"INSERT INTO schema_version (version, description) VALUES (?, ?)")) {
		versionStmt.setInt(1, version);
		versionStmt.setString(2, migrationFile);
		versionStmt.executeUpdate();
		}
		
		conn.commit();
		logger.info("✅ Successfully applied transactional migration {}", version);
		
		} catch (SQLException e) {
		// Undoes every statement of this file already run, so the file can be applied again
		// cleanly on the next start.
		conn.rollback();
		throw new SQLException("Migration " + version + " failed: " + e.getMessage(), e);
		} finally {
		// Restores auto-commit because runMigrations reuses this connection for the next file, and
		// a DDL file expects each statement to commit on its own.
		conn.setAutoCommit(true);
		}
    }
    
    //Settings methods
    public void saveSettings(Settings settings) {
        // Writes each setting as its own key/value row with an update time. INSERT OR REPLACE
        // overwrites any row that conflicts on a unique constraint, so repeated saves keep one row
        // per key when key is unique in the schema. Auto-commit is on, so each key commits
        // separately, and a failure part-way keeps the keys already written.
        String sql = "INSERT OR REPLACE INTO settings (key, value, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP)";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // Numbers and booleans are stored as their String.valueOf text, so 15 becomes "15" and
            // true becomes "true", which is the text loadSettings parses back.
            saveSetting(stmt, "concertPriorityBoost", String.valueOf(settings.concertPriorityBoost));
            saveSetting(stmt, "devPriorityBoost", String.valueOf(settings.devPriorityBoost));
            saveSetting(stmt, "maxNewMovements", String.valueOf(settings.maxNewMovements));
            saveSetting(stmt, "newMaterialCap", String.valueOf(settings.newMaterialCap));
            saveSetting(stmt, "nonConcertMinPercent", String.valueOf(settings.nonConcertMinPercent));
            saveSetting(stmt, "phase1MinDays", String.valueOf(settings.phase1MinDays));
            saveSetting(stmt, "phase1MaxDays", String.valueOf(settings.phase1MaxDays));
            saveSetting(stmt, "phase2MinDays", String.valueOf(settings.phase2MinDays));
            saveSetting(stmt, "phase2MaxDays", String.valueOf(settings.phase2MaxDays));
            saveSetting(stmt, "phase3MinDays", String.valueOf(settings.phase3MinDays));
            saveSetting(stmt, "phase3MaxDays", String.valueOf(settings.phase3MaxDays));
            saveSetting(stmt, "schedulingPaused", String.valueOf(settings.schedulingPaused));
            // pauseStartDate is stored as it is; a null is bound as SQL NULL, and loadSettings
            // then returns it as null.
            saveSetting(stmt, "pauseStartDate", settings.pauseStartDate);
            
            
        } catch (SQLException e) {
            throw new RuntimeException("Failed to save settings", e);
        }
    }
    
    /**
     * Reuses one prepared statement for every key by rebinding both parameters before each
     * executeUpdate.
     */
    private void saveSetting(PreparedStatement stmt, String key, String value) throws SQLException {
        stmt.setString(1, key);
        stmt.setString(2, value);
        stmt.executeUpdate();
    }
    
    /**
     * Starts from a default Settings object and overwrites only the fields whose keys are found,
     * so a missing row keeps its default and an unknown key is ignored. A SQL failure is logged,
     * and the defaults gathered so far are returned instead of an exception.
     */
    public Settings loadSettings() {
        Settings settings = new Settings();
        
        String sql = "SELECT key, value FROM settings";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                String key = rs.getString("key");
                String value = rs.getString("value");
                
                switch (key) {
                    // A stored value that is not a valid integer, or is NULL, makes
                    // Integer.parseInt throw NumberFormatException; the SQLException handler does
                    // not catch it, so it reaches the caller.
                    case "concertPriorityBoost" -> settings.concertPriorityBoost = Integer.parseInt(value);
                    case "devPriorityBoost" -> settings.devPriorityBoost = Integer.parseInt(value);
                    case "nonConcertMinPercent" -> settings.nonConcertMinPercent = Integer.parseInt(value);
                    case "maxNewMovements" -> settings.maxNewMovements = Integer.parseInt(value);
                    // Boolean.parseBoolean never throws: only "true", in any letter case, gives
                    // true, and anything else, including null, gives false.
                    case "newMaterialCap" -> settings.newMaterialCap = Boolean.parseBoolean(value);
                    case "phase1MinDays" -> settings.phase1MinDays = Integer.parseInt(value);
                    case "phase1MaxDays" -> settings.phase1MaxDays = Integer.parseInt(value);
                    case "phase2MinDays" -> settings.phase2MinDays = Integer.parseInt(value);
                    case "phase2MaxDays" -> settings.phase2MaxDays = Integer.parseInt(value);
                    case "phase3MinDays" -> settings.phase3MinDays = Integer.parseInt(value);
                    case "phase3MaxDays" -> settings.phase3MaxDays = Integer.parseInt(value);
                    case "schedulingPaused" -> settings.schedulingPaused = Boolean.parseBoolean(value);
                    case "pauseStartDate" -> settings.pauseStartDate = value;
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading settings: {}", e.getMessage());
        }
        
        return settings;
    }
    
            //Methods for Movements
    
    public void addMovement(Movement movement) {
        // Inserts one new row with the eighteen listed columns; columns not listed, such as the
        // statistics written by updateMovementStats, get whatever defaults the schema defines.
        String sql = """
            INSERT INTO movements (id, parent_id, title, composer, movement_name, movement_order, duration,
                              stage, category, next_review, ef, repetitions, interval_days,
                              memory_retention, tempo_flow, ready_for_concert, mastered_date, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)){
            		stmt.setString(1, movement.getId());
            		stmt.setString(2, movement.getParentId());
            		stmt.setString(3, movement.getTitle());
            		stmt.setString(4, movement.getComposer());
            		stmt.setString(5, movement.getMovementName());
            		stmt.setInt(6, movement.getMovementOrder());
            		stmt.setInt(7, movement.getDuration());
            		// Stage and category are stored as their string value and their number, which
            		// Piece.Stage.fromString and Piece.Category.fromNumber turn back into enums on
            		// read; a null stage or category throws before the insert.
            		stmt.setString(8, movement.getStage().getValue());
            		stmt.setInt(9, movement.getCategory().getNumber());
            		// A movement with no review date is stored with today's date as next_review.
            		stmt.setString(10, movement.getNextReview() != null ? movement.getNextReview().toString() : LocalDate.now().toString());
            		stmt.setDouble(11, movement.getEF());
            		stmt.setInt(12, movement.getRepetitions());
            		stmt.setInt(13, movement.getInterval());
            		stmt.setInt(14, movement.getMemoryRetention());
            		stmt.setInt(15, movement.getTempoFlow());
           		stmt.setBoolean(16, movement.isReadyForConcert());
            		stmt.setString(17, movement.getMasteredDate() != null ? movement.getMasteredDate().toString() : null);
            		// created_at is written in Timestamp text form yyyy-mm-dd hh:mm:ss.f, which
            		// Timestamp.valueOf parses back in mapResultSetToMovement; getCreatedAt must
            		// not be null.
            		stmt.setString(18, Timestamp.valueOf(movement.getCreatedAt()).toString());
            		
            		stmt.executeUpdate();
              
            		
        } catch (SQLException e) {
            throw new DatabaseException("Error adding movement:" + movement.getId());
        }
    }
    
    /**
     * Returns null for a null or blank id without querying, and null when no row matches; a SQL
     * error throws DatabaseException.
     */
    public Movement getMovement(String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        String sql = "SELECT * FROM movements WHERE id = ?";

        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return mapResultSetToMovement(rs);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting movement:" + id, e);
        }
        return null;
    }
    
    /**
     * Collects every movement whose parent_id equals pieceId, ordered by movement_order with
     * movement_name breaking ties; no match gives an empty list.
     */
    public List<Movement> getMovementsForPiece(String pieceId) {
        List<Movement> movements = new ArrayList<>();
        String sql = "SELECT * FROM movements WHERE parent_id = ? ORDER BY movement_order, movement_name";

        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, pieceId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        movements.add(mapResultSetToMovement(rs));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error movements for piece:" + pieceId, e);
        }
        return movements;
    }
    
    /**
     * Loads the whole table sorted by title, then movement_order, then movement_name, so movements
     * sharing a title stay together.
     */
    public List<Movement> getAllMovements() {
        List<Movement> movements = new ArrayList<>();
        String sql = "SELECT * FROM movements ORDER BY title, movement_order, movement_name";
        
        try (Connection conn = getConnection()){
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    movements.add(mapResultSetToMovement(rs));
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error loading movements:" + e);
        }
        return movements;
    }
    
    /**
     * Rewrites the editable columns of the row with the movement's id and stamps updated_at.
     * parent_id, created_at and the statistics-only columns are left untouched, and an id with no
     * row updates nothing and raises no error.
     */
    public void updateMovement(Movement movement) {
        String sql = """
            UPDATE movements SET title=?, composer=?, movement_name=?, movement_order=?, duration=?,
                                stage=?, category=?, next_review=?, ef=?, repetitions=?,
                                interval_days=?, memory_retention=?, tempo_flow=?,
                                ready_for_concert=?, mastered_date=?, updated_at=CURRENT_TIMESTAMP
            WHERE id=?
            """;
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql))
        	{
            	stmt.setString(1, movement.getTitle());
            	stmt.setString(2, movement.getComposer());
            	stmt.setString(3, movement.getMovementName());
            	stmt.setInt(4, movement.getMovementOrder());
            	stmt.setInt(5, movement.getDuration());
            	stmt.setString(6, movement.getStage().getValue());
            	stmt.setInt(7, movement.getCategory().getNumber());
            	// Unlike addMovement, a null review date is written as NULL here, which clears any
            	// stored date.
            	stmt.setString(8, movement.getNextReview() != null ? movement.getNextReview().toString() : null);
            	stmt.setDouble(9, movement.getEF());
            	stmt.setInt(10, movement.getRepetitions());
            	stmt.setInt(11, movement.getInterval());
            	stmt.setInt(12, movement.getMemoryRetention());
            	stmt.setInt(13, movement.getTempoFlow());
            	stmt.setBoolean(14, movement.isReadyForConcert());
            	stmt.setString(15, movement.getMasteredDate() != null ? movement.getMasteredDate().toString() : null);  
            	stmt.setString(16, movement.getId());
            	
            	stmt.executeUpdate();
        	} catch (SQLException e) {
            throw new DatabaseException("Error updating movement:" + movement.getId(), e);
        }
    }
    
    /**
     * Deletes the row with this id, and a missing id is not an error; user reviews are not deleted
     * here, since deleteUserReviewsForMovement does that.
     */
    public void deleteMovement(String movementId) {
        String sql = "DELETE FROM movements WHERE id = ?";
        try (Connection conn = getConnection(); 
             PreparedStatement stmt = conn.prepareStatement(sql)) {
        	
            stmt.setString(1, movementId);
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            throw new DatabaseException("Error deleting movement:" + movementId, e);
        }
    }
    
        //Methods for Movement-Statistics
    
    public void updateMovementStats(String movementId, MovementStats stats) {
        // Writes the full statistics block of one movement in a single UPDATE and stamps
        // updated_at; every listed column is overwritten, so a null date in stats clears the
        // stored date.
        String sql = """
            UPDATE movements SET
                minutes_total=?, practice_ewma=?, last_practice_update=?,
                memory_retention=?, tempo_flow=?, flow_level=?, last_flow_update=?,
                stability=?, difficulty=?, retrievability_target=?, ef=?,
                repetitions=?, interval_days=?, last_practiced=?, last_rating=?, next_review=?,
                memorized_date=?, memorized_timeframe=?, concert_performed=?,
                concert_date=?, performance_due=?, ready_for_concert=?,
                updated_at=CURRENT_TIMESTAMP
            WHERE id=?
        """;
        
        try (Connection conn = getConnection();
        	     PreparedStatement stmt = conn.prepareStatement(sql)) {
        	    
        	    // Bind order must follow the column order of the UPDATE text: 22 values, then the
        	    // id as parameter 23.
        	    stmt.setInt(1, stats.getPracticeMinutesTotal());
        	    stmt.setDouble(2, stats.getPracticeEWMA());
        	    stmt.setString(3, stats.getLastPracticeUpdate() != null ? stats.getLastPracticeUpdate().toString() : null);
        	    stmt.setInt(4, stats.getMemoryRetention());
        	    stmt.setInt(5, stats.getTempoFlow());
        	    stmt.setDouble(6, stats.getFlowLevel());
        	    stmt.setString(7, stats.getLastFlowUpdate() != null ? stats.getLastFlowUpdate().toString() : null);
        	    stmt.setDouble(8, stats.getStability());
        	    stmt.setDouble(9, stats.getDifficulty());
        	    stmt.setDouble(10, stats.getRetrievabilityTarget());
        	    stmt.setDouble(11, stats.getEf());
        	    stmt.setInt(12, stats.getRepetitions());
        	    stmt.setInt(13, stats.getIntervalDays());
        	    stmt.setString(14, stats.getLastPracticed() != null ? stats.getLastPracticed().toString() : null);
        	    stmt.setInt(15, stats.getLastRating());
        	    stmt.setString(16, stats.getNextReview() != null ? stats.getNextReview().toString() : null);
        	    stmt.setString(17, stats.getMemorizedDate() != null ? stats.getMemorizedDate().toString() : null);
        	    stmt.setString(18, stats.getMemorizedTimeframe());
        	    stmt.setBoolean(19, stats.isConcertPerformed());
        	    stmt.setString(20, stats.getConcertDate() != null ? stats.getConcertDate().toString() : null);
        	    stmt.setString(21, stats.getPerformanceDue() != null ? stats.getPerformanceDue().toString() : null);
        	    stmt.setBoolean(22, stats.isReadyForConcert());
        	    stmt.setString(23, movementId);
        	    
        	    int rowsUpdated = stmt.executeUpdate();
                // Zero updated rows means the id does not exist. The DatabaseException thrown here
                // is not an SQLException, so it passes the catch below unchanged.
                if (rowsUpdated == 0) {
                    throw new DatabaseException("No movement found with id:" + movementId);
                }
            
        } catch (SQLException e) {
            throw new DatabaseException("Error updating movement statistics:" + movementId, e);
        }
    }
    
    /**
     * Reads only the statistics columns of one movement; returns null for a null or blank id and
     * when no row matches.
     */
    public MovementStats getMovementStats(String movementId) {
        if (movementId == null || movementId.trim().isEmpty()) {
            return null;
        }
        
        String sql = """
            SELECT minutes_total, practice_ewma, last_practice_update,
                   memory_retention, tempo_flow, flow_level, last_flow_update,
                   stability, difficulty, retrievability_target, ef,
                   repetitions, interval_days, last_practiced, last_rating, next_review,
                   memorized_date, memorized_timeframe, concert_performed,
                   concert_date, performance_due, ready_for_concert
            FROM movements WHERE id = ?
        """;

        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, movementId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return mapResultSetToMovementStats(rs);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting movement statistics:" + movementId, e);
        }
        
        return null;
    }
    
        //Methods for User-Reviews
    
    public void saveUserReview(UserReview review) {
        // Inserts one review row whose created_at comes from the database clock; review.getDate()
        // must not be null, because its text is bound directly.
        String sql = """
            INSERT INTO user_reviews (
                id, movement_id, date, minutes,
               memory_retention, tempo_flow, notes, created_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
        """;
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)){
             	stmt.setString(1, review.getId());
             	stmt.setString(2, review.getMovementId());
             	// The date is stored as LocalDate text yyyy-MM-dd, the same form that
             	// getUserReviewsForDate and getReviewsInDateRange compare against.
             	stmt.setString(3, review.getDate().toString());
             	stmt.setInt(4, review.getMinutes());
             	stmt.setInt(5, review.getMemoryRetention());
             	stmt.setInt(6, review.getTempoFlow());
             	stmt.setString(7, review.getNotes());
                
             	stmt.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("Error saving user review: " + review.toString(), e);
        }
    }
    
    /**
     * Returns every review, newest practice date first; an empty table gives an empty list.
     */
    public List<UserReview> getAllUserReviews() {
        List<UserReview> reviews = new ArrayList<>();
        String sql = "SELECT * FROM user_reviews ORDER BY date DESC";
        
        try (Connection conn = getConnection()) {
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)){
                while (rs.next()) {
                    reviews.add(mapResultSetToUserReview(rs));
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error loading user reviews", e);
        }
        return reviews;
    }
    
    /**
     * Returns all reviews of one movement, newest date first; an unknown id gives an empty list.
     */
    public List<UserReview> getUserReviewsForMovement(String movementId) {
        List<UserReview> reviews = new ArrayList<>();
        String sql = "SELECT * FROM user_reviews WHERE movement_id = ? ORDER BY date DESC";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, movementId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UserReview review = mapResultSetToUserReview(rs);
                        reviews.add(review);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error saving user reviews for movement: " + movementId, e);
        }
        return reviews;
    }
    
    /**
     * Matches the stored date text exactly, so only reviews saved with the same yyyy-MM-dd string
     * are returned; within that day the most recently created row comes first.
     */
    public List<UserReview> getUserReviewsForDate(LocalDate date) {
        List<UserReview> reviews = new ArrayList<>();
        String sql = "SELECT * FROM user_reviews WHERE date = ? ORDER BY created_at DESC";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, date.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UserReview review = mapResultSetToUserReview(rs);
                        reviews.add(review);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting user reviews for date: " + date.toString(), e);
        }
        return reviews;
    }
    
    /**
     * BETWEEN includes both ends and compares the ISO date strings as text, which orders
     * four-digit-year dates the same way as the dates themselves; a start later than the end
     * returns nothing.
     */
    public List<UserReview> getReviewsInDateRange(LocalDate startDate, LocalDate endDate) {
        List<UserReview> reviews = new ArrayList<>();
        String sql = "SELECT * FROM user_reviews WHERE date BETWEEN ? AND ? ORDER BY date DESC";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, startDate.toString());
                stmt.setString(2, endDate.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UserReview review = mapResultSetToUserReview(rs);
                        reviews.add(review);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting user reviews for date range: " + startDate + " to " + endDate, e);
        }
        return reviews;
    }
    
    /**
     * Removes reviews of every movement whose parent_id is pieceId through a subquery, so it must
     * run while those movements still exist, or it matches nothing.
     */
    public void deleteUserReviewsForPiece(String pieceId) {
        String sql = """
            DELETE FROM user_reviews 
            WHERE movement_id IN (
                SELECT id FROM movements WHERE parent_id = ?
            )
           """;
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, pieceId);
                int deletedCount = stmt.executeUpdate();
                logger.debug("Deleted {} user reviews for piece: {}", deletedCount, pieceId);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error deleting user reviews for piece: " + pieceId, e);
        }
    }
    
    public void deleteUserReviewsForMovement(String movementId) {
        String sql = "DELETE FROM user_reviews WHERE movement_id = ?";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, movementId);
                int deletedCount = stmt.executeUpdate();
                logger.debug("Deleted {} user reviews for movement: {}", deletedCount, movementId);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error deleting user reviews for movement: " + movementId, e);
        }
    }
    
    /**
     * COUNT(*) always yields one row, so the fallback of 0 below is reached only if the driver
     * returns no row.
     */
    public int getUserReviewCountForMovement(String movementId) {
        String sql = "SELECT COUNT(*) FROM user_reviews WHERE movement_id = ?";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, movementId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error counting user reviews: " + movementId, e);
        }
        return 0;
    }
    
        //Methods for Practice Plan Persistence
    
    /**
     * Saves a complete practice plan for a specific date
     * Replaces any existing items of the same plan before saving
     */
    public void savePracticePlan(String date, PracticePlan plan) {
        // Runs in one transaction: the plan row is upserted, its old items are removed, and the
        // new list is inserted with display_order equal to list position. For example, items [A
        // for 20 minutes, B for 15] become rows with display_order 0 and 1.
        String planSql = "INSERT OR REPLACE INTO practice_plans " +
                        "(id, plan_date, timestamp, total_minutes, available_minutes, source) " +
                        "VALUES (?, ?, ?, ?, ?, ?)";
        
        String itemsSql = "INSERT INTO practice_plan_items " +
                         "(plan_id, movement_id, duration, status, display_order) " +
                         "VALUES (?, ?, ?, ?, ?)";
        
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            
            try (PreparedStatement planStmt = conn.prepareStatement(planSql);
                 PreparedStatement itemsStmt = conn.prepareStatement(itemsSql)) {
                
                planStmt.setString(1, plan.id);
                planStmt.setString(2, date);
                
                String timestamp = plan.timestamp;
                // A blank or null timestamp is replaced with the current local date-time text,
                // because getPracticePlansForDate sorts plans by this column.
                if (timestamp == null || timestamp.trim().isEmpty()) {
                    timestamp = LocalDateTime.now().toString();
                    logger.warn("⚠️ Plan timestamp was null, using current time: {}", timestamp);
                }
                planStmt.setString(3, timestamp);
                
                planStmt.setInt(4, plan.totalMinutes);
                planStmt.setInt(5, plan.availableMinutes);
                // A null source defaults to "base"; item status defaults to "scheduled" further
                // down.
                planStmt.setString(6, plan.source != null ? plan.source : "base");
                planStmt.executeUpdate();
                
                // Deleting the existing items before inserting keeps a re-saved plan from piling
                // up rows; without it, each save would add another copy of every item.
                try (PreparedStatement deleteStmt = conn.prepareStatement(
                        "DELETE FROM practice_plan_items WHERE plan_id = ?")) {
                    deleteStmt.setString(1, plan.id);
                    deleteStmt.executeUpdate();
                }
                
                if (plan.items != null) {
                    for (int i = 0; i < plan.items.size(); i++) {
                        PlanItem item = plan.items.get(i);
                        
                        // Validation runs item by item inside the loop, so an
                        // IllegalArgumentException for a bad item skips the commit below, after
                        // earlier items of the same call were already inserted in the open
                        // transaction.
                        if (item == null) {
                            throw new IllegalArgumentException("PlanItem cannot be null at index " + i);
                        }
                        if (item.movementId == null || item.movementId.trim().isEmpty()) {
                            throw new IllegalArgumentException(
                                "PlanItem movementId cannot be null or empty at index " + i);
                        }
                        if (item.duration < 0) {
                            throw new IllegalArgumentException(
                                "PlanItem duration cannot be negative at index " + i);
                        }
                        
                        itemsStmt.setString(1, plan.id);
                        itemsStmt.setString(2, item.movementId);
                        itemsStmt.setInt(3, item.duration);
                        itemsStmt.setString(4, item.status != null ? item.status : "scheduled");
                        // display_order is the list index; getPracticePlansForDate and the export
                        // loader sort on it to rebuild the same order.
                        itemsStmt.setInt(5, i);
                        itemsStmt.executeUpdate();
                    }
                }
                
                conn.commit();
                logger.debug("✅ DatabaseManager: Successfully saved practice plan: {} with {} items", 
                            plan.id, plan.items != null ? plan.items.size() : 0);
                
            } catch (SQLException e) {
                // A rollback failure is attached to the original exception as suppressed instead
                // of replacing it, so the caller still sees the first cause.
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    logger.error("Rollback failed: {}", rollbackEx.getMessage());
                    e.addSuppressed(rollbackEx);
                }
                throw e;
            }
            
        } catch (SQLException e) {
            throw new DatabaseException("Failed to save practice plan: " + plan.id, e);
        }
    }
    
    /**
     * Loads all practice plans for a specific date as PracticePlan objects
     * Returns empty list if no plans exist for that date
     */
    public List<PracticePlan> getPracticePlansForDate(String date) {
        // Builds each plan from its row, then fills it with its items through a second query on
        // the same connection, ordered by display_order; plan.date is not set here. Plans for the
        // same date come back with the newest timestamp text first, and a date with no plans gives
        // an empty list.
        List<PracticePlan> plans = new ArrayList<>();
        
        String planSql = "SELECT * FROM practice_plans WHERE plan_date = ? ORDER BY timestamp DESC";
        String itemsSql = "SELECT movement_id, duration, status, display_order " +
                         "FROM practice_plan_items " +
                         "WHERE plan_id = ? " +
                         "ORDER BY display_order";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(planSql)) {
                stmt.setString(1, date);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        PracticePlan plan = new PracticePlan();
                        plan.id = rs.getString("id");
                        
                        plan.timestamp = rs.getString("timestamp");
                        
                        plan.totalMinutes = rs.getInt("total_minutes");
                        plan.availableMinutes = rs.getInt("available_minutes");
                        plan.source = rs.getString("source");
                        plan.items = new ArrayList<>();
                        
                        try (PreparedStatement itemsStmt = conn.prepareStatement(itemsSql)) {
                            itemsStmt.setString(1, plan.id);
                            
                            try (ResultSet itemsRs = itemsStmt.executeQuery()) {
                                while (itemsRs.next()) {
                                    PlanItem item = new PlanItem();
                                    item.movementId = itemsRs.getString("movement_id");
                                    item.duration = itemsRs.getInt("duration");
                                    item.status = itemsRs.getString("status");
                                    plan.items.add(item);
                                }
                            }
                        }
                        
                        plans.add(plan);
                    }
                }
            }
            
            logger.debug("📋 DatabaseManager: Loaded {} plans for date {}", plans.size(), date);
            
        } catch (SQLException e) {
            throw new DatabaseException("Failed to load practice plans for date: " + date, e);
        }
        
        return plans;
    }

    /**
     * Deletes a practice plan and all its items
     */
    public void deletePracticePlan(String planId) {
        // Deletes the items before the plan in one transaction, so either both go or neither does,
        // and no item row is left pointing at a removed plan id.
        String deleteItemsSql = "DELETE FROM practice_plan_items WHERE plan_id = ?";
        String deletePlanSql = "DELETE FROM practice_plans WHERE id = ?";
        
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            
            try (PreparedStatement stmt1 = conn.prepareStatement(deleteItemsSql);
                 PreparedStatement stmt2 = conn.prepareStatement(deletePlanSql)) {
                
                stmt1.setString(1, planId);
                stmt1.executeUpdate();
                
                stmt2.setString(1, planId);
                stmt2.executeUpdate();
                
                conn.commit();
                
            } catch (SQLException e) {
                // Rolls back the partial delete and rethrows, so the outer handler wraps the
                // error; finally restores auto-commit in either case.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
            
        } catch (SQLException e) {
            throw new DatabaseException("Error deleting practice plan: " + planId, e);
        }
    }
    
    /**
     * Updates the status of a plan item
     */
    public void updatePracticePlanItemStatus(String planId, String movementId, String status) {
        // Updates every item row with this plan and movement pair: if the movement appears more
        // than once in the plan, all its rows get the new status, and no match changes nothing.
        String sql = "UPDATE practice_plan_items " +
                    "SET status = ? " +
                    "WHERE plan_id = ? AND movement_id = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)){
            stmt.setString(1, status);
            stmt.setString(2, planId);
            stmt.setString(3, movementId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("Error updating practice plan item status: " + planId + "/" + movementId, e);
        }
    }
    
    /**
     * Gets total practice minutes for a specific piece across all movements
     */
    public int getTotalPracticeMinutesForPiece(String pieceId) {
        // SUM over no rows is SQL NULL, and ResultSet.getInt returns 0 for NULL, so a piece with
        // no reviews yields 0; the movement version below reaches the same result through
        // COALESCE.
        String sql = """
            SELECT SUM(ur.minutes) as total_minutes
            FROM user_reviews ur
            JOIN movements m ON ur.movement_id = m.id
            WHERE m.parent_id = ?
           """;
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, pieceId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("total_minutes");
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting total practice minutes for piece: " + pieceId, e);
        }
        return 0;
    }
    
    /**
     * Gets total practice minutes for a specific movement
     */
    public int getTotalPracticeMinutesForMovement(String movementId) {
        String sql = "SELECT COALESCE(SUM(minutes), 0) FROM user_reviews WHERE movement_id = ?";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, movementId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting total practice minutes for movement: " + movementId, e);
        }
        return 0;
    }
    
        //Utility methods
    public boolean healthCheck() {
         // Opens a connection and counts schema_version rows; any exception, including a missing
         // table, is logged and reported as false instead of being thrown.
         try (Connection conn = getConnectionWithRetry();
              Statement stmt = conn.createStatement()) {
          
           ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM schema_version");
           rs.next();
           int versionCount = rs.getInt(1);
           logger.debug("Database health check passed - {} migrations applied", versionCount);
           
           return true;
       } catch (Exception e) {
           logger.error("Database health check failed: {}", e.getMessage());
           return false;
       }
   }
    
    /**
     * Creates schema_version if it is absent, so a new file reports version 0 instead of failing;
     * otherwise it returns the highest recorded version, for example 4 for rows 1, 2 and 4. Each
     * call opens its own connection.
     */
    public int getCurrentSchemaVersion() {
        try (Connection conn = getConnectionWithRetry(); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS schema_version (" +
                        "version INTEGER PRIMARY KEY, " +
                        "applied_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "description TEXT)");
            
            ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version");
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new DatabaseException("Could not determine schema version: " + e.getMessage(), e);
        }
    }
    
    /**
     * Nothing to release, because every operation opens and closes its own connection.
     */
    public void close() {
        logger.debug("DatabaseManager using per-operation connections - no persistent connection to close");
    }
    
    /**
     * Deletes the database file and reruns full initialization, so migrations rebuild the schema
     * from version 1. A failed delete is only logged and initialization continues on the existing
     * file; settings are lost along with every other table.
     */
    public void resetDatabase() {
        logger.warn("RESETTING DATABASE - ALL DATA WILL BE LOST");
        
        try {
            File dbFile = new File(DB_FILE);
            if (dbFile.exists()) {
                boolean deleted = dbFile.delete();
                if (deleted) {
                    logger.info("Database file deleted successfully");
                } else {
                    logger.error("Failed to delete database file");
                }
            }
            initializeDatabase();
            
        } catch (Exception e) {
            logger.error("Error resetting database: {}", e.getMessage());
            throw new DatabaseException("Database reset failed", e);
        }
    }
    
        //Helper methods for mapping ResultSet to objects
    private Movement mapResultSetToMovement(ResultSet rs) throws SQLException {
        // Builds a Movement from a SELECT * row. It also reads last_practiced and memorized_date,
        // so the query must return those columns. Date columns must hold ISO yyyy-MM-dd text, or
        // LocalDate.parse throws DateTimeParseException; NULL dates leave the field unset.
        Movement movement = new Movement();
        movement.setId(rs.getString("id"));
        movement.setParentId(rs.getString("parent_id"));
        movement.setTitle(rs.getString("title"));
        movement.setComposer(rs.getString("composer"));
        movement.setMovementName(rs.getString("movement_name"));
        movement.setMovementOrder(rs.getInt("movement_order"));
        movement.setDuration(rs.getInt("duration"));
        movement.setStage(Piece.Stage.fromString(rs.getString("stage")));
        movement.setCategory(Piece.Category.fromNumber(rs.getInt("category")));
        
        String nextReview = rs.getString("next_review");
        if (nextReview != null) {
            movement.setNextReview(LocalDate.parse(nextReview));
        }
        
        movement.setEF(rs.getDouble("ef"));
        movement.setRepetitions(rs.getInt("repetitions"));
        movement.setInterval(rs.getInt("interval_days"));
        movement.setMemoryRetention(rs.getInt("memory_retention"));
        movement.setTempoFlow(rs.getInt("tempo_flow"));
        movement.setReadyForConcert(rs.getBoolean("ready_for_concert"));
        
    
        
        String lastPracticed = rs.getString("last_practiced");
        if (lastPracticed != null) {
            movement.setLastPracticed(LocalDate.parse(lastPracticed));
        }
        
        String masteredDate = rs.getString("mastered_date");
        // memorized_date is read only for the debug log and is not set on the Movement.
        String memorizedDate = rs.getString("memorized_date");
        logger.debug("DEBUG DB: Loading movement {} - mastered_date: {} - memorized_date: {}", 
                    rs.getString("title"), masteredDate, memorizedDate);
        if (masteredDate != null) {
            movement.setMasteredDate(LocalDate.parse(masteredDate));
        }
        String createdAt = rs.getString("created_at");
        if (createdAt != null) {
            // Timestamp.valueOf accepts both the text addMovement writes and the yyyy-mm-dd
            // hh:mm:ss form that SQLite's CURRENT_TIMESTAMP produces.
            movement.setCreatedAt(Timestamp.valueOf(createdAt).toLocalDateTime());
        }

        
        return movement;
    }
    
    /**
     * Mirrors the column list of getMovementStats: numeric NULLs come back as 0 through getInt and
     * getDouble, and NULL date strings leave the field unset.
     */
    private MovementStats mapResultSetToMovementStats(ResultSet rs) throws SQLException {
        MovementStats stats = new MovementStats();
        
        stats.setPracticeMinutesTotal(rs.getInt("minutes_total"));
        stats.setPracticeEWMA(rs.getDouble("practice_ewma"));
        
        String lastPracticeUpdate = rs.getString("last_practice_update");
        if (lastPracticeUpdate != null) {
            stats.setLastPracticeUpdate(LocalDate.parse(lastPracticeUpdate));
        }
        
        stats.setMemoryRetention(rs.getInt("memory_retention"));
        stats.setTempoFlow(rs.getInt("tempo_flow"));
        stats.setFlowLevel(rs.getDouble("flow_level"));
        
        String lastFlowUpdate = rs.getString("last_flow_update");
        if (lastFlowUpdate != null) {
            stats.setLastFlowUpdate(LocalDate.parse(lastFlowUpdate));
        }
        
        stats.setStability(rs.getDouble("stability"));
        stats.setDifficulty(rs.getDouble("difficulty"));
        stats.setRetrievabilityTarget(rs.getDouble("retrievability_target"));
        stats.setEf(rs.getDouble("ef"));
        stats.setRepetitions(rs.getInt("repetitions"));
        stats.setIntervalDays(rs.getInt("interval_days"));
        
        String lastPracticed = rs.getString("last_practiced");
        if (lastPracticed != null) {
            stats.setLastPracticed(LocalDate.parse(lastPracticed));
        }
        
        stats.setLastRating(rs.getInt("last_rating"));
        
        String nextReview = rs.getString("next_review");
        if (nextReview != null) {
            stats.setNextReview(LocalDate.parse(nextReview));
        }
        
        String memorizedDate = rs.getString("memorized_date");
        if (memorizedDate != null) {
            stats.setMemorizedDate(LocalDate.parse(memorizedDate));
        }
        
        stats.setMemorizedTimeframe(rs.getString("memorized_timeframe"));
        stats.setConcertPerformed(rs.getBoolean("concert_performed"));
        
        String concertDate = rs.getString("concert_date");
        if (concertDate != null) {
            stats.setConcertDate(LocalDate.parse(concertDate));
        }
        
        String performanceDue = rs.getString("performance_due");
        if (performanceDue != null) {
            stats.setPerformanceDue(LocalDate.parse(performanceDue));
        }
        
        stats.setReadyForConcert(rs.getBoolean("ready_for_concert"));
        
        return stats;
    }
    
    /**
     * Here created_at is read with getTimestamp, leaving the conversion of the stored text to the
     * driver, while movements parse their created_at string with Timestamp.valueOf.
     */
    private UserReview mapResultSetToUserReview(ResultSet rs) throws SQLException {
        UserReview review = new UserReview();
        review.setId(rs.getString("id"));
        review.setMovementId(rs.getString("movement_id"));
        
        String practiceDate = rs.getString("date");
        if (practiceDate != null) {
            review.setDate(LocalDate.parse(practiceDate));
        }
        
        review.setMinutes(rs.getInt("minutes"));
        review.setMemoryRetention(rs.getInt("memory_retention"));
        review.setTempoFlow(rs.getInt("tempo_flow"));
        review.setNotes(rs.getString("notes"));
        
        Timestamp createdAt = rs.getTimestamp("created_at");
        if (createdAt != null) {
            review.setCreatedAt(createdAt.toLocalDateTime());
        }
        
        return review;
    }
    
        //methods for concerts
    
    public void saveConcert(Concert concert) {
        // Upserts the concert row, which resets created_at and updated_at to now on every save,
        // then writes program rows on the same connection in auto-commit mode. Existing program
        // rows are not removed first; updateConcert is the path that replaces a program.
        String concertSql = """
            INSERT OR REPLACE INTO concerts 
            (id, title, date, venue, notes, reviewed, review_date, created_at, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            """;
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(concertSql)) {
        	
            stmt.setString(1, concert.getId());
            stmt.setString(2, concert.getTitle());
            stmt.setString(3, concert.getDate() != null ? concert.getDate().toString() : null);
            stmt.setString(4, concert.getVenue());
            stmt.setString(5, concert.getNotes());
            stmt.setBoolean(6, concert.isReviewed());
            stmt.setString(7, concert.getReviewDate() != null ? concert.getReviewDate().toString() : null);
            
            stmt.executeUpdate();
            
            // A null or empty program writes no program rows.
            if (concert.getProgram() != null && !concert.getProgram().isEmpty()) {
                saveConcertProgram(conn, concert.getId(), concert.getProgram());
            }
            
        } catch (SQLException e) {
            throw new DatabaseException("Error saving concert: " + concert.getId(), e);
        }
    }
    
    /**
     * Loads the concert row, then its program on the same connection while the outer result set is
     * still open; returns null when no concert matches.
     */
    public Concert getConcert(String concertId) {
        String sql = "SELECT * FROM concerts WHERE id = ?";
        
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, concertId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Concert concert = mapResultSetToConcert(rs);
                        concert.setProgram(loadConcertProgram(conn, concertId));
                        return concert;
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting concert: " + concertId, e);
        }
        return null;
    }
    
    /**
     * Orders by date text, newest first, then by title; each concert's program is loaded with one
     * more query, so N concerts cost N+1 queries.
     */
    public List<Concert> getAllConcerts() {
        List<Concert> concerts = new ArrayList<>();
        String sql = "SELECT * FROM concerts ORDER BY date DESC, title";
        
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                Concert concert = mapResultSetToConcert(rs);
                concert.setProgram(loadConcertProgram(conn, concert.getId()));
                concerts.add(concert);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error loading all concerts", e);
        }
        return concerts;
    }
    
    /**
     * Updates the row, deletes the program and reinserts it in one transaction, so a failure
     * during reinsertion also rolls back the deletion; an empty program leaves the concert with
     * none.
     */
    public void updateConcert(Concert concert) {
        String sql = """
            UPDATE concerts SET 
                title=?, date=?, venue=?, notes=?, reviewed=?, review_date=?, updated_at=CURRENT_TIMESTAMP
            WHERE id=?
            """;
        
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, concert.getTitle());
                stmt.setString(2, concert.getDate() != null ? concert.getDate().toString() : null);
                stmt.setString(3, concert.getVenue());
                stmt.setString(4, concert.getNotes());
                stmt.setBoolean(5, concert.isReviewed());
                stmt.setString(6, concert.getReviewDate() != null ? concert.getReviewDate().toString() : null);
                stmt.setString(7, concert.getId());
                
                stmt.executeUpdate();
                
                // Clearing and then reinserting replaces the program as a whole instead of
                // comparing old and new items.
                deleteConcertProgram(conn, concert.getId());
                
                if (concert.getProgram() != null && !concert.getProgram().isEmpty()) {
                    saveConcertProgram(conn, concert.getId(), concert.getProgram());
                }
                
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error updating concert: " + concert.getId(), e);
        }
    }
    
    /**
     * Deletes the program rows first, then the concert, in one transaction, so a failure keeps
     * both.
     */
    public void deleteConcert(String concertId) {
        String deleteProgramSql = "DELETE FROM concert_program WHERE concert_id = ?";
        String deleteConcertSql = "DELETE FROM concerts WHERE id = ?";
        
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            
            try (PreparedStatement stmt1 = conn.prepareStatement(deleteProgramSql);
                 PreparedStatement stmt2 = conn.prepareStatement(deleteConcertSql)) {
                
                stmt1.setString(1, concertId);
                stmt1.executeUpdate();
                
                stmt2.setString(1, concertId);
                stmt2.executeUpdate();
                
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error deleting concert: " + concertId, e);
        }
    }
    
    /**
     * order_index comes from list position, not from item.getOrder(): a program [X, Y] gets 0 and
     * 1 whatever orders the items carry. Runs in whatever commit mode the caller has set on conn.
     */
    private void saveConcertProgram(Connection conn, String concertId, 
                                   List<Concert.ProgramItem> program) throws SQLException {
        String sql = """
            INSERT INTO concert_program (concert_id, movement_id, order_index)
            VALUES (?, ?, ?)
            """;
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < program.size(); i++) {
                Concert.ProgramItem item = program.get(i);
                stmt.setString(1, concertId);
                stmt.setString(2, item.getRefId());
                stmt.setInt(3, i);
                stmt.executeUpdate();
            }
        }
    }
    
    /**
     * Every loaded item is typed "movement", because concert_program stores only movement ids; the
     * order is read back from order_index.
     */
    private List<Concert.ProgramItem> loadConcertProgram(Connection conn, 
                                                        String concertId) throws SQLException {
        List<Concert.ProgramItem> program = new ArrayList<>();
        String sql = """
            SELECT movement_id, order_index FROM concert_program 
            WHERE concert_id = ? 
            ORDER BY order_index
            """;
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, concertId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Concert.ProgramItem item = new Concert.ProgramItem();
                    item.setType("movement");
                    item.setRefId(rs.getString("movement_id"));
                    item.setOrder(rs.getInt("order_index"));
                    program.add(item);
                }
            }
        }
        return program;
    }
    
    private void deleteConcertProgram(Connection conn, String concertId) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "DELETE FROM concert_program WHERE concert_id = ?")) {
            stmt.setString(1, concertId);
            stmt.executeUpdate();
        }
    }
    
    private Concert mapResultSetToConcert(ResultSet rs) throws SQLException {
        Concert concert = new Concert();
        concert.setId(rs.getString("id"));
        concert.setTitle(rs.getString("title"));
        
        String dateStr = rs.getString("date");
        if (dateStr != null) {
            concert.setDate(LocalDate.parse(dateStr));
        }
        
        concert.setVenue(rs.getString("venue"));
        concert.setNotes(rs.getString("notes"));
        concert.setReviewed(rs.getBoolean("reviewed"));
        
        String reviewDateStr = rs.getString("review_date");
        if (reviewDateStr != null) {
            concert.setReviewDate(LocalDate.parse(reviewDateStr));
        }
        
        return concert;
    }
    
    /**
     * Flattens the programs of all concerts into one list; concert_id is used only for sorting, so
     * the items do not record which concert they belong to.
     */
    public List<Concert.ProgramItem> getAllConcertPrograms() {
        List<Concert.ProgramItem> programs = new ArrayList<>();
        String sql = "SELECT concert_id, movement_id, order_index FROM concert_program ORDER BY concert_id, order_index";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                Concert.ProgramItem item = new Concert.ProgramItem();
                item.setType("movement");
                item.setRefId(rs.getString("movement_id"));
                item.setOrder(rs.getInt("order_index"));
                programs.add(item);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting concert programs", e);
        }
        return programs;
    }
    
    /**
     * Unlike getPracticePlansForDate, this fills plan.date and returns every plan, latest
     * plan_date first, each with its items, for export.
     */
    public List<PracticePlan> getAllPracticePlansForExport() {
        List<PracticePlan> plans = new ArrayList<>();
        String sql = "SELECT id, plan_date, timestamp, total_minutes, available_minutes, source FROM practice_plans ORDER BY plan_date DESC";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                PracticePlan plan = new PracticePlan();
                plan.id = rs.getString("id");
                plan.date = rs.getString("plan_date");
                plan.timestamp = rs.getString("timestamp");
                plan.totalMinutes = rs.getInt("total_minutes");
                plan.availableMinutes = rs.getInt("available_minutes");
                plan.source = rs.getString("source");
                plan.items = getPlanItemsForExport(conn, plan.id);
                plans.add(plan);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting concert programs", e);
        }
        return plans;
    }
    
    /**
     * The result set has no try block of its own; closing the statement at the end of the try also
     * closes it under JDBC rules.
     */
    private List<PlanItem> getPlanItemsForExport(Connection conn, String planId) throws SQLException {
        List<PlanItem> items = new ArrayList<>();
        String sql = "SELECT movement_id, duration, status FROM practice_plan_items WHERE plan_id = ? ORDER BY display_order";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, planId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                PlanItem item = new PlanItem();
                item.movementId = rs.getString("movement_id");
                item.duration = rs.getInt("duration");
                item.status = rs.getString("status");
                items.add(item);
            }
        }
        return items;
    }
        
    /**
     * Replaces all repertoire data with the contents of data in one transaction; the settings
     * table is not touched. Tables are emptied with child rows first, then movements, concerts
     * with programs, reviews and plans are inserted in that order, so referenced rows exist before
     * the rows that point to them. SQL errors reach the caller as SQLException, not
     * DatabaseException.
     */
    public void importDataDirect(ExportData data) throws SQLException {
       try (Connection conn = getConnection()) {
           conn.setAutoCommit(false); // one transaction: a failed insert leaves the old data in place
           
           try (Statement stmt = conn.createStatement()) {
               // Child rows are removed before the rows they reference: plan items before plans,
               // and reviews and program rows before movements and concerts.
               stmt.execute("DELETE FROM practice_plan_items");
               stmt.execute("DELETE FROM practice_plans");
               stmt.execute("DELETE FROM user_reviews");
               stmt.execute("DELETE FROM concert_program");
               stmt.execute("DELETE FROM concerts");
               stmt.execute("DELETE FROM movements");
           }
           
           if (data.movements != null && !data.movements.isEmpty()) {
               String sql = "INSERT INTO movements (id, parent_id, title, composer, movement_name, movement_order, duration, " +
                            "stage, category, next_review, ef, repetitions, interval_days, " +
                            "memory_retention, tempo_flow, ready_for_concert, mastered_date, created_at) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
               try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                   for (Movement m : data.movements) {
                       stmt.setString(1, m.getId());
                       stmt.setString(2, m.getParentId());
                       stmt.setString(3, m.getTitle());
                       stmt.setString(4, m.getComposer());
                       stmt.setString(5, m.getMovementName());
                       stmt.setInt(6, m.getMovementOrder());
                       stmt.setInt(7, m.getDuration());
                       stmt.setString(8, m.getStage().getValue());
                       stmt.setInt(9, m.getCategory().getNumber());
                       // Uses the same defaults as addMovement: a missing review date becomes
                       // today, and getCreatedAt must not be null.
                       stmt.setString(10, m.getNextReview() != null ? m.getNextReview().toString() : LocalDate.now().toString());
                       stmt.setDouble(11, m.getEF());
                       stmt.setInt(12, m.getRepetitions());
                       stmt.setInt(13, m.getInterval());
                       stmt.setInt(14, m.getMemoryRetention());
                       stmt.setInt(15, m.getTempoFlow());
                       stmt.setBoolean(16, m.isReadyForConcert());
                       stmt.setString(17, m.getMasteredDate() != null ? m.getMasteredDate().toString() : null);
                       stmt.setString(18, Timestamp.valueOf(m.getCreatedAt()).toString());
                       stmt.executeUpdate();
                   }
               }
           }
           
           if (data.concerts != null && !data.concerts.isEmpty()) {
               String concertSql = "INSERT INTO concerts (id, title, date, venue, notes, reviewed, review_date, created_at, updated_at) " +
                                   "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
               String programSql = "INSERT INTO concert_program (concert_id, movement_id, order_index) VALUES (?, ?, ?)";
               try (PreparedStatement cStmt = conn.prepareStatement(concertSql);
                    PreparedStatement pStmt = conn.prepareStatement(programSql)) {
                   for (Concert c : data.concerts) {
                       cStmt.setString(1, c.getId());
                       cStmt.setString(2, c.getTitle());
                       cStmt.setString(3, c.getDate() != null ? c.getDate().toString() : null);
                       cStmt.setString(4, c.getVenue());
                       cStmt.setString(5, c.getNotes());
                       cStmt.setBoolean(6, c.isReviewed());
                       cStmt.setString(7, c.getReviewDate() != null ? c.getReviewDate().toString() : null);
                       cStmt.executeUpdate();
                       
                       if (c.getProgram() != null) {
                           for (Concert.ProgramItem item : c.getProgram()) {
                               pStmt.setString(1, c.getId());
                               pStmt.setString(2, item.getRefId());
                               // Here order_index comes from item.getOrder(), keeping the exported
                               // order values, whereas saveConcertProgram renumbers items by list
                               // position.
                               pStmt.setInt(3, item.getOrder());
                               pStmt.executeUpdate();
                           }
                       }
                   }
               }
           }
           
           if (data.userReviews != null && !data.userReviews.isEmpty()) {
               String sql = "INSERT INTO user_reviews (id, movement_id, date, minutes, memory_retention, tempo_flow, notes, created_at) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
               try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                   for (UserReview r : data.userReviews) {
                       stmt.setString(1, r.getId());
                       stmt.setString(2, r.getMovementId());
                       // created_at is set to the import time rather than taken from the review,
                       // and getDate must not be null.
                       stmt.setString(3, r.getDate().toString());
                       stmt.setInt(4, r.getMinutes());
                       stmt.setInt(5, r.getMemoryRetention());
                       stmt.setInt(6, r.getTempoFlow());
                       stmt.setString(7, r.getNotes());
                       stmt.executeUpdate();
                   }
               }
           }
           
           if (data.practicePlans != null) {
               String planSql = "INSERT INTO practice_plans (id, plan_date, timestamp, total_minutes, available_minutes, source) " +
                                "VALUES (?, ?, ?, ?, ?, ?)";
               String itemSql = "INSERT INTO practice_plan_items (plan_id, movement_id, duration, status, display_order) VALUES (?, ?, ?, ?, ?)";
               try (PreparedStatement planStmt = conn.prepareStatement(planSql);
                    PreparedStatement itemStmt = conn.prepareStatement(itemSql)) {
                   for (PracticePlan plan : data.practicePlans) {
                       planStmt.setString(1, plan.id);
                       planStmt.setString(2, plan.date);
                       // Timestamp, source and item status are written as given, without the
                       // defaults that savePracticePlan applies.
                       planStmt.setString(3, plan.timestamp);
                       planStmt.setInt(4, plan.totalMinutes);
                       planStmt.setInt(5, plan.availableMinutes);
                       planStmt.setString(6, plan.source);
                       planStmt.executeUpdate();
                       
                       // The null check sits in the loop condition, so a plan without an items
                       // list inserts only its plan row; display_order is renumbered from list
                       // position.
                       for (int i = 0; plan.items != null && i < plan.items.size(); i++) {
                           PlanItem item = plan.items.get(i);
                           itemStmt.setString(1, plan.id);
                           itemStmt.setString(2, item.movementId);
                           itemStmt.setInt(3, item.duration);
                           itemStmt.setString(4, item.status);
                           itemStmt.setInt(5, i);
                           itemStmt.executeUpdate();
                       }
                   }
               }
           }
           // The single commit for the whole import; other connections see none of the deletes or
           // inserts until it runs.
           conn.commit();
       }
    }
}
