package com.torletro.dmr.spark.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Random waits, time text and the app's private and asset files that the renderer keeps its
 * description in.
 */
public final class RandomUtil {
	/** @return a random number from min up to, not including, max */
	public static final long between(long min, long max) {
		// Example: between(1000, 3000) gives 1000 to 2999; equal bounds always give min.
		return min + (long) (Math.random() * (max - min));
	}

	/** @return seconds as "HH:MM:SS" */
	public static final String formatTime(int seconds) {
		// Negative input prints as 00:00:00.
		if (seconds < 0)
			seconds = 0;
		// Example: 3725 gives "01:02:05"; hours do not wrap, so 360000 gives "100:00:00".
		return String.format(java.util.Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public static final boolean isAndroid() {
		try {
			// Probes for an Android class, so the check also runs off Android.
			Class.forName("android.os.Build");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Whether the app's private file of that name exists. */
	public static final boolean exists(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	/** @return the app's private file, or null when it cannot be opened */
	public static final InputStream openFile(Context context, String name) {
		try {
			// The caller owns the returned stream and closes it.
			return context.openFileInput(name);
		} catch (Exception e) {
			DmrLogger.logDebug("RandomUtil", "[openFile] " + e);
			return null;
		}
	}

	/** Replaces the app's private file of that name with data. */
	public static final boolean writeFile(Context context, String name, byte[] data) {
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				// Closed even when the write fails.
				out.close();
			}
			return true;
		} catch (Exception e) {
			DmrLogger.logDebug("RandomUtil", "[writeFile] " + e);
			return false;
		}
	}

	/** @return the asset at path, or null when there is none */
	public static final InputStream openAsset(Context context, String path) {
		try {
			return context.getAssets().open(path);
		} catch (Exception e) {
			return null;
		}
	}
}
