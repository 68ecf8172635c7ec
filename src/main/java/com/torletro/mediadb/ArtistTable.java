/*
 * Defines the artists table through a single schema patch numbered 1. The patch creates the table
 * and seeds its AUTOINCREMENT counter, in the same shape as the albums table.
 */
package com.torletro.mediadb;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.changes.SchemaPatch;
import com.torletro.mediacloud.changes.SchemaPatcher;

public class ArtistTable extends SchemaPatcher {
	private static final String TAG = ArtistTable.class.getSimpleName();

	public ArtistTable() {
		super("artists", 1, 1);
		addPatch(new SchemaPatch(1) {
			@Override
			protected final void apply(SQLiteDatabase database) {
				StringBuilder sb = new StringBuilder();
				sb.append("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT,artist TEXT );");
				database.execSQL(sb.toString());
				sb = new StringBuilder();
				// The seq value in sqlite_sequence is taken as the last id used, so the first
				// inserted artist_id is 0x00100000 + 1. The INSERT runs after CREATE TABLE, which
				// makes sure an AUTOINCREMENT table exists.
				sb.append("INSERT INTO sqlite_sequence (name, seq) values ('artists', " + 0x00100000 + ");");
				database.execSQL(sb.toString());
			}
		});
	}
}
