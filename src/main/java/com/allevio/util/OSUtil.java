/*
 * Classifies the running operating system from the os.name system property and picks a per-user
 * base directory. Each call reads the property again, and nothing is cached.
 */
package com.allevio.util;

/**
 * Detects the operating system and its per-user hidden system directory
 */
public class OSUtil {

    public enum OS {
        WINDOWS,
        MAC,
        LINUX
    }

    public static OS getOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.MAC;
        }
        // A name that contains neither "win" nor "mac", including an unset os.name that is read as
        // empty text, is treated as Linux.
        return OS.LINUX;
    }

    public static String getOSName() {
        return getOS().name().toLowerCase();
    }

    public static boolean isWindows() {
        return getOS() == OS.WINDOWS;
    }

    public static boolean isMac() {
        return getOS() == OS.MAC;
    }

    /**
     * %APPDATA% on Windows, the user's home elsewhere
     */
    public static String getHiddenSystemDir() {
        // When APPDATA is unset, even Windows falls back to user.home.
        if (isWindows() && System.getenv("APPDATA") != null) {
            return System.getenv("APPDATA");
        }
        return System.getProperty("user.home");
    }
}
