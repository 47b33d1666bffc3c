/*
 * Decides at startup which license mode the application runs in and keeps that decision in static
 * fields for the rest of the process. initialize() tries, in order, a key and email passed as
 * system properties, the saved license properties file, and an existing encoded trial record; if
 * none applies, it leaves the type null so the user must choose. Paid keys are checked by posting
 * JSON to a license endpoint, and results are merged into a per-user properties file holding key,
 * email, uid, install_id and last_validated. The trial start time is kept XOR-encoded in a
 * separate file whose path is set only by initialize(). The public getters derive access,
 * remaining days and a status line from the shared fields.
 */
package com.allevio.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized license configuration for Repertoire Manager. Supports
 * FREE_TRIAL, COLLEAGUE_ACCESS and FREEMIUS_PAID modes; paid licenses are
 * validated through a license proxy.
 */
public class LicenseConfig {

    private static final Logger logger = LoggerFactory.getLogger(LicenseConfig.class);

    // ===============================
    // Freemius Configuration
    // ===============================
    private static final String FREEMIUS_API_BASE = "https://api.freemius.com/v1";
    private static final String FREEMIUS_PUBLIC_KEY = "YOUR_FREEMIUS_PUBLIC_KEY";
    private static final String FREEMIUS_PRODUCT_ID = "YOUR_FREEMIUS_PRODUCT_ID";

    // ===============================
    // Purchase and Payment Configuration
    // ===============================
    private static final String PURCHASE_URL = "https://checkout.freemius.com/app/YOUR_FREEMIUS_PRODUCT_ID/plan/YOUR_PLAN_ID/";

    // ===============================
    // License and Trial Storage Configuration
    // ===============================
    private static final String LICENSE_FILE_NAME = "repertoire_license.dat";
    private static final String APP_DATA_FOLDER = "AlleVio";

    /**
     * Days after last_validated before a saved license is checked online again; needsRevalidation
     * compares with >=, so exactly 7 whole days triggers a recheck.
     */
    private static final int REVALIDATION_DAYS = 7;
    /**
     * Offline tolerance: when a recheck fails, a license last validated up to 30 whole days ago
     * (inclusive, via <=) is still accepted, so an offline install keeps working from day 7
     * through day 30.
     */
    private static final int OFFLINE_GRACE_DAYS = 30;
    /**
     * Trial length in whole days; expiry uses >=, so on day 14 the trial counts as expired and the
     * remaining days reach 0.
     */
    private static final int TRIAL_PERIOD_DAYS = 14;

    /**
     * Assigned only by initialize(), from createTrialFilePath or the Windows override. Until then
     * it is null, and trial reads or writes end in a caught exception that is logged at debug
     * level.
     */
    private static Path trialFilePath = null;

    /**
     * install_id returned by the license endpoint or read back from the license file; while it is
     * non-null, both request builders append it as a fourth JSON field.
     */
    private static String currentInstallId = null;

    /**
     * uid recorded together with currentInstallId when an activation is stored or reused.
     */
    private static String currentInstallUid = null;

    // Freemius UID handling
    private static String currentUid = null;

    /**
     * License modes supported by AlleVioApp
     */
    public enum LicenseType {
        /**
         * The only constant whose hasFullAccess flag is false, so the trial type alone never
         * passes hasFullAccess().
         */
        FREE_TRIAL("Free Trial", false),
        COLLEAGUE_ACCESS("Colleague Access", true),
        FREEMIUS_PAID("Licensed", true);

        private final String displayName;
        private final boolean hasFullAccess;

        LicenseType(String displayName, boolean hasFullAccess) {
            this.displayName = displayName;
            this.hasFullAccess = hasFullAccess;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean hasFullAccess() {
            return hasFullAccess;
        }
    }

    /**
     * Outcome of one validation. The four-argument constructor carries success data and leaves
     * errorMessage null; the two-argument one carries a failure text and forces isActive false
     * with null email and expiry. Callers treat a result as success only when isValid and isActive
     * are both true.
     */
    public static class LicenseResult {

        public final boolean isValid;
        public final boolean isActive;
        public final String userEmail;
        public final String expirationDate;
        public final String errorMessage;

        public LicenseResult(boolean isValid, boolean isActive, String userEmail, String expirationDate) {
            this.isValid = isValid;
            this.isActive = isActive;
            this.userEmail = userEmail;
            this.expirationDate = expirationDate;
            this.errorMessage = null;
        }

        public LicenseResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.isActive = false;
            this.userEmail = null;
            this.expirationDate = null;
            this.errorMessage = errorMessage;
        }
    }

    // ===============================
    // Static initialization
    // ===============================
    private static LicenseType currentLicenseType = null;
    /**
     * Set true on every exit from initialize(), including failures, so later calls return early;
     * hasFullAccess and getLicenseStatusString refuse to report until it is set.
     */
    private static boolean licenseInitialized = false;
    /**
     * Email shown in the status line; filled from the server-verified email when validation
     * returns one, otherwise from what was entered or stored.
     */
    private static String currentUserEmail = null;
    /**
     * Start of the trial, loaded from the trial file or set to now. Null means no trial has begun,
     * which makes the trial-day queries return 0 or false.
     */
    private static LocalDateTime trialStartDate = null;

    /**
     * Initialize license system. Supports three modes: FREE_TRIAL,
     * COLLEAGUE_ACCESS, FREEMIUS_PAID
     *
     * @return always true; the license type stays null when the user
     * still needs to choose an option
     */
    public static boolean initialize() {
        logger.info("=== License System Initialization ===");

        // Skip if already initialized (prevents redundant calls)
        if (licenseInitialized) {
            // BUILD FINGERPRINT: if you see this in your log, this class is loaded
            logger.info("LicenseConfig build tag: LC-2025-11-11-#7");
            // A repeated call does no detection or file access; the state chosen by the first call
            // stays as it was.
            return true;
        }

        // Initialize OS-specific trial file path
        trialFilePath = createTrialFilePath();

        // Ensure OS detection works properly and debug it if needed
        String detectedOS = OSUtil.getOSName();
        // Overrides OSUtil when the JVM's os.name contains "win" but detection disagreed, and
        // rebuilds the path with the same Windows layout used by createTrialFilePath, so trial
        // data is always read and written in one place.
        if (System.getProperty("os.name").toLowerCase().contains("win") && !detectedOS.equals("windows")) {
            logger.warn("OS detection mismatch: detected '{}' but os.name contains 'win' - forcing Windows paths", detectedOS);
            detectedOS = "windows";
            // Regenerate trial file path with corrected OS
            trialFilePath = Paths.get(OSUtil.getHiddenSystemDir(), "Microsoft", "Windows", "Themes", ".cache", "sysdata.tmp");
        }

        logger.debug("Trial file path set for OS: {}", detectedOS);

        // An exception in any of the four steps below still marks the system initialized with no
        // license type, so startup is never blocked here.
        try {
            // 1) Command-line license (automatic Freemius activation)
            String cmdLicenseKey = System.getProperty("app.licenseKey");
            String cmdUserEmail = System.getProperty("app.userEmail");
            // Both properties must be set, otherwise the command-line step is skipped. Activation
            // runs first so an install_id exists before validation. A failure in either stage
            // falls through to the saved-license check.
            if (cmdLicenseKey != null && cmdUserEmail != null) {
                if (!activateInstallIfNeeded(cmdLicenseKey, cmdUserEmail)) {
                    logger.warn("Activation failed for command-line license.");
                } else {
                    LicenseResult result = validateFreemiusLicense(cmdLicenseKey, cmdUserEmail);
                    if (result.isValid && result.isActive) {
                        currentLicenseType = LicenseType.FREEMIUS_PAID;
                        currentUserEmail = cmdUserEmail;
                        saveLicenseToFile(cmdLicenseKey, cmdUserEmail);
                        // A validated paid key makes the trial record unnecessary, so it is
                        // removed from disk.
                        cleanupTrialData();
                        logger.info("✓ Command-line Freemius license validated for: {}", cmdUserEmail);
                        licenseInitialized = true;
                        return true;
                    }
                }
            }

            // 2) Saved Freemius license
            if (validateSavedLicense()) {
                // validateSavedLicense may use the cached result, recheck online or grant the
                // grace period; it sets currentUserEmail itself, so only the type is set here.
                currentLicenseType = LicenseType.FREEMIUS_PAID;
                logger.info("✓ Saved Freemius license validated");
                licenseInitialized = true;
                return true;
            }

            // 3) Check if user has an existing trial (persisted across sessions)
            Properties trialProps = loadTrialData();
            // The decoded record holds only trial_start. A value that fails ISO parsing falls
            // through to the user-choice step rather than restarting the trial.
            if (trialProps != null && trialProps.containsKey("trial_start")) {
                try {
                    trialStartDate = LocalDateTime.parse(trialProps.getProperty("trial_start"));
                    currentLicenseType = LicenseType.FREE_TRIAL;
                    // The type is assigned just before this call because getRemainingTrialDays
                    // returns 0 unless the type is FREE_TRIAL.
                    logger.info("✓ Existing trial loaded - {} days remaining", getRemainingTrialDays());
                    licenseInitialized = true;
                    return true;
                } catch (Exception e) {
                    logger.warn("Failed to parse existing trial start date, will allow new trial");
                    // Continue to user choice
                }
            }

            // 4) No license or fresh trial start - ask user (NEVER auto-start trial)
            logger.info("→ No license or trial found - awaiting user choice (welcome screen)");
            // Mark system as initialized but don't set a license type or start trial
            licenseInitialized = true;
            currentLicenseType = null; // Force user to make a choice
            return true;

        } catch (Exception e) {
            logger.error("License initialization failed, system ready for user choice", e);
            licenseInitialized = true; // Still initialized, just no access
            return true; // Don't block startup - let user choose
        }
    }

    /**
     * Initialize trial mode manually (called after user chooses trial)
     */
    public static void initializeTrialMode() {
        // The type is set before the file is read. A stored start date is reused, so choosing the
        // trial again cannot restart the 14-day count; only a missing or unreadable record writes
        // a fresh start of now.
        currentLicenseType = LicenseType.FREE_TRIAL;
        // Check if trial data already exists from a previous session
        Properties trialProps = loadTrialData();
        if (trialProps != null && trialProps.containsKey("trial_start")) {
            try {
                trialStartDate = LocalDateTime.parse(trialProps.getProperty("trial_start"));
                logger.debug("Loaded existing trial start date: {}", trialStartDate);
            } catch (Exception e) {
                // An unparsable stored date restarts the trial from now and overwrites the record.
                logger.warn("Failed to parse trial start date, resetting trial");
                trialStartDate = LocalDateTime.now();
                saveTrialData();
            }
        } else {
            // First time starting trial
            trialStartDate = LocalDateTime.now();
            saveTrialData();
            logger.debug("Started new trial period: {}", trialStartDate);
        }
    }

    // ===============================
    // Freemius License Validation
    // ===============================
    /**
     * One-time activation via the license proxy. Sends: license_key, email,
     * uid [, install_id if available]. Stores install_id returned by proxy.
     */
    private static boolean activateInstallIfNeeded(String licenseKey, String userEmail) {
        try {
            // If a previous activation exists, prefer that record (idempotent)
            Properties existing = loadLicenseFile();
            // Returns true without contacting the server whenever the license file already has
            // both install_id and uid, whatever key or email is passed in.
            if (existing != null) {
                String savedInstallId = existing.getProperty("install_id");
                String savedUid = existing.getProperty("uid");
                if (savedInstallId != null && savedUid != null) {
                    currentInstallId = savedInstallId;
                    currentInstallUid = savedUid;
                    currentUid = savedUid;
                    logger.debug("Activation already present. install_id={}, uid={}", savedInstallId, savedUid);
                    return true;
                }
            }

            // Ensure we have a persistent UID
            String uid = getOrCreateFreemiusUid();
            // The uid is created and persisted before the request. The properties read above
            // predate that write, so the save at the end sets uid explicitly to keep it.
            currentUid = uid;

            // The endpoint can be replaced with the app.proxyUrl system property; otherwise the
            // built-in default is used.
            String proxyUrl = System.getProperty(
                    "app.proxyUrl",
                    "https://license-service.example/api/license"
            );

            // Redact license for logs
            String maskedKey = (licenseKey == null || licenseKey.length() < 6)
                    ? "****"
                    : licenseKey.substring(0, 3) + "…" + licenseKey.substring(licenseKey.length() - 3);

            // Keys shorter than 6 characters are logged as ****; longer ones show only their first
            // and last three characters, so ABCDEFGH is logged as ABC…FGH.
            logger.debug("Activating via proxy. url={}, email={}, uid={}, key={}", proxyUrl, userEmail, uid, maskedKey);

            String bodyJson = String.format(
                    "{\"license_key\":\"%s\",\"email\":\"%s\",\"uid\":\"%s\"%s}",
                    jsonEscape(licenseKey),
                    jsonEscape(userEmail),
                    jsonEscape(uid),
                    (currentInstallId != null ? ",\"install_id\":\"" + jsonEscape(currentInstallId) + "\"" : "")
            );

            // The request is bounded by a 15-second timeout, and a new HttpClient is created for
            // each call.
            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(proxyUrl))
                    .timeout(java.time.Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "AlleVio/1.0")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(bodyJson))
                    .build();

            java.net.http.HttpResponse<String> resp = java.net.http.HttpClient.newHttpClient()
                    .send(req, java.net.http.HttpResponse.BodyHandlers.ofString());

            int code = resp.statusCode();
            logger.debug("Proxy activation HTTP {}.", code);

            // Any status other than 200 is a failure; the response body is logged so the server's
            // reason is visible.
            if (code != 200) {
                logger.warn("Proxy activation failed HTTP {}. Body: {}", code, resp.body());
                return false;
            }

            JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
            // A response is accepted when either success or ok is present and true. Otherwise the
            // logged reason prefers error, then message, then a fixed text.
            boolean ok = (root.has("success") && root.get("success").getAsBoolean())
                    || (root.has("ok") && root.get("ok").getAsBoolean());

            if (!ok) {
                String message = root.has("error") && !root.get("error").isJsonNull()
                        ? root.get("error").getAsString()
                        : (root.has("message") && !root.get("message").isJsonNull()
                        ? root.get("message").getAsString() : "Activation failed");
                logger.warn("Proxy activation error: {}", message);
                return false;
            }

            // Extract install_id and user_email
            String installId = (root.has("install_id") && !root.get("install_id").isJsonNull())
                    ? root.get("install_id").getAsString() : null;

            String returnedEmail = (root.has("user_email") && !root.get("user_email").isJsonNull())
                    ? root.get("user_email").getAsString() : userEmail;

            // A successful response without install_id still counts as failure, and nothing is
            // saved.
            if (installId == null) {
                logger.warn("Proxy response missing install_id. Body: {}", resp.body());
                return false;
            }

            currentInstallId = installId;
            currentInstallUid = uid;
            currentUid = uid;

            // Persist activation
            Properties toSave = (existing != null) ? existing : new Properties();
            // Writes into the previously loaded properties so unrelated keys survive. The server's
            // user_email replaces the supplied one when present.
            toSave.setProperty("license_key", licenseKey);
            if (returnedEmail != null) {
                toSave.setProperty("user_email", returnedEmail);
            }
            toSave.setProperty("install_id", installId);
            toSave.setProperty("uid", uid);
            toSave.setProperty("last_validated", LocalDateTime.now().toString());

            // Parent folders are created first because on a first run the per-user directory may
            // not exist yet.
            Path licenseFile = getLicenseFilePath();
            Files.createDirectories(licenseFile.getParent());
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(licenseFile.toFile())) {
                toSave.store(fos, "Repertoire Manager License");
            }

            logger.info("✓ Activation successful via proxy. install_id={}, uid={}", installId, uid);
            return true;

        } catch (InterruptedException ie) {
            // Restores the interrupt flag so code further up can still see the interruption, then
            // reports failure.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception ex) {
            // Bad URIs, I/O errors and malformed JSON all end here as a false result.
            logger.error("Activation via proxy failed", ex);
            return false;
        }
    }

    // Tiny helper to JSON-escape quotes minimally (for uid/email/key)
    private static String jsonEscape(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are replaced before quotes; in the other order the backslash added in front
        // of each quote would itself be doubled. Null becomes an empty string.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Validate Freemius license via the license proxy
     */
    public static LicenseResult validateFreemiusLicense(String licenseKey, String userEmail) {
        logger.debug("Validating Freemius license for user {}", userEmail);

        try {
            // 0) Load or create UID from the license file
            Properties saved = loadLicenseFile();
            // The uid comes from the license file when it is present and not blank. Otherwise one
            // is generated and persisted, even if the input checks below then reject the call.
            String uid = (saved != null) ? saved.getProperty("uid") : null;
            if (uid == null || uid.isBlank()) {
                uid = getOrCreateFreemiusUid(); // persists & verifies
                logger.debug("Generated new UID for this machine: {}", uid);
            } else {
                logger.debug("Using existing UID: {}", uid);
            }

            // 1) Basic input checks
            if (licenseKey == null || licenseKey.isBlank()) {
                return new LicenseResult(false, "Please enter a license key.");
            }
            if (userEmail == null || userEmail.isBlank()) {
                return new LicenseResult(false, "Please enter the email used for purchase.");
            }

            // Redact license key for logs (avoid printing sensitive data)
            String maskedKey = licenseKey.length() < 7
                    ? "****"
                    : (licenseKey.substring(0, 3) + "…" + licenseKey.substring(licenseKey.length() - 3));

            // DEBUG: show what we're about to POST
            logger.debug("validateFreemiusLicense: uid={}, key={}", uid, maskedKey);

            // 2) API endpoint
            String proxyUrl = System.getProperty(
                    "app.proxyUrl",
                    "https://license-service.example/api/license"
            );

            // 3) JSON body
            String bodyJson = String.format(
                    "{\"license_key\":\"%s\",\"email\":\"%s\",\"uid\":\"%s\"%s}",
                    jsonEscape(licenseKey),
                    jsonEscape(userEmail),
                    jsonEscape(uid),
                    (currentInstallId != null ? ",\"install_id\":\"" + jsonEscape(currentInstallId) + "\"" : "")
            );

            logger.debug("Request URL: {}", proxyUrl);
            // The escaped key inside the body is swapped for its masked form before the body
            // reaches the trace log; here keys shorter than 7 characters are masked fully.
            logger.trace("Request Body: {}", bodyJson.replace(jsonEscape(licenseKey), maskedKey));

            // 4) Send request
            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(proxyUrl))
                    .timeout(java.time.Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "AlleVio/1.0")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(bodyJson))
                    .build();

            // Same request shape and 15-second timeout as activation; only the handling of the
            // response differs.
            java.net.http.HttpResponse<String> res = java.net.http.HttpClient.newHttpClient()
                    .send(req, java.net.http.HttpResponse.BodyHandlers.ofString());

            int code = res.statusCode();
            logger.debug("Proxy response status: {}", code);

            // 5) Handle response
            if (code != 200) {
                logger.warn("Proxy HTTP {}. Body: {}", code, res.body());
                // Status codes map to short user-facing texts: 404, 401 and 429 each get their own
                // text, any 5xx becomes "Server error 503"-style text, and anything else, such as
                // 403, becomes "Unexpected response 403".
                if (code == 404) return new LicenseResult(false, "License or install not found");
                if (code == 401) return new LicenseResult(false, "Unauthorized");
                if (code == 429) return new LicenseResult(false, "Rate limited");
                if (code >= 500) return new LicenseResult(false, "Server error " + code);
                return new LicenseResult(false, "Unexpected response " + code);
            }

            // 6) Parse JSON with Gson
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(res.body()).getAsJsonObject();
            // Same acceptance rule as activation, with "License validation failed" as the final
            // fallback message.
            boolean ok = (root.has("success") && root.get("success").getAsBoolean())
                    || (root.has("ok") && root.get("ok").getAsBoolean());
            if (!ok) {
                String message = root.has("error") && !root.get("error").isJsonNull()
                        ? root.get("error").getAsString()
                        : (root.has("message") && !root.get("message").isJsonNull()
                                ? root.get("message").getAsString() : "License validation failed");
                logger.warn("Proxy validation failed: {}", message);
                return new LicenseResult(false, message);
            }

            // Extract details (prefer server-verified email)
            String verifiedEmail = (root.has("user_email") && !root.get("user_email").isJsonNull())
                    ? root.get("user_email").getAsString() : userEmail;

            // The server's user_email, when present, replaces the typed email for storage and
            // display; a missing or null expires_at is reported as Never.
            String expiresAt = (root.has("expires_at") && !root.get("expires_at").isJsonNull())
                    ? root.get("expires_at").getAsString() : "Never";

            // DEBUG: Log the complete response to see what's actually returned
            logger.debug("Full proxy response: {}", res.body());

           // is_active counts only when it is present, non-null and true; every other case goes to
           // the install_id check below.
           boolean isActive = root.has("is_active") && !root.get("is_active").isJsonNull()
            && root.get("is_active").getAsBoolean();

            logger.debug("Parsed is_active value: {}", root.has("is_active") ? root.get("is_active").toString() : "field not present");
            logger.debug("Parsed install_id: {}", root.has("install_id") ? root.get("install_id").toString() : "field not present");
            
            if (!isActive) {
                // Check if we have install_id - if yes, consider it a successful activation
                // even if is_active is false
                String installId = (root.has("install_id") && !root.get("install_id").isJsonNull())
                        ? root.get("install_id").getAsString() : null;
                
                // An inactive response that still carries a non-empty install_id is returned with
                // isValid and isActive both true and saved like the active case; it also updates
                // currentInstallId.
                if (installId != null && !installId.isEmpty()) {
                    // License is activated (install_id exists), treat as success
                    logger.warn("License activated but marked as inactive. Treating as success for now.");
                    
                    // Store the install_id
                    currentInstallId = installId;
                    
                    // Save the license
                    Properties toSave = (saved != null) ? saved : new Properties();
                    toSave.setProperty("license_key", licenseKey);
                    toSave.setProperty("user_email", verifiedEmail);
                    toSave.setProperty("uid", uid);
                    toSave.setProperty("install_id", installId);
                    toSave.setProperty("last_validated", LocalDateTime.now().toString());
                    
                    Path licenseFile = getLicenseFilePath();
                    Files.createDirectories(licenseFile.getParent());
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(licenseFile.toFile())) {
                        toSave.store(fos, "Repertoire Manager License");
                    }
                    
                    currentUserEmail = verifiedEmail;
                    return new LicenseResult(true, true, verifiedEmail, expiresAt);
                }
                
                // Inactive without an install_id is the only inactive response reported as
                // invalid.
                return new LicenseResult(false, "License is inactive");
            }

            // Save/merge license file (store verified email and uid; keep any install_id)
            String installId = (root.has("install_id") && !root.get("install_id").isJsonNull())
                    ? root.get("install_id").getAsString() : null;
            // On the active path install_id is written only when the server sends one, so a
            // previously stored install_id survives a response that lacks it.
            Properties toSave = (saved != null) ? saved : new Properties();
            toSave.setProperty("license_key", licenseKey);
            toSave.setProperty("user_email", verifiedEmail);
            toSave.setProperty("uid", uid);
            if (installId != null) {
                toSave.setProperty("install_id", installId);
            }
            toSave.setProperty("last_validated", LocalDateTime.now().toString());

            Path licenseFile = getLicenseFilePath();
            Files.createDirectories(licenseFile.getParent());
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(licenseFile.toFile())) {
                toSave.store(fos, "Repertoire Manager License");
            }

            // Only the email is updated in memory here; the callers decide whether to switch the
            // license type.
            currentUserEmail = verifiedEmail;
            logger.info("✓ License validated for {}", verifiedEmail);
            return new LicenseResult(true, true, verifiedEmail, expiresAt);

        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return new LicenseResult(false, "Validation interrupted");
        } catch (java.net.http.HttpTimeoutException te) {
            // This catch must come before the one for Exception, which would otherwise also take
            // timeouts and lose this specific message.
            return new LicenseResult(false, "Network timeout");
        } catch (Exception e) {
            logger.warn("License validation failed", e);
            // Any other failure, including malformed JSON, passes the exception's message through
            // to the user.
            return new LicenseResult(false, "Network error: " + e.getMessage());
        }
    }

    /**
     * Rechecks the key and email stored in the license file online and switches to the paid type
     * only on a valid, active result; unlike revalidateSavedLicense, no grace period applies.
     */
    public static boolean activateFreemiusLicense() {
        logger.debug("Attempting Freemius license activation from saved data");

        // 1. Load existing license data from file
        Properties props = loadLicenseFile();
        if (props == null) {
            logger.debug("No saved license file found, cannot activate.");
            return false;
        }

        String licenseKey = props.getProperty("license_key");
        String userEmail = props.getProperty("user_email");

        // A file missing either key or email cannot be rechecked, and it is left on disk as is.
        if (licenseKey == null || userEmail == null) {
            logger.warn("Saved license file incomplete — missing key or email.");
            return false;
        }

        try {
            // 2. Validate license again to confirm it’s still valid
            LicenseResult result = validateFreemiusLicense(licenseKey, userEmail);

            if (result.isValid && result.isActive) {
                currentLicenseType = LicenseType.FREEMIUS_PAID;
                currentUserEmail = result.userEmail != null ? result.userEmail : userEmail;
                saveLicenseToFile(licenseKey, currentUserEmail); // refresh last_validated timestamp
                logger.info("✓ Freemius license activated successfully for '{}'", currentUserEmail);
                return true;
            } else {
                logger.warn("Freemius activation failed for '{}': {}", userEmail, result.errorMessage);
                return false;
            }
        } catch (Exception e) {
            logger.error("Freemius activation threw an exception", e);
            return false;
        }
    }

    /**
     * Serializes uid creation within this process, so two threads cannot each generate and write a
     * different uid.
     */
    private static final Object UID_LOCK = new Object();

    /**
     * Get or create persistent Freemius UID for this machine. Writes the uid
     * to a temporary file, moves it into place and verifies it by reading back.
     */
    private static String getOrCreateFreemiusUid() {
        synchronized (UID_LOCK) {
            final Path file = getLicenseFilePath();
            logger.debug("getOrCreateFreemiusUid: license file path = {}", file);

            // 1) Try to read existing UID
            Properties props = loadLicenseFile();
            if (props != null) {
                logger.debug("getOrCreateFreemiusUid: loaded props keys = {}", props.keySet());
                String existing = props.getProperty("uid");
                // Only a 32-character value is kept, the length of a UUID with its dashes removed;
                // any other stored value is replaced.
                if (existing != null && existing.length() == 32) {
                    logger.debug("getOrCreateFreemiusUid: using stored uid={}", existing);
                    return existing;
                }
                if (existing != null) {
                    logger.warn("getOrCreateFreemiusUid: stored uid has unexpected length={} value='{}' — regenerating",
                            existing.length(), existing);
                }
            } else {
                logger.debug("getOrCreateFreemiusUid: no existing license file");
                props = new Properties();
            }

            // 2) Generate UID first
            String uid = java.util.UUID.randomUUID().toString().replace("-", "").toLowerCase();
            // A 36-character random UUID minus its four dashes leaves 32 lowercase hex characters,
            // which is the length the check above expects.
            logger.debug("getOrCreateFreemiusUid: generated uid={}", uid);
            // The new uid is added to whatever the file already held, so key, email and install_id
            // are kept when the file is rewritten.
            props.setProperty("uid", uid);

            // 3) Write to a sibling .tmp file, then move into place
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException mkDirErr) {
                // Every storage failure below still returns the generated uid. The caller gets an
                // id even though it was not persisted, and the next call will generate a different
                // one.
                logger.error("getOrCreateFreemiusUid: failed to create parent dir {}: {}", file.getParent(), mkDirErr.toString());
                // Last-ditch: return uid even though storing failed
                return uid;
            }

            // The temp file sits beside the target, such as repertoire_license.dat.tmp, so the
            // move stays on one file system where a rename can be atomic.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp.toFile())) {
                props.store(fos, "Repertoire Manager License");
            } catch (IOException writeErr) {
                logger.error("getOrCreateFreemiusUid: failed writing temp file {}: {}", tmp, writeErr.toString());
                return uid;
            }

            // Try atomic replace; if not supported, fall back to replace without ATOMIC_MOVE
            try {
                // With ATOMIC_MOVE a reader sees either the old file or the complete new one,
                // never a partly written file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException moveErr) {
                logger.warn("getOrCreateFreemiusUid: atomic move failed, retrying without ATOMIC_MOVE: {}", moveErr.toString());
                try {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException moveErr2) {
                    logger.error("getOrCreateFreemiusUid: failed to replace {} with {}: {}", file, tmp, moveErr2.toString());
                    return uid;
                }
            }

            // 4) Verify by reading back
            Properties verify = loadLicenseFile();
            String reloaded = (verify != null) ? verify.getProperty("uid") : null;
            // A mismatch is only logged; the freshly generated uid is returned either way.
            if (reloaded != null && reloaded.equals(uid)) {
                logger.debug("getOrCreateFreemiusUid: verification OK");
            } else {
                logger.warn("getOrCreateFreemiusUid: verification mismatch; reloaded uid='{}'", reloaded);
            }

            return uid;
        }
    }

    /**
     * Accepts the saved license without a network call while last_validated is less than 7 days
     * old, and otherwise rechecks it online. Each call that finds a file also loads its uid into
     * currentUid, which saveLicenseToFile later prefers.
     */
    private static boolean validateSavedLicense() {
        Properties props = loadLicenseFile();
        if (props == null) {
            logger.debug("No saved license file found");
            return false;
        }

        String licenseKey = props.getProperty("license_key");
        String userEmail = props.getProperty("user_email");
        String lastValidated = props.getProperty("last_validated");
        currentUid = props.getProperty("uid"); // load persisted UID

        if (licenseKey == null || userEmail == null) {
            logger.debug("Incomplete license data in saved file");
            return false;
        }

        if (needsRevalidation(lastValidated)) {
            logger.debug("License needs revalidation");
            return revalidateSavedLicense(licenseKey, userEmail);
        }

        currentUserEmail = userEmail;
        logger.debug("Using cached license validation for: {}", userEmail);
        return true;
    }

    private static boolean needsRevalidation(String lastValidatedStr) {
        // A missing timestamp, or one that fails to parse, forces a recheck. ChronoUnit.DAYS
        // counts whole days, so a license validated 6 days 23 hours ago is still cached, and one
        // validated 7 days ago is rechecked.
        if (lastValidatedStr == null) {
            return true;
        }

        try {
            LocalDateTime lastValidated = LocalDateTime.parse(lastValidatedStr);
            long daysSince = ChronoUnit.DAYS.between(lastValidated, LocalDateTime.now());
            return daysSince >= REVALIDATION_DAYS;
        } catch (Exception e) {
            logger.debug("Failed to parse last validation date: {}", lastValidatedStr);
            return true;
        }
    }

    /**
     * A failed online check still passes while the file's last_validated is within the grace
     * window. Past it, the whole license file is deleted, including the stored uid and install_id.
     */
    private static boolean revalidateSavedLicense(String licenseKey, String userEmail) {
        logger.debug("Revalidating saved license for: {}", userEmail);

        LicenseResult result = validateFreemiusLicense(licenseKey, userEmail);

        if (result.isValid && result.isActive) {
            currentUserEmail = userEmail;
            // Success refreshes last_validated, which restarts both the 7-day and the 30-day
            // window.
            saveLicenseToFile(licenseKey, userEmail);
            logger.info("✓ License revalidation successful for {}", userEmail);
            return true;
        }

        Properties savedProps = loadLicenseFile();
        if (savedProps != null && isInGracePeriod(savedProps.getProperty("last_validated"))) {
            logger.warn("License validation failed but within grace period");
            currentUserEmail = userEmail;
            return true;
        }

        logger.warn("License validation failed and grace period expired");
        deleteLicenseFile();
        return false;
    }

    private static boolean isInGracePeriod(String lastValidatedStr) {
        // Inclusive bound: 30 whole days since last_validated still passes and 31 does not; a
        // missing or unparsable value gives no grace.
        if (lastValidatedStr == null) {
            return false;
        }

        try {
            LocalDateTime lastValidated = LocalDateTime.parse(lastValidatedStr);
            long daysSince = ChronoUnit.DAYS.between(lastValidated, LocalDateTime.now());
            return daysSince <= OFFLINE_GRACE_DAYS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies every existing property before overwriting key, email, last_validated and
     * app_version, so install_id and other fields persist. For uid it prefers currentUid, then the
     * file's value, and generates one only when both are absent. Returns false instead of
     * throwing.
     */
    public static boolean saveLicenseToFile(String licenseKey, String userEmail) {
        try {
            Properties existing = loadLicenseFile();
            Properties props = new Properties();

            if (existing != null) {
                props.putAll(existing); // keep uid etc.
            }

            props.setProperty("license_key", licenseKey);
            props.setProperty("user_email", userEmail);
            props.setProperty("last_validated", LocalDateTime.now().toString());
            props.setProperty("app_version", "1.0.0");

            if (currentUid != null) {
                props.setProperty("uid", currentUid);
            } else if (!props.containsKey("uid")) {
                // getOrCreateFreemiusUid writes the file itself; the store below then overwrites
                // it with these merged properties, which carry the same uid.
                String uid = getOrCreateFreemiusUid();
                props.setProperty("uid", uid);
            }

            Path licenseFile = getLicenseFilePath();
            Files.createDirectories(licenseFile.getParent());

            try (FileOutputStream fos = new FileOutputStream(licenseFile.toFile())) {
                props.store(fos, "Repertoire Manager License - Do not modify");
            }

            logger.debug("License saved successfully to: {}", licenseFile);
            return true;

        } catch (Exception e) {
            logger.error("Failed to save license file", e);
            return false;
        }
    }

    /**
     * Returns null both when the file is absent and when it cannot be read, so callers treat an
     * unreadable file the same as no license.
     */
    private static Properties loadLicenseFile() {
        try {
            Path licenseFile = getLicenseFilePath();
            if (!Files.exists(licenseFile)) {
                return null;
            }

            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(licenseFile.toFile())) {
                props.load(fis);
            }

            return props;

        } catch (Exception e) {
            logger.debug("Failed to load license file", e);
            return null;
        }
    }

    private static void deleteLicenseFile() {
        // deleteIfExists makes a missing file a no-op, and other failures are only logged.
        try {
            Path licenseFile = getLicenseFilePath();
            Files.deleteIfExists(licenseFile);
            logger.debug("License file deleted");
        } catch (Exception e) {
            logger.warn("Failed to delete license file", e);
        }
    }

    private static Path getLicenseFilePath() {
        // The path is recomputed on each call from OSUtil: LOCALAPPDATA on Windows when set and
        // non-empty, otherwise the same folders under user.home; Library/Application Support on
        // macOS; ~/.config everywhere else.
        String home = System.getProperty("user.home");
        if (OSUtil.isWindows()) {
            // Prefer %LOCALAPPDATA%, fall back to %USERPROFILE%/AppData/Local
            String local = System.getenv("LOCALAPPDATA");
            if (local != null && !local.isEmpty()) {
                return Paths.get(local, "AlleVio", LICENSE_FILE_NAME);
            }
            return Paths.get(home, "AppData", "Local", "AlleVio", LICENSE_FILE_NAME);
        } else if (OSUtil.isMac()) {
            // macOS-friendly location
            return Paths.get(home, "Library", "Application Support", "AlleVio", LICENSE_FILE_NAME);
        } else { // Linux and others
            return Paths.get(home, ".config", "AlleVio", LICENSE_FILE_NAME);
        }
    }

    // ===============================
    // Trial Management Methods
    // ===============================
    private static void saveTrialData() {
        // Only the encoded start time is written, under trial_data, and the file is replaced
        // whole. Failures, such as a path not yet set by initialize(), are logged at debug level
        // and otherwise ignored.
        try {
            Properties props = new Properties();
            // Obfuscate trial data to prevent easy tampering
            props.setProperty("trial_data", encryptTrialData(trialStartDate.toString()));

            Path trialFile = getTrialFilePath();
            Files.createDirectories(trialFile.getParent());

            try (FileOutputStream fos = new FileOutputStream(trialFile.toFile())) {
                props.store(fos, "Repertoire Manager Cache");
            }

        } catch (Exception e) {
            logger.debug("Failed to save trial data", e);
        }
    }

    private static Properties loadTrialData() {
        // Returns a new Properties holding only trial_start, decoded from trial_data. A missing
        // file, a missing key or a decode failure each return null, which callers read as no
        // trial.
        try {
            Path trialFile = getTrialFilePath();
            if (!Files.exists(trialFile)) {
                return null;
            }

            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(trialFile.toFile())) {
                props.load(fis);
            }

            // Decode trial data when loading
            String encryptedData = props.getProperty("trial_data");
            if (encryptedData == null) {
                return null;
            }

            String decryptedDate = decryptTrialData(encryptedData);
            if (decryptedDate == null) {
                return null;
            }

            // Return properties with decrypted date
            Properties result = new Properties();
            result.setProperty("trial_start", decryptedDate);
            return result;

        } catch (Exception e) {
            logger.debug("Failed to load trial data", e);
            return null;
        }
    }


private static Path getTrialFilePath() {
    // Returns null until initialize() has run.
    return trialFilePath; // Use the OS-specific path initialized in initialize()
}
    
private static Path createTrialFilePath() {
    // Picks a per-OS file under OSUtil.getHiddenSystemDir(). An OS value outside the three named
    // cases falls back to trial.dat in an app folder under user.home.
    switch (OSUtil.getOS()) {
        case WINDOWS:
            return Paths.get(OSUtil.getHiddenSystemDir(), "Microsoft", "Windows", "Themes", ".cache", "sysdata.tmp");
        case MAC:
            return Paths.get(OSUtil.getHiddenSystemDir(), ".config", "systemd", ".cache", "appdata.plist");
        case LINUX:
            return Paths.get(OSUtil.getHiddenSystemDir(), ".local", "share", "systemd", ".cache", "appdata.conf");
        default:
            return Paths.get(System.getProperty("user.home"), "AlleVio", "trial.dat");
    }
}
    
private static void cleanupTrialData() {
    // Runs after a paid key validates from the command line; a failed delete is logged and does
    // not change the license outcome.
    try {
        Path trialFile = getTrialFilePath();
        if (Files.exists(trialFile)) {
            Files.delete(trialFile);
            logger.debug("Trial data removed after license activation");
        }
    } catch (Exception e) {
        logger.debug("Could not remove trial data (non-critical): {}", e.getMessage());
    }
}
    
    // ===============================
    // Public Access Methods
    // ===============================
    public static boolean hasFullAccess() {
        // Before initialize() this returns false with a warning. Afterwards it returns true only
        // for a type whose flag grants access; a null type, meaning the user is still choosing, or
        // FREE_TRIAL gives false.
        if (!licenseInitialized) {
            logger.warn("License system not initialized - call initialize() first");
            return false;
        }
        return currentLicenseType != null && currentLicenseType.hasFullAccess();
    }

    public static boolean isTrialMode() {
        // Says nothing about expiry; isTrialExpired covers that.
        return currentLicenseType == LicenseType.FREE_TRIAL;
    }

    public static boolean isTrialExpired() {
        // Counts whole days since the start and compares with >=: a trial begun 13 days 23 hours
        // ago is still running, and one begun 14 days ago has expired. Any other type, or a
        // missing start date, reports false.
        if (isTrialMode() && trialStartDate != null) {
            long daysSinceStart = ChronoUnit.DAYS.between(trialStartDate, LocalDateTime.now());
            return daysSinceStart >= TRIAL_PERIOD_DAYS;
        }
        return false;
    }

    public static int getRemainingTrialDays() {
        if (isTrialMode() && trialStartDate != null) {
            long daysSinceStart = ChronoUnit.DAYS.between(trialStartDate, LocalDateTime.now());
            // Clamped at 0: 20 days after the start, 14 - 20 = -6 becomes 0; on the first day the
            // value is 14.
            return Math.max(0, TRIAL_PERIOD_DAYS - (int) daysSinceStart);
        }
        return 0;
    }

    public static LicenseType getLicenseType() {
        return currentLicenseType;
    }

    public static String getCurrentUserEmail() {
        return currentUserEmail;
    }

    public static String getLicenseStatusString() {
        // Checks in priority order: not initialized, then no type chosen, then a text per type.
        // Only FREEMIUS_PAID and FREE_TRIAL have their own branch, so any other type reads
        // "Unknown License Status".
        if (!licenseInitialized) {
            return "License system not initialized";
        }

        if (currentLicenseType == null) {
            return "No license found - Please activate license or start trial";
        }

        switch (currentLicenseType) {
            case FREEMIUS_PAID:
                return String.format("Licensed to: %s", currentUserEmail != null ? currentUserEmail : "Unknown User");
            case FREE_TRIAL:
                if (isTrialExpired()) {
                    return "Trial Expired - Limited Features";
                } else {
                    return String.format("Trial Mode - %d days remaining", getRemainingTrialDays());
                }
            default:
                return "Unknown License Status";
        }
    }
    
   /**
    * Handles a manually typed key. It trims both inputs and rejects empty values or emails without
    * "@" or "."; it then validates online and, on success, switches to the paid type, saves the
    * license and announces LICENSE_STATUS_CHANGED.
    */
   public static LicenseResult setLicense(String licenseKey, String userEmail) {
    String rawKey = (licenseKey != null) ? licenseKey.trim() : "";
    String rawEmail = (userEmail != null) ? userEmail.trim() : "";

    logger.info("Manual license entry request for email='{}'", rawEmail);

    if (rawKey.isEmpty()) {
        logger.warn("License entry rejected: empty license key");
        return new LicenseResult(false, "Please enter a license key.");
    }
    if (rawEmail.isEmpty()) {
        logger.warn("License entry rejected: empty email");
        return new LicenseResult(false, "Please enter the email used for purchase.");
    }
    if (!rawEmail.contains("@") || !rawEmail.contains(".")) {
        logger.warn("License entry rejected: email format looks invalid '{}'", rawEmail);
        return new LicenseResult(false, "Please enter a valid email address.");
    }

    LicenseResult result = validateFreemiusLicense(rawKey, rawEmail);
    if (result.isValid && result.isActive) {
        currentLicenseType = LicenseType.FREEMIUS_PAID;
        currentUserEmail = (result.userEmail != null) ? result.userEmail : rawEmail;

        // Saving happens after the in-memory switch. A failed save still leaves the paid type
        // active for this session, sends the notification and returns the result as a success.
        boolean saved = saveLicenseToFile(rawKey, currentUserEmail);

        // Notify UI and others that license status changed
        DataChangeNotifier.notifyChange("LICENSE_STATUS_CHANGED", currentUserEmail);

        if (saved) {
            logger.info("License activated and saved for '{}'", currentUserEmail);
        } else {
            logger.warn("License validated but failed to persist to file for '{}'", currentUserEmail);
        }
        return result; // success
    }

    logger.warn("License validation failed for '{}': {}", rawEmail, result.errorMessage);
    return result; // user-facing error message from validateFreemiusLicense
}

    /**
     * Deletes the license file and drops to trial mode. A trial start already in memory keeps its
     * original date; only when none is in memory does initializeTrialMode load or create one.
     */
    public static void clearLicense() {
        logger.info("Clearing current license");
        deleteLicenseFile();
        currentLicenseType = LicenseType.FREE_TRIAL;
        currentUserEmail = null;
        if (trialStartDate == null) {
            initializeTrialMode();
        }
    }

    public static void printLicenseInfo() {
        // Everything goes to the info level, including the user email; the trial details are
        // logged only in trial mode.
        logger.info("=== LICENSE DEBUG INFO ===");
        logger.info("Initialized: {}", licenseInitialized);
        logger.info("License Type: {}", currentLicenseType);
        logger.info("Has Full Access: {}", hasFullAccess());
        logger.info("User Email: {}", currentUserEmail);
        if (isTrialMode()) {
            logger.info("Trial Start: {}", trialStartDate);
            logger.info("Trial Days Remaining: {}", getRemainingTrialDays());
            logger.info("Trial Expired: {}", isTrialExpired());
        }
        logger.info("Status: {}", getLicenseStatusString());
        logger.info("========================");
    }

    /**
     * Get the Freemius purchase URL for direct redirects
     *
     * @return Purchase page URL
     */
    public static String getPurchaseUrl() {
        return PURCHASE_URL;
    }

    /**
     * Generate a machine identifier from system properties (helper method)
     *
     * @return Machine identifier
     */
    private static String getMachineId() {
        try {
            // Depends only on user.name, os.name and os.arch, so the trial record decodes to the
            // original date only while the resulting hex string stays the same.
            String fingerprint = System.getProperty("user.name")
                    + System.getProperty("os.name")
                    + System.getProperty("os.arch");
            return Integer.toHexString(fingerprint.hashCode());
        } catch (Exception e) {
            logger.debug("Failed to generate machine ID, using fallback");
            return "fallback-machine-id";
        }
    }

    /**
     * XORs each character with the key character at index i modulo the key length; with an
     * 8-character key, the tenth character (i = 9) uses key character 1. The result is
     * Base64-encoded from the string's bytes in the platform's default charset.
     */
    private static String encryptTrialData(String data) {
        String key = getMachineId(); // Use machine-specific key
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < data.length(); i++) {
            result.append((char) (data.charAt(i) ^ key.charAt(i % key.length())));
        }

        return java.util.Base64.getEncoder().encodeToString(result.toString().getBytes());
    }

    /**
     * Reverses encryptTrialData by decoding the Base64 and then applying the same XOR, since x ^ k
     * ^ k = x. Invalid Base64 returns null.
     */
    private static String decryptTrialData(String encryptedData) {
        try {
            byte[] decoded = java.util.Base64.getDecoder().decode(encryptedData);
            String encodedString = new String(decoded);
            String key = getMachineId();

            StringBuilder result = new StringBuilder();
            for (int i = 0; i < encodedString.length(); i++) {
                result.append((char) (encodedString.charAt(i) ^ key.charAt(i % key.length())));
            }

            return result.toString();
        } catch (Exception e) {
            logger.debug("Failed to decrypt trial data: {}", e.getMessage());
            return null;
        }
    }

}
