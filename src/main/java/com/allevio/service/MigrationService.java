package com.allevio.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing database schema migrations
 */
public class MigrationService {

    private final String databaseUrl;

    private static final Logger logger = LoggerFactory.getLogger(MigrationService.class);

    /**
     * The URL is stored as given and is only used when runMigrations opens a connection, so a bad
     * URL fails there.
     */
    public MigrationService(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    /**
     * Run all pending migrations
     */
    public void runMigrations() throws SQLException {
        try (Connection conn = DriverManager.getConnection(databaseUrl)) {
            // With auto-commit off, the version table, every migration and its schema_version row
            // commit together at the end. A failure in any version rolls back the whole run,
            // including versions applied earlier in it.
            conn.setAutoCommit(false);

            try {
                // Create schema_version table if it doesn't exist
                ensureSchemaVersionTable(conn);

                // Get current schema version
                int currentVersion = getCurrentVersion(conn);
                int latestVersion = getLatestAvailableVersion();

                logger.debug("Current schema version: {}", currentVersion);
                logger.debug("Latest available version: {}", latestVersion);

                // Apply all missing migrations
                for (int version = currentVersion + 1; version <= latestVersion; version++) {
                    applyMigration(conn, version);
                }

                conn.commit();
                logger.info("All migrations completed successfully");

            } catch (Exception e) {
                // Any exception, including the RuntimeException for a missing file, is rolled back
                // and rethrown as SQLException. If rollback itself throws, that exception
                // propagates instead.
                conn.rollback();
                throw new SQLException("Migration failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Ensure schema_version table exists
     */
    private void ensureSchemaVersionTable(Connection conn) throws SQLException {
        String sql = """
            CREATE TABLE IF NOT EXISTS schema_version (
                version INTEGER PRIMARY KEY,
                applied_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                description TEXT
            )
            """;

        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Get the current schema version
     */
    private int getCurrentVersion(Connection conn) throws SQLException {
        // COALESCE turns an empty table into 0, so a new database starts at version 1. Only the
        // maximum counts: with rows 1 and 3, version 2 is never applied.
        String sql = "SELECT COALESCE(MAX(version), 0) FROM schema_version";

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Get the latest available migration version by scanning resources
     */
    private int getLatestAvailableVersion() {
        // Files are probed from the classpath root as /migrations/001_migrations.sql, then 002,
        // and so on.
        int version = 1;
        String filename = "/migrations/" + String.format("%03d", version) + "_migrations.sql";

        // Scan upward until we find a migration that doesn't exist
        while (true) {
            // The scan stops at the first missing number. With 001, 002 and 004 present it returns
            // 2, and 004 is never run. An exception while opening or closing a stream also ends
            // the scan.
            try (InputStream is = getClass().getResourceAsStream(filename)) {
                if (is == null) {
                    // This version doesn't exist, so previous one was the latest
                    break;
                }
                version++;
                filename = "/migrations/" + String.format("%03d", version) + "_migrations.sql";
            } catch (Exception e) {
                // Stop scanning on a read error
                break;
            }
        }

        // At this point version names the first missing file, so one less is the last one found.
        // With no 001 present this returns 0.
        return version - 1; // Return the last existing version
    }

    /**
     * Apply a specific migration
     */
    private void applyMigration(Connection conn, int version) throws Exception {
        // This must build the same name as getLatestAvailableVersion, or a version found by the
        // scan is reported here as missing.
        String filename = String.format("/migrations/%03d_migrations.sql", version);

        logger.info("Applying migration {}...", version);

        // Read migration file from resources
        try (InputStream is = getClass().getResourceAsStream(filename)) {
            if (is == null) {
                throw new RuntimeException("Migration file not found: " + filename);
            }

            String sql = new String(is.readAllBytes(), StandardCharsets.UTF_8);

            // Split into individual statements and execute them
            List<String> statements = parseSQL(sql);

            try (Statement stmt = conn.createStatement()) {
                for (String statement : statements) {
                    if (statement.trim().isEmpty()) continue;

                    // Only the first 100 characters of each statement are logged.
                    logger.debug("Executing: {}...", statement.substring(0, Math.min(100, statement.length())));
                    stmt.execute(statement);
                }
            }

            // Record that this migration was applied
            recordMigration(conn, version, "Migration " + version);

            logger.info("Migration {} completed", version);
        }
    }

    /**
     * Simple SQL parser that handles comments and splits statements
     */
    private List<String> parseSQL(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder currentStatement = new StringBuilder();

        // Parsing is line-based. A CR left by CRLF line endings is removed by the trims.
        String[] lines = sql.split("\n");
        boolean inMultiLineComment = false;
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;

        for (String line : lines) {
            String trimmedLine = line.trim();

            // Skip empty lines
            if (trimmedLine.isEmpty()) continue;

            // Handle multi-line comments
            if (trimmedLine.startsWith("/*")) {
                inMultiLineComment = true;
            }
            if (inMultiLineComment) {
                if (trimmedLine.endsWith("*/")) {
                    inMultiLineComment = false;
                }
                continue;
            }

            // Skip single-line comments
            if (trimmedLine.startsWith("--")) {
                continue;
            }

            // Process line character by character to handle strings and comments
            StringBuilder processedLine = new StringBuilder();
            char[] chars = line.toCharArray();

            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];

                // Handle quotes
                if (c == '\'' && !inDoubleQuote) {
                    inSingleQuote = !inSingleQuote;
                    processedLine.append(c);
                } else if (c == '"' && !inSingleQuote) {
                    inDoubleQuote = !inDoubleQuote;
                    processedLine.append(c);
                }
                // Handle SQL comments only when not in strings
                else if (c == '-' && i + 1 < chars.length && chars[i + 1] == '-' && !inSingleQuote && !inDoubleQuote) {
                    break; // Stop processing this line
                } else {
                    processedLine.append(c);
                }
            }

            String cleanLine = processedLine.toString().trim();
            if (cleanLine.isEmpty()) continue;

            // The lines of one statement are joined with a single space, including lines inside a
            // multi-line string literal.
            currentStatement.append(cleanLine);

            // Check if statement is complete (ends with semicolon and not in string)
            if (cleanLine.endsWith(";") && !inSingleQuote && !inDoubleQuote) {
                String completeStatement = currentStatement.toString();
                // Remove trailing semicolon
                completeStatement = completeStatement.substring(0, completeStatement.length() - 1).trim();
                if (!completeStatement.isEmpty()) {
                    statements.add(completeStatement);
                }
                currentStatement.setLength(0); // Reset for next statement
            } else {
                // Add space for multi-line statements
                currentStatement.append(" ");
            }
        }

        // Add any remaining statement
        if (currentStatement.length() > 0) {
            // Text after the last semicolon still becomes a statement, so a file need not end with
            // ;. The trim removes the space appended after its last line.
            String lastStatement = currentStatement.toString().trim();
            if (!lastStatement.isEmpty()) {
                statements.add(lastStatement);
            }
        }

        return statements;
    }

    /**
     * Record that a migration was applied
     */
    private void recordMigration(Connection conn, int version, String description) throws SQLException {
        String sql = "INSERT INTO schema_version (version, description) VALUES (?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, version);
            stmt.setString(2, description);
            stmt.executeUpdate();
        }
    }
}
