package com.torletro.dmr.spark.util;

public final class TimeUtil {
	/**
	 * Reads a UPnP time "H+:MM:SS" with an optional fraction (".F+" or "F0/F1"), which is dropped.
	 * 
	 * @return the time in seconds, or -1 when the text is not such a time
	 */
	public static final int parseTime(String time) {
		String[] parts = time.trim().split(":");
		if (parts.length != 3)
			return -1;
		try {
			// Example: "1:02:03.500" gives 3723 and "0:00:05/2" gives 5.
			String seconds = parts[2].split("[./]")[0];
			int h = Integer.parseInt(parts[0]);
			int m = Integer.parseInt(parts[1]);
			int s = Integer.parseInt(seconds);
			// Hours have no upper bound.
			if (h < 0 || m < 0 || m > 59 || s < 0 || s > 59)
				return -1;
			return h * 3600 + m * 60 + s;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
