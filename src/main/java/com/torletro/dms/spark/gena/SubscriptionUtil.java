/*
 * Converts between timeout seconds and GENA "Second-N"/"infinite" header text, and adds the
 * "uuid:" prefix to ids.
 */
package com.torletro.dms.spark.gena;

public final class SubscriptionUtil {
    public static final String formatTimeout(long seconds) {
        // -1 round-trips: parseTimeout("infinite") finds no '-' and returns -1.
        if (seconds == -1) {
            return "infinite";
        }
        return "Second-" + Long.toString(seconds);
    }

    // Parses the number after the '-'; returns -1 when it cannot be parsed
    public static final long parseTimeout(String str) {
        long result = -1;
        int pos = str.indexOf('-') + 1;
        try {
            result = Long.parseLong(str.substring(pos, str.length()));
        } catch (Exception e) {
        }
        return result;
    }

    public static final String toUuid(String uuid) {
        return "uuid:" + uuid;
    }
}
