package com.allevio.util;

/**
 * Compile-time constants: other classes inline these values, so changing one means recompiling
 * every class that reads it.
 */
public class Config {
    // Support email for feature requests
    public static final String SUPPORT_EMAIL = "support@practice-app.example";

    // Your app description 
    public static final String APP_DESCRIPTION = "A spaced repetition practice planner for musicians";

    // Application metadata
    public static final String APP_NAME = "Repertoire Manager";

    // Application version
    public static final String APP_VERSION = "1.0.0";

    // Debug logging controls
    public static final boolean DEBUG_LOGGING = true;

    public static final boolean DEV_MODE = false;
}
