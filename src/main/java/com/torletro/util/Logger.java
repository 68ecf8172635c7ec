/*
 * Writes log lines through android.util.Log, found by reflection so the class also loads and runs
 * where that class is absent; in that case, and on any reflection failure, it prints to standard
 * output instead.
 */
package com.torletro.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Logger {
    public static void logException(String tag, Exception e) {
        // Only the exception's localized message is logged, with no stack trace.
        log("e", tag, e.getLocalizedMessage());
    }

    public static void logDebug(String tag, String msg) {
        log("d", tag, msg);
    }

    public static void log(String level, String tag, String msg) {
        try {
            Class<?> clazz = Class.forName("android.util.Log");
            // The level is the name of a static two-String Log method: "d" calls Log.d(tag, msg)
            // and "w" calls Log.w. A name with no such method throws NoSuchMethodException and
            // takes the fallback.
            Method method = clazz.getMethod(level, String.class, String.class);
            method.invoke(null, tag, msg);
        } catch (ClassNotFoundException | SecurityException |
                NoSuchMethodException | IllegalArgumentException |
                IllegalAccessException | InvocationTargetException e) {
            // The fallback line reads "[tag] msg" and drops the level.
            System.out.println('[' + tag + "] " + msg);
        }
    }
}
