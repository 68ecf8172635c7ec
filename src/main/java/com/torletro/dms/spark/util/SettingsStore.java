package com.torletro.dms.spark.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named preferences of the media server; changes are kept once save() is called.
 */
public final class SettingsStore {
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	public SettingsStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// One editor for the object's life; puts stay pending until save() commits them
		// synchronously.
		editor = prefs.edit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public void save() {
		editor.commit();
	}
}
