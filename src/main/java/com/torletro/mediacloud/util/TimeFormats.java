/*
 * Turns millisecond counts into display text: a timestamp in the default time zone, or an
 * hours:minutes:seconds duration.
 */
package com.torletro.mediacloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeFormats {
	public static String formatDateTime (long milliseconds) {
		// Zero or negative values give null, not the epoch.
		if (milliseconds <= 0)
			return null;

		SimpleDateFormat   sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sfd.format(new Date(milliseconds));
	}

	public static String formatDuration (long milliseconds) {
		String     duration = "";
		long       all_seconds = milliseconds / 1000;
		int        seconds = (int)(all_seconds % 60);
		int        minutes = (int)(all_seconds / 60 % 60);
		// Hours are not wrapped: 90,000,000 ms gives "25:00:00".
		int        hours = (int)(all_seconds / 3600);
		duration = String.valueOf(hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		return duration;
	}
}
