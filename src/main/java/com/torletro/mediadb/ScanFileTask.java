/*
 * Refreshes one files row from the content provider. doInBackground takes the file id and an
 * optional completion callback. run queries that id, maps the row with MediaCursorMapper, lets the
 * scanner complete the values and replaces the row in the local database. The scanner's album and
 * artist name maps are loaded only while they are still null.
 */
package com.torletro.mediadb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

public final class ScanFileTask extends AsyncTask implements Runnable {
	final ContentProviderAccessor scanner;
    /**
     * Set only by doInBackground, so calling run directly queries id 0.
     */
    private long fileId = 0;
    Runnable onComplete = null;

	private ScanFileTask(ContentProviderAccessor scanner) {
		this.scanner = scanner;
	}

	/** The form the scanner and its callers use; the byte is not read. */
	public ScanFileTask(ContentProviderAccessor scanner, byte unused) {
		this(scanner);
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		// args[0] must be a Long and args[1], when given, a Runnable. Any other type throws
		// ClassCastException here.
		fileId = (Long)args[0];
		if (args.length >= 2)
		    onComplete = (Runnable)args[1];
		run();
		return null;
	}

	@Override
	public final void run() {
		long timeBegin = System.nanoTime();
		Log.i(ContentProviderAccessor.TAG, "scanFileTask() begin, id: " + this.fileId);
		
		Cursor cursor = null;
        try {
            cursor = this.scanner.contentResolver.query(ContentProviderAccessor.filesUri, ContentProviderAccessor.mediaProjection,"_id = " + this.fileId, null, null);
            if (cursor == null) {
                Log.w(ContentProviderAccessor.TAG, "scanFileTask() skip!! due to null cursor");
                // A return inside the try still closes the cursor in finally, but it skips
                // onComplete and the end timing log. The same holds for the empty-result and
                // missing-path exits.
                return;
            }

            if (cursor.getCount() == 0) {
                Log.d(ContentProviderAccessor.TAG, "scanFileTask() skip!! due to no data, id " + this.fileId);
                return;
            }
            cursor.moveToFirst();
            
            ContentValues values = new ContentValues();
            new MediaCursorMapper(cursor).fillValues(cursor, values);

            // fillValues may store no media_type, for example when the MIME type maps to 0; that
            // case is read as 0.
            Integer storedMediaType = values.getAsInteger("media_type");
            int mediaType = storedMediaType != null ? storedMediaType : 0;
            String path = values.getAsString("_data");
            if (path == null) {
                Log.d(ContentProviderAccessor.TAG, "scanFileTask() skip!! Cannot get DATA from MediaStore, id " + this.fileId);
                return;
            }
            
            // The maps are loaded lazily, so repeated single-file scans reuse maps that an earlier
            // scan loaded.
            if (this.scanner.albumNameMap == null)
                this.scanner.loadAlbumNames();
            if (this.scanner.artistNameMap == null)
                this.scanner.loadArtistNames();
            
            this.scanner.completeNewFileData(path, this.fileId, mediaType, values);
            
            // A result of -1 means the row was not written. In either case the task goes on to
            // onComplete.
            if (this.scanner.database.replaceRow("files", values) != -1)
                Log.i(ContentProviderAccessor.TAG, "scanFileTask() update DB, path: " + path);
            else {
                Log.w(ContentProviderAccessor.TAG, "scanFileTask() update DB failed!! path: " + path);
            }
            
        } catch (SQLiteException ex) {
            // SQL and permission failures are logged and swallowed, so onComplete still runs after
            // them.
            Log.e(ContentProviderAccessor.TAG, "scanFileTask() query failed!!", ex);
        } catch (SecurityException ex) {
            Log.d(ContentProviderAccessor.TAG, "scanFileTask() query failed!!");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (this.onComplete != null)
            onComplete.run();
        
        long timeEnd = System.nanoTime();
        // Dividing elapsed nanoseconds by 1e9 gives seconds; for example, 250000000 ns is logged
        // as 0.25.
        Log.i(ContentProviderAccessor.TAG, "scanFileTask() end [perf] id: " + this.fileId + ", total: " + (timeEnd - timeBegin) / 1e9f);
	}
}
