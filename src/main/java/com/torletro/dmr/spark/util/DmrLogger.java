/*
 * Static logging that does nothing until enable() is called, with no way to turn it back off. Each
 * level writes through android.util.Log when that class exists and to standard output otherwise;
 * error, warn, exception and log forward to the matching log methods.
 */
package com.torletro.dmr.spark.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DmrLogger {
	private static boolean enabled = false;

	public static void enable() {
		enabled = true;
	}

	public static void logError(String tag, String message) {
		if (enabled)
			writeLog("e", tag, message);
	}

	/**
	 * Logs the exception's localized message at warning level, not its stack trace.
	 */
	public static void logException(String tag, Exception ex) {
		if (enabled)
			logWarning(tag, ex.getLocalizedMessage());
	}

	public static void logWarning(String tag, String message) {
		if (enabled)
			writeLog("w", tag, message);
	}

	public static void logDebug(String tag, String message) {
		if (enabled)
			writeLog("d", tag, message);
	}

	public static void error(String tag, String message) {
		logError(tag, message);
	}

	public static void exception(String tag, Exception ex) {
		logException(tag, ex);
	}

	public static void warn(String tag, String message) {
		logWarning(tag, message);
	}

	public static void info(String tag, String message) {
		if (enabled)
			writeLog("i", tag, message);
	}

	public static void log(String tag, String message) {
		logDebug(tag, message);
	}

	/**
	 * level is the android.util.Log method name ("e", "w", "d" or "i") found by reflection; on a
	 * plain JVM the lookup fails and the line prints as "[tag] message".
	 */
	private static void writeLog(String level,
			String tag, String message) {
		Class<?> androidLog;
		try {
			androidLog = Class.forName("android.util.Log");
			Method method = androidLog.getMethod(level, String.class,
					String.class);
			method.invoke(null, tag, message);
		} catch (ClassNotFoundException | SecurityException
				| NoSuchMethodException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException exception) {
			StringBuilder sb = new StringBuilder();
			sb.append("[").append(tag).append("] ").append(message);
			System.out.println(sb.toString());
		}
	}
}
