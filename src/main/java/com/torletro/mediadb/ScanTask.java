/*
 * Runs a full media scan. It loads or resumes a cache of database records, then scans images,
 * audio and video through the scanner until the scan is done or a request is pending. After that
 * it removes stale media, marks the scan complete, returns the scanner to IDLE and runs queued
 * requests. Whenever newFileScanRunning is set, it stops early. At the end it compares databases
 * and may show the result in a dialog.
 */
package com.torletro.mediadb;

import android.os.AsyncTask;
import android.util.Log;

import com.torletro.widget.DialogBridge;

import java.util.Iterator;

final class ScanTask extends AsyncTask implements Runnable {
	final ContentProviderAccessor scanner;
	private boolean rescan = false;

	private ScanTask(ContentProviderAccessor scanner) {
		this.scanner = scanner;
	}

	/** The form the scanner and its callers use; the byte is not read. */
	ScanTask(ContentProviderAccessor scanner, byte unused) {
		this(scanner);
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		// args[0] is the rescan flag and must be a Boolean.
		this.rescan = (Boolean)args[0];
		run();
		return null;
	}

	@Override
	public final void run() {
		long timeBegin = System.nanoTime();
		Log.i(ContentProviderAccessor.TAG, "scanTask() begin, rescan: "+ this.rescan);

        if (this.rescan) {
            // Index 0 is left as it is; only entries from 1 upward are reset.
            for (int i = 1; i < scanner.scanProgress.length; i++)
                this.scanner.scanProgress[i] = 0;
        }
        long timeFinishRead = timeBegin;
        // Without rescan, any nonzero progress in entries 1 to 6 means an earlier scan stopped
        // part way, so that run's cachedEntries are kept. Otherwise the entries are reread, and
        // timeFinishRead marks the end of that read.
        if (!this.rescan
                && (this.scanner.scanProgress[1] != 0L
                || this.scanner.scanProgress[2] != 0L
                || this.scanner.scanProgress[3] != 0L
                || this.scanner.scanProgress[4] != 0L
                || this.scanner.scanProgress[5] != 0L
                || this.scanner.scanProgress[6] != 0L)) {
        } else {
            this.scanner.cachedEntries = this.scanner.database.getMediaRecords();
            timeFinishRead = System.nanoTime();
        }
        // While a new-file scan is running, the rest is skipped entirely, including the IDLE reset
        // and the end log.
        if (!this.scanner.newFileScanRunning) {
            if (!this.scanner.isScanDone2(0) && !this.scanner.hasPendingScan()) {
                this.scanner.loadAlbumNames();
                this.scanner.loadArtistNames();
                do {
                	this.scanner.scanImages();
                    // Each return here leaves scanState unchanged and cachedEntries in place.
                    // ScanNewFilesTask later sets IDLE, and a resumed scan relies on the progress
                    // entries.
                    if (this.scanner.newFileScanRunning)
                        return;
                	this.scanner.scanAudio();
                    if (this.scanner.newFileScanRunning)
                        return;
                	this.scanner.scanVideo();
                    if (this.scanner.newFileScanRunning)
                        return;
                } while (!this.scanner.isScanDone2(0) && !this.scanner.hasPendingScan());
            }
            this.scanner.storageIds = this.scanner.database.getDistinctValues("storage_id");
            if (!this.scanner.hasPendingScan())
                this.scanner.database.removeMedia2(this.scanner.cachedEntries, this.scanner.storageIdMap);
            this.scanner.cachedEntries = null;
            ContentProviderAccessor.markScanComplete(this.scanner);
            if (!this.scanner.skipPrune)
                ContentProviderAccessor.removeStaleEntries(this.scanner);
            synchronized (this.scanner.scanLock) {
                this.scanner.scanState = ScanState.IDLE;
            }
            // Each queued request runs after the state is IDLE and is removed only once it
            // returns, so a request that throws stays in the list.
            Iterator it = this.scanner.pendingRequests.iterator();
            while (it.hasNext()) {
                ((Runnable)it.next()).run();
                it.remove();
            }
            long timeEnd = System.nanoTime();
            Log.i(ContentProviderAccessor.TAG, "scanTask() end [perf] query cl DB: " + (timeFinishRead - timeBegin) / 1e9f + ", total: " + (timeEnd - timeBegin) / 1e9f);

            DatabaseComparer dbc = new DatabaseComparer();
            DbCompareResult dbcRet = dbc.compareDatabases();
            if (dbcRet != DbCompareResult.DISABLED && this.scanner.hufHost != null) {
                DialogBridge db = (DialogBridge) this.scanner.hufHost.getJavaScriptInterface("HUFPALWIDGET");
                if (db != null) {
                    String msg = "";
                    // Codes -3, -2, 0, 1 and 2 get a label, and any other code yields a message
                    // holding only the scan time.
                    switch (dbcRet.value) {
                        case -3:
                            msg += "Error!! Need another database to compare.";
                            break;
                        case -2:
                            msg += "Error!! Unknown.";
                            break;
                        case 0:
                            msg += "Pass";
                            break;
                        case 1:
                            msg += "Failed, Different!!";
                            break;
                        case 2:
                            msg += "Failed, Different count!!";
                            break;
                        default:
                            break;
                    }
                    msg += "\n\n Scan time: " + (timeEnd - timeBegin) / 1e9f;
                    db.showBlockDialog("Database unit test", msg);
                }
            }
        }
	}
}
