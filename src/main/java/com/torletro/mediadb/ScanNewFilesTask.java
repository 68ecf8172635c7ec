/*
 * Writes a batch of new file records into the local files table and then hands control back to the
 * scanner. doInBackground takes a list of ContentValues, an optional rescan flag and an optional
 * callback. run completes each entry through the scanner and replaces its row. Its finally block
 * clears newFileScanRunning, which ScanTask checks to stop its scan loop, sets IDLE under scanLock
 * and may start a rescan.
 */
package com.torletro.mediadb;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

final class ScanNewFilesTask extends AsyncTask implements Runnable {
    ArrayList newFiles;
    Boolean rescan = false;
	final ContentProviderAccessor scanner;
    Runnable onComplete = null;

    private ScanNewFilesTask(ContentProviderAccessor scanner) {
		this.scanner = scanner;
	}

    /** The form the scanner and its callers use; the byte is not read. */
    ScanNewFilesTask(ContentProviderAccessor scanner, byte unused) {
    	this(scanner);
    }

	@Override
	protected final Object doInBackground(Object[] args) {
		// args[0] must be a list of ContentValues. args[1], if given, is the rescan flag, and
		// args[2] is the callback.
		newFiles = (ArrayList)args[0];
		if (args.length > 1)
		    rescan = (Boolean)args[1];
		if (args.length >= 3)
		    onComplete = (Runnable)args[2];
		run();
		return null;
	}

	@Override
	public final void run() {
		long timeBegin = System.nanoTime();
		Log.i(ContentProviderAccessor.TAG, "scanNewFileTask() begin, newFiles num: " + newFiles.size());

        try {
            // An empty list returns at once, but the finally block below still resets the flag and
            // state and runs any rescan and callback. Only the end log is skipped.
            if (newFiles.size() == 0)
                return;

            this.scanner.loadAlbumNames();
            this.scanner.loadArtistNames();

            ContentValues values;
            
            Iterator it = newFiles.iterator();
            while (it.hasNext()) {
                values = (ContentValues) it.next();
                // An entry with no media_type maps to -1 and is skipped, so entries must carry
                // media_type to be stored.
                int mediaType = values.getAsInteger("media_type") == null ? -1
                        : values.getAsInteger("media_type");
                if (mediaType == -1)
                    continue;

                String path = values.getAsString("_data");
                if (path == null){
                    Log.d(ContentProviderAccessor.TAG, "scanNewFileTask() skip!! Cannot get DATA from MediaStore.");
                    continue;
                }

                this.scanner.completeNewFileData(path, values.getAsLong("_id"), mediaType, values);

                if (this.scanner.database.replaceRow("files", values) != -1)
                    Log.i(ContentProviderAccessor.TAG, "scanNewFileTask() update DB, path: " + path);
                else
                    Log.w(ContentProviderAccessor.TAG, "scanNewFileTask() update DB failed!! path: " + path);
            }
            
        } catch (SQLiteException ex) {
            Log.e(ContentProviderAccessor.TAG, "scanNewFileTask() query failed!!", ex);
        } catch (SecurityException ex) {
            Log.d(ContentProviderAccessor.TAG, "scanNewFileTask() query failed!!");
        } finally {
            // This runs whether the batch succeeded, failed or was empty, so this task never
            // leaves the flag or the scan state set.
            this.scanner.newFileScanRunning = false;
            synchronized (this.scanner.scanLock) {
                this.scanner.scanState = ScanState.IDLE;
            }
            if (rescan)
                scanner.scanInternal(false);
            if (this.onComplete != null)
                onComplete.run();
        }
        
        long timeEnd = System.nanoTime();
        Log.i(ContentProviderAccessor.TAG, "scanNewFileTask() end [perf]  total: " + (timeEnd - timeBegin) / 1e9f);
	}
}
