/*
 * Defines the SQLite schema for playlists: a playlists table of named lists with a category, and a
 * media_playlists_map table that links media item ids to a playlist with a play position. On any
 * version change both tables are dropped and rebuilt, so stored playlists are lost on upgrade.
 */
package com.torletro.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PlaylistDatabase extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "playlists.db";

	public PlaylistDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// NOCASE makes name comparisons case-insensitive, so "Mix" and "mix" match.
		db.execSQL("CREATE TABLE playlists"
				+ " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"date_added INTEGER, " +
				"date_modified INTEGER, " +
				"category INTEGER, " +
				"name TEXT NOT NULL COLLATE NOCASE" +
				");");
		
		db.execSQL("CREATE TABLE media_playlists_map"
				+ " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"item_id INTEGER NOT NULL, " +
				"playlist_id INTEGER NOT NULL, " +
				"type INTEGER, " +
				"play_order INTEGER NOT NULL" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop all tables and recreate them.
		db.execSQL("DROP TABLE IF EXISTS playlists");
		db.execSQL("DROP TABLE IF EXISTS media_playlists_map");
		onCreate(db);
	}
}
