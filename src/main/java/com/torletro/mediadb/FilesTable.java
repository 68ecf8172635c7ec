/*
 * Defines the files table, which holds media file rows, through two numbered schema patches, and
 * offers a filter that trims ContentValues down to the keys that table knows. Patch 1 builds the
 * table, four indexes and three views that split rows by media_type. Patch 3 adds the is_new
 * column. filterKnownColumns lets callers strip keys the table has no column for before a row is
 * written.
 */
package com.torletro.mediadb;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.changes.SchemaPatch;
import com.torletro.mediacloud.changes.SchemaPatcher;

import java.util.Iterator;
import java.util.Set;

public class FilesTable extends SchemaPatcher {
	private static final String TAG = FilesTable.class.getSimpleName();

	public FilesTable() {
		super("files", 1, 3);
		addPatch(new SchemaPatch(1){
			@Override
	    	protected final void apply(SQLiteDatabase database) {
	    	    StringBuilder sb = new StringBuilder();
	    	    // _data is UNIQUE with NOCASE collation, so two paths that differ only in letter
	    	    // case conflict with each other.
	    	    sb.append("CREATE TABLE files (_id INTEGER PRIMARY KEY,_data TEXT UNIQUE COLLATE NOCASE,_size INTEGER,parent INTEGER,date_added INTEGER,date_modified INTEGER,mime_type TEXT,title TEXT,description TEXT,_display_name TEXT,orientation INTEGER,datetaken INTEGER,bucket_id INTEGER,bucket_display_name TEXT,artist_id");
	    	    // The CHECK rejects any row whose year is 0. A NULL year passes, because SQLite
	    	    // only fails a CHECK whose result is false.
	    	    sb.append(" INTEGER,album_id album_id,track INTEGER,year INTEGER CHECK(year!=0),is_music INTEGER,album_artist TEXT,duration INTEGER,artist TEXT,album TEXT,resolution TEXT,media_type INTEGER,storage_id INTEGER,width INTEGER,height INTEGER,extend_code INTEGER,file_ext");
	    	    sb.append(" TEXT,previous_play INTEGER,play_position INTEGER,codec_mime TEXT,spherical_type INTEGER,audio_codec TEXT,bit_rate INTEGER,channels INTEGER,sample_format TEXT,sample_rate INTEGER,streams INTEGER,subtitle_codec TEXT,video_codec TEXT );");
	    	    database.execSQL(sb.toString());
	    	    database.execSQL("CREATE INDEX media_type_index ON files(media_type);");
	    	    database.execSQL("CREATE INDEX parent_index ON files(parent);");
	    	    database.execSQL("CREATE INDEX path_index ON files(_data);");
	    	    database.execSQL("CREATE INDEX ext_index ON files(file_ext);");
	    	    // The three views differ only in media_type: 1 for image, 2 for audio and 3 for
	    	    // video. Rows with any other media_type appear in none of them.
	    	    database.execSQL("CREATE VIEW image AS SELECT * FROM files WHERE media_type=1;");
	    	    database.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=2;");
	    	    database.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=3;");
	    	}
		});
		addPatch(new SchemaPatch(3) {
			@Override
			protected final void apply(SQLiteDatabase database) {
				final StringBuilder sb = new StringBuilder();
				// Existing rows get is_new 0 through the DEFAULT. Any new column must also be
				// listed in filterKnownColumns, or its values are stripped there.
				sb.append("ALTER TABLE files ADD COLUMN is_new Integer DEFAULT 0 ");
				database.execSQL(sb.toString());
			}
		});
	}

	/**
	 * Returns false only for null values. Otherwise it removes each key not listed below through
	 * the key set's iterator and returns true, even when nothing is left. Matching is exact and
	 * case-sensitive, and _count is kept although the table has no such column.
	 */
	public static boolean filterKnownColumns(ContentValues values) {
		if (values == null)
			return false;
		
		Set<String> keys = values.keySet();

		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();

			boolean isKnown = "_id".equals(key) 
					|| "_count".equals(key)
					|| "_data".equals(key)
					|| "storage_id".equals(key)
					|| "parent".equals(key)
					|| "media_type".equals(key)
					|| "title".equals(key) 
					|| "_size".equals(key)
					|| "_display_name".equals(key)
					|| "date_added".equals(key)
					|| "date_modified".equals(key)
					|| "mime_type".equals(key)
					|| "width".equals(key)
					|| "height".equals(key)
					|| "bucket_id".equals(key)
					|| "bucket_display_name".equals(key)
					|| "datetaken".equals(key)
					|| "orientation".equals(key)
					|| "description".equals(key)
					|| "duration".equals(key)
					|| "artist_id".equals(key)
					|| "artist".equals(key)
					|| "album_artist".equals(key)
					|| "album_id".equals(key)
					|| "album".equals(key)
					|| "track".equals(key)
					|| "year".equals(key)
					|| "is_music".equals(key)
					|| "resolution".equals(key)
					|| "extend_code".equals(key)
					|| "file_ext".equals(key)
					|| "previous_play".equals(key)
					|| "play_position".equals(key)
					|| "codec_mime".equals(key)
					|| "spherical_type".equals(key)
					|| "is_new".equals(key)
					|| "audio_codec".equals(key)
					|| "bit_rate".equals(key)
					|| "channels".equals(key)
					|| "sample_format".equals(key)
					|| "sample_rate".equals(key)
					|| "streams".equals(key)
					|| "subtitle_codec".equals(key)
					|| "video_codec".equals(key);
			if (!isKnown)
				it.remove();
		}
		return true;
	}
}
