package com.torletro.dms.spark.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Log output of the media server; it goes to android.util.Log, or to standard output off Android.
 */
public final class Logger {

	/** Logging is off until init() is called, as for the renderer's DmrLogger. */
	private static boolean enabled = false;

	public static void init() { enabled = true; }

	public static void info(String tag, String msg) { write("i", tag, msg); }

	public static void log(String tag, String msg) { write("d", tag, msg); }

	public static void debug(String tag, String msg) { write("d", tag, msg); }

	public static void warn(String tag, String msg) { write("w", tag, msg); }

	public static void error(String tag, String msg) { write("e", tag, msg); }

	public static void logException(String tag, Exception e) { write("w", tag, e.getLocalizedMessage()); }

	private static void write(String level, String tag, String msg) {
		if (!enabled) return;
		try {
			// Looked up by reflection so the same code runs off Android; the level letter is the
			// method name, e.g. "w" calls Log.w.
			Class<?> c = Class.forName("android.util.Log");
			c.getMethod(level, new Class<?>[] { String.class, String.class }).invoke(null, new Object[] { tag, msg });
		} catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			// Any lookup or call failure prints here instead, without the level.
			System.out.println("[" + tag + "] " + msg);
		}
	}
}
