/*
 * Answers layout questions such as device type, padding, spacing and minimum touch size from one
 * effective screen width. That width comes from the custom dimensions in MobileTestingConfig when
 * any are set, and otherwise from the bounds of the primary screen, so a custom size overrides the
 * real screen for every later query. setPrimaryStage keeps the stage for logging and, on a small
 * screen, stores the screen size as custom dimensions.
 */
package com.allevio.util;

import javafx.stage.Screen;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen size detection for responsive layouts:
 * mobile is narrower than 768 px, tablet 768 to 1023 px, desktop wider.
 * Test dimensions, when set, take the place of the primary screen's.
 */
public class ResponsiveUtil {

    private static final Logger logger = LoggerFactory.getLogger(ResponsiveUtil.class);

    private static final double TABLET_MIN_WIDTH = 768;
    private static final double DESKTOP_MIN_WIDTH = 1024;

    /**
     * Read only by printScreenInfo; the size checks use the screen or the custom dimensions, never
     * this window.
     */
    private static Stage primaryStage;

    public static void setPrimaryStage(Stage stage) {
        primaryStage = stage;
        // Mobile alerts are sized from the effective dimensions: on a small screen they are the screen's
        if (isMobile() && !MobileTestingConfig.hasCustomDimensions()) {
            // From here on, every query reads these stored values instead of asking Screen again.
            MobileTestingConfig.setCustomDimensions((int) getScreenWidth(), (int) getScreenHeight());
        }
    }

    public static void setTestModeDimensions(int width, int height) {
        MobileTestingConfig.setCustomDimensions(width, height);
    }

    public static double getScreenWidth() {
        if (MobileTestingConfig.hasCustomDimensions()) {
            return MobileTestingConfig.getEffectiveWidth();
        }
        return Screen.getPrimary().getBounds().getWidth();
    }

    public static double getScreenHeight() {
        if (MobileTestingConfig.hasCustomDimensions()) {
            return MobileTestingConfig.getEffectiveHeight();
        }
        return Screen.getPrimary().getBounds().getHeight();
    }

    public static boolean isMobile() {
        // Example: a width of 767 is mobile, 768 is tablet and 1024 is desktop.
        return getScreenWidth() < TABLET_MIN_WIDTH;
    }

    public static boolean isTablet() {
        double width = getScreenWidth();
        return width >= TABLET_MIN_WIDTH && width < DESKTOP_MIN_WIDTH;
    }

    public static MobileTestingConfig.DeviceCategory getDeviceType() {
        if (isMobile()) {
            return MobileTestingConfig.DeviceCategory.MOBILE;
        }
        // isMobile is tested first, so the tablet check only has to separate the 768 to 1023 range
        // from wider screens.
        return isTablet() ? MobileTestingConfig.DeviceCategory.TABLET : MobileTestingConfig.DeviceCategory.DESKTOP;
    }

    public static double getPadding() {
        return isMobile() ? 10 : 20;
    }

    public static double getSpacing() {
        return isMobile() ? 8 : 15;
    }

    public static double getMinTouchSize() {
        // Like the padding and spacing values, this switches as soon as the effective width
        // crosses 768.
        return isMobile() ? 44 : 32;
    }

    public static void debugLog(String message) {
        logger.debug("[{}] {}", getDeviceType(), message);
    }

    public static void printScreenInfo() {
        // The window size shows as "not set" until setPrimaryStage has been called.
        logger.debug("Screen: {}x{} ({}), window: {}", getScreenWidth(), getScreenHeight(), getDeviceType(),
                primaryStage != null ? primaryStage.getWidth() + "x" + primaryStage.getHeight() : "not set");
    }
}
