/*
 * Static helpers that read and write one private shared-preferences file, fetched from the given
 * Context on each call. Writes use commit, so they finish before returning. Null handling differs
 * per method: the savers skip the write when an argument they check is null, while the getters
 * ending in 2 throw.
 */
package com.torletro.wonton;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public abstract class PreferenceUtils {
    private static final String PREFERENCE_NAME = "YOUPERFECT_ANDROID_SETTING";

    public static void saveBoolean(String key, Boolean value, Context ctx) {
        if (key != null && value != null && ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            pref.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Unlike saveBoolean, this does not check the key, only the value and the context.
     */
    public static void saveString(String key, String value, Context ctx) {
        if (value != null && ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            pref.edit().putString(key, value).commit();
        }
    }

    public static String getString2(String key, String defaultValue, Context ctx) {
        if (ctx == null) {
            // Only the context is checked here, and the error is a NullPointerException, while
            // getLong2 and getBoolean2 throw IllegalArgumentException.
            throw new NullPointerException("Parameter can not be null.");
        }

        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    public static void saveLong(String key, Long value, Context ctx) {
        if (key != null && ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, ctx.MODE_PRIVATE);
            pref.edit().putLong(key, value).commit();
        }
    }

    public static Long getLong2(String key, Long defaultValue, Context ctx) {
        if (key == null || ctx == null) {
            throw new IllegalArgumentException("Parameter can not be null.");
        }

        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, ctx.MODE_PRIVATE);
        // The Long default is unboxed for getLong, so a null defaultValue throws
        // NullPointerException.
        return pref.getLong(key, defaultValue);
    }

    public static Boolean getBoolean2(String key, Boolean defaultValue, Context ctx) {
        if (key == null || ctx == null) {
            throw new IllegalArgumentException("Parameter can not be null.");
        }

        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    public static String getInstallationId(Context ctx) {
        String installationId = "";
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A UUID is generated once and stored, and every later call returns the stored value.
        if (pref.contains("InstallationId")) {
            installationId = getString2("InstallationId", "", ctx);
        } else {
            // save an UUID into preference
            installationId = UUID.randomUUID().toString();
            saveString("InstallationId", installationId, ctx);
        }
        return installationId;
    }

    /*
     * NoticeLastModified
     */
    private static final String KEY_NOTICELASTMODIFIED = "NoticeLastModified";

    public static void setNoticeLastModified(Context ctx, long count) {
        saveLong(KEY_NOTICELASTMODIFIED, Long.valueOf(count), ctx);
    }
}
