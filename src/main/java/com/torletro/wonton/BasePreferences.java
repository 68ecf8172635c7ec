/*
 * Wraps one private SharedPreferences file, named by each subclass, with typed get and put
 * helpers. Each put opens its own editor and calls apply, so reads see the new value at once while
 * the disk write runs in the background, and separate puts are never grouped into one write. The
 * get helpers without a default use "-1" for strings, false for booleans and 0 for ints.
 */
package com.torletro.wonton;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.common.Releasable;

import java.util.Map;

public abstract class BasePreferences implements Releasable {

    private final static String TAG = BasePreferences.class.getSimpleName();
    /**
     * Package-private so that subclasses in this package, such as ApplicationPreferences with its
     * contains check, can query the file directly.
     */
    final SharedPreferences preferences;
    public BasePreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * There is nothing to free here, so release does no work.
     */
    @Override
    public void release() {
    }

    protected final void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected final String getString(String key) {
        // A missing key yields the string "-1", not null.
        return getStringWithDefault(key, "-1");
    }

    protected final String getStringWithDefault(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    protected final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected final boolean getBoolean(String key) {
        return getBooleanWithDefault(key, false);
    }

    protected final boolean getBooleanWithDefault(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Behaves exactly like putBoolean.
     */
    protected final void putBoolean2(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected final int getInt(String key) {
        return getIntWithDefault(key,0);
    }

    protected final int getIntWithDefault(String key, int defValue) {
        return preferences.getInt(key,defValue);
    }

    protected final void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key,value);
        editor.apply();
    }

    protected final long getLongWithDefault(String key, long defValue) {
        return preferences.getLong(key,defValue);
    }

    protected final void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    protected final void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns every key and value stored in this file, of any type.
     */
    public Map getAll() {
        return preferences.getAll();
    }
}
