package com.torletro.dms.spark.util;

import android.content.Context;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Files in the app's private storage and assets, and the small formatting helpers the server uses.
 */
public final class StorageHelper {

	/** The description files are read from the app's assets; off it, from the working directory. */
	public static boolean assetMode = true;

	private static final Random random = new Random();

	public static boolean isAssetMode() {
		return assetMode;
	}

	public static boolean fileExists(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	/** Null when the file cannot be opened. */
	public static FileInputStream openFile(Context context, String name) {
		try {
			return context.openFileInput(name);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static boolean writeFile(Context context, String name, byte[] data) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			return true;
		} catch (IOException e) {
			Logger.logException("StorageHelper", e);
			return false;
		} finally {
			// An error on close is ignored; the result only tells whether the write went through.
			if (out != null) try { out.close(); } catch (IOException e) { }
		}
	}

	/** Null when the asset does not exist. */
	public static InputStream openAsset(Context context, String path) {
		try {
			return context.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}

	/** Whether the shared storage that holds the media is mounted. */
	public static boolean isAvailable(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The text after the last dot of the name, e.g. "mp4" for "/a/b.mp4"; "" when there is none. */
	public static String getExtension(String name) {
		if (name == null) return "";
		int pos = name.lastIndexOf('.');
		// A dot before the last slash is part of a directory, so "/a.b/c" gives ""; a trailing dot
		// gives "" too.
		return (pos < 0 || pos < name.lastIndexOf('/')) ? "" : name.substring(pos + 1);
	}

	/** UPnP duration form H:MM:SS, e.g. 3725 gives "1:02:05". */
	public static String formatDuration(int seconds) {
		// Hours do not wrap, so 90000 gives "25:00:00".
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** The date part of ISO 8601, e.g. "2015-03-01". */
	public static String formatDate(long millis) {
		// A new formatter each call, so no instance is shared; the day follows the default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	/** A random whole number from min to max, both included. */
	public static int randomBetween(int min, int max) {
		// Throws IllegalArgumentException when max is below min; randomBetween(3, 3) always gives
		// 3.
		return min + random.nextInt(max - min + 1);
	}
}
