package com.torletro.media.utility;

import android.os.Build;

import java.util.Locale;

/**
 * What the engine needs to know about the device it runs on.
 */
public final class DeviceInfo {
    /**
     * The first prefix that matches wins, so a family must come before any shorter family it
     * begins with.
     */
    private static final String[] KNOWN_FAMILIES = {"omap", "qcom", "exynos", "mt", "tegra", "rk", "sc", "kirin", "hi"};

    /**
     * The chip family, taken from the hardware name ("omap", "qcom", "exynos", ...).
     */
    public static final String SOC_FAMILY = socFamily(Build.HARDWARE);

    private DeviceInfo() {
    }

    static String socFamily(String hardware) {
        // Null hardware gives "". Locale.US keeps the lower-casing independent of the device's
        // locale.
        final String hw = hardware == null ? "" : hardware.toLowerCase(Locale.US);
        for (String family : KNOWN_FAMILIES) {
            if (hw.startsWith(family)) {
                return family;
            }
        }
        // A hardware name with no known prefix is returned whole, in lower case.
        return hw;
    }

    /**
     * Devices whose platform MediaExtractor crashes on content it claims to read, so the engine's
     * own extractor is taken there. None is known here.
     */
    public static boolean mayCrashInNativeExtractor() {
        return false;
    }
}
