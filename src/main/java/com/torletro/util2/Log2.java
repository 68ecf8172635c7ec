package com.torletro.util2;

import java.lang.reflect.InvocationTargetException;

/**
 * The Class Log2.
 */
public final class Log2 {

	/** enabled or not. */
	private static boolean enabled = false;

	/**
	 * Enables logging of debugging messages.
	 */
	public static void init() { enabled = true; }

	/**
	 * Log exception.
	 *
	 * @param tag the tag
	 * @param e the exception
	 */
	public static void logException(String tag, Exception e) { if ( enabled ) warn(tag, e.getLocalizedMessage()); }

	/**
	 * Print a warning message.
	 *
	 * @param tag the tag
	 * @param msg the message
	 */
	public static void warn(String tag, String msg) { if ( enabled ) logWithLevel("w", tag, msg); }

	/**
	 * Print a debug message.
	 *
	 * @param tag the tag
	 * @param msg the message
	 */
	public static void debug(String tag, String msg) { if ( enabled) logWithLevel("d", tag, msg); }

	/**
	 * Log a message, at debug level.
	 *
	 * @param tag the tag
	 * @param msg the message
	 */
	public static void log(String tag, String msg) { debug(tag, msg); }

	/**
	 * Print an error message.
	 *
	 * @param tag the tag
	 * @param msg the message
	 */
	public static void error(String tag, String msg) { if ( enabled ) logWithLevel("e", tag, msg); }

	/**
	 * Log a message with the given level.
	 *
	 * @param level the level
	 * @param tag the tag
	 * @param msg the message
	 */
	private static void logWithLevel(String level, String tag, String msg) {
		try {
			// Looked up by reflection so this runs on Android and on a plain JVM, where the lookup
			// fails and output goes to standard out.
			final String ANDROID_LOG_CLASS = "android.util.Log";
			Class<?> c = Class.forName(ANDROID_LOG_CLASS);
			// The level is the name of an android.util.Log method, "w" or "d".
			c.getMethod(level, new Class<?>[] { String.class, String.class })
			    .invoke(null, new Object[] { tag, msg });
		} catch 
			(ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			System.out.println("[" + tag + "] " + msg);
		}
	}
}
