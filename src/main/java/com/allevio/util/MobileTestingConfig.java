package com.allevio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for testing mobile/tablet layouts on desktop/laptop.
 * 
 * Mobile testing is currently disabled: the test dimensions are 0, so only
 * custom dimensions set via setCustomDimensions() take effect.
 * 
 * @see ResponsiveUtil
 */
public class MobileTestingConfig {

    private static final Logger logger = LoggerFactory.getLogger(MobileTestingConfig.class);

    /**
     * Enable/disable mobile testing
     */
    public static final boolean ENABLED = false;

    /**
     * Which device to simulate
     * 
     * - IPHONE = iPhone (375×812)
     * - ANDROID = Android phone (360×640)
     * - IPAD = iPad (768×1024)
     * - IPAD_AIR = iPad Air (820×1180)
     * - SMALL_DESKTOP = 1280×800
     */
    public static final TestDevice TEST_DEVICE = TestDevice.IPHONE;

    /**
     * Predefined test devices
     */
    public enum TestDevice {
        // ========== MOBILE ==========
        IPHONE("iPhone", 375, 812, DeviceCategory.MOBILE),
        ANDROID("Android Phone", 360, 640, DeviceCategory.MOBILE),

        // ========== TABLET ==========
        IPAD("iPad", 768, 1024, DeviceCategory.TABLET),
        IPAD_AIR("iPad Air", 820, 1180, DeviceCategory.TABLET),

        // ========== DESKTOP ==========
        SMALL_DESKTOP("Small Desktop", 1280, 800, DeviceCategory.DESKTOP);

        /**
         * All preset data is final and fixed when the enum is loaded.
         */
        private final String displayName;
        private final int width;
        private final int height;
        private final DeviceCategory category;

        TestDevice(String displayName, int width, int height, DeviceCategory category) {
            this.displayName = displayName;
            this.width = width;
            this.height = height;
            this.category = category;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public DeviceCategory getCategory() {
            return category;
        }
    }

    /**
     * Device categories for responsive design
     */
    public enum DeviceCategory {
        MOBILE,
        TABLET,
        DESKTOP
    }

    /**
     * Check if mobile testing is enabled
     * 
     * @return true if testing mode is active
     */
    public static boolean isEnabled() {
        // Returns the constant directly, so turning testing on takes a rebuild.
        return ENABLED;
    }

    /**
     * Get the device to simulate
     * 
     * @return Test device
     */
    public static TestDevice getTestDevice() {
        return TEST_DEVICE;
    }

    /**
     * Get test width (0 while testing is disabled)
     * 
     * @return Width to use in tests
     */
    public static int getTestWidth() {
        // Always 0, whatever TEST_DEVICE is set to; the preset sizes are not read here.
        return 0;
    }

    /**
     * Get test height (0 while testing is disabled)
     * 
     * @return Height to use in tests
     */
    public static int getTestHeight() {
        return 0;
    }

    /**
     * Print current configuration (for debugging)
     */
    public static void printConfig() {
        // Logs a fixed message. It does not reflect ENABLED, TEST_DEVICE or any custom dimensions.
        logger.debug("=== MOBILE TESTING: DISABLED ===");
        logger.debug("Using actual screen dimensions");
        logger.debug("================================");
    }

    // Custom dimensions (0 means not set)
    private static int customWidth = 0;
    /**
     * Plain static fields: writes from another thread carry no visibility guarantee, so set and
     * read them on the same thread.
     */
    private static int customHeight = 0;

    /**
     * Set custom dimensions (overrides device preset)
     * 
     * @param width  Custom width
     * @param height Custom height
     */
    public static void setCustomDimensions(int width, int height) {
        // No validation is done. Both values must be positive to take effect, and passing (0, 0)
        // clears the override.
        customWidth = width;
        customHeight = height;
    }

    /**
     * Check if custom dimensions are set
     * 
     * @return true if custom dimensions are set
     */
    public static boolean hasCustomDimensions() {
        return customWidth > 0 && customHeight > 0;
    }

    /**
     * Get effective width (uses custom if set, otherwise test width)
     * 
     * @return Width to use in tests
     */
    public static int getEffectiveWidth() {
        // Example: after setCustomDimensions(375, 812) this returns 375. If either value is unset
        // it falls back to getTestWidth(), which is 0.
        if (hasCustomDimensions()) {
            return customWidth;
        }
        return getTestWidth();
    }

    /**
     * Get effective height (uses custom if set, otherwise test height)
     * 
     * @return Height to use in tests
     */
    public static int getEffectiveHeight() {
        if (hasCustomDimensions()) {
            return customHeight;
        }
        return getTestHeight();
    }

}
