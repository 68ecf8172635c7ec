package com.torletro.media2.util;

/**
 * Small checks and conversions shared by the media screens and the media queries.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** A resource id of 0 means no resource. */
    public static boolean isValidResource(int resId) {
        return resId != 0;
    }

    /** Limits value to the range from 0 to max. */
    public static int clamp(int value, int max) {
        // A negative max always gives 0. For example, clamp(12, 10) is 10 and clamp(-3, 10) is 0.
        return Math.max(0, Math.min(value, max));
    }

    /** Escapes the LIKE wildcards and the escape character itself with a backslash. */
    public static String escapeLike(String text) {
        // The backslash is escaped first, so the ones added for % and _ are not doubled: 50%_a
        // becomes 50\%\_a. A null text throws.
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
