/*
 * Defines the albums table through a single schema patch numbered 1. The patch creates the table
 * and then seeds its AUTOINCREMENT counter.
 */
package com.torletro.mediadb;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.changes.SchemaPatch;
import com.torletro.mediacloud.changes.SchemaPatcher;

public class AlbumTable extends SchemaPatcher {
	private static final String TAG = AlbumTable.class.getSimpleName();

	public AlbumTable() {
		super("albums", 1, 1);
		addPatch(new SchemaPatch(1) {
			@Override
			protected final void apply(SQLiteDatabase database) {
				StringBuilder sb = new StringBuilder();
				sb.append("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT,album TEXT );");
				database.execSQL(sb.toString());
				sb = new StringBuilder();
				// SQLite reads the seq value in sqlite_sequence as the last id used, so the first
				// inserted album_id is 0x00100000 + 1.
				sb.append("INSERT INTO sqlite_sequence (name, seq) values ('albums', " + 0x00100000 + ");");
				database.execSQL(sb.toString());
			}
		});
	}
}
