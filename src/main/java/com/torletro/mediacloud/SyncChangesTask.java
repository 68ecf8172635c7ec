/*
 * Runs one full changes sync and blocks the calling thread until it ends. It stops the auto-sync
 * timer, dispatches an ErrorEvent and fetches a change summary. It then builds the shared atomics
 * and a ChangesPageHandler, recreates the temp_changes staging table and requests page 1 on a
 * six-thread pool. FirstPageCallback and PartialChangesCallback drive the remaining pages, and the
 * handler wakes this thread after merging or aborting. Once the wait ends, the temp table is
 * dropped and the pool stopped; finishSync and clearSyncState run on every exit.
 */
package com.torletro.mediacloud;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.event.ErrorEvent;
import com.torletro.mediacloud.model.ResponseModel;
import com.torletro.spark.browse2.PriorityThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link Callable} implementation to sync the local media
 * metadata cache with the changes reported by the cloud server.
 */
final class SyncChangesTask implements Callable {
    final CloudManager manager;
    final ResultCallback callback;

    SyncChangesTask(CloudManager manager) {
        this.manager = manager;
        callback = null;
    }

    @Override
    public final Object call() {
        return doSync();
    }

    private Void doSync() {
        try {
            manager.stopAutoSyncTimer();

            manager.dispatchEvent(new ErrorEvent(
                    manager, manager.signedInUserId));

            ResponseModel summary = manager.fetchChangeSummary();
            // A null summary ends the sync early, and the finally still runs finishSync and
            // clearSyncState.
            if (summary == null) {
                if (callback != null)
                    callback.succeed(null);
                return null;
            }

            int latestRevision = summary.getInt("latestRevision");
            int purgeTo = summary.getInt("purgeTo");
            int startRevision =
                    manager.cloudStore.getCloudRevision(
                            manager.userInfo.getInt("userId"));
            // A stored revision of 0 switches staging to overwrite mode.
            boolean overwrite = (startRevision == 0);
            AtomicBoolean consistent = new AtomicBoolean(true);
            AtomicBoolean finished = new AtomicBoolean(false);
            AtomicInteger totalSeen = new AtomicInteger(0);
            AtomicInteger expectedPages = new AtomicInteger(0);
            AtomicInteger pageCount = new AtomicInteger(0);
            // The six threads bound how many pages are fetched at once.
            ExecutorService executor = Executors.newFixedThreadPool(
                6,
                new PriorityThreadFactory("CLM-changes-thread-pool"));
            // The thread running call() becomes the waiter the handler notifies, and both sides
            // lock on this Thread object.
            Thread waitingThread = Thread.currentThread();
            AtomicBoolean waiting = new AtomicBoolean(true);
            AtomicBoolean aborted = new AtomicBoolean(false);

            ChangesPageHandler pageHandler = new ChangesPageHandler(this,
                aborted, startRevision, latestRevision, finished, pageCount,
                consistent, purgeTo, totalSeen, overwrite, expectedPages,
                waitingThread, waiting);

            PartialChangesCallback partialCallback = new PartialChangesCallback(
                this, pageHandler);

            SQLiteDatabase db = manager.database.database;
            // Dropping first clears a table left by an earlier run, so the CREATE TABLE below does
            // not fail because the table already exists.
            ChangeStore.dropTempChanges(db);
            // The column order must match the changes table, because the merge copies rows with
            // INSERT ... SELECT *, which is positional.
            db.execSQL("CREATE TABLE temp_changes (userId INTEGER NOT NULL, path TEXT NOT NULL COLLATE NOCASE, revision INTEGER NOT NULL, md5 TEXT COLLATE NOCASE, isDeleted INTEGER, isDir INTEGER, mediaType TEXT COLLATE NOCASE, mimeType TEXT COLLATE NOCASE, albumTitle TEXT COLLATE NOCASE, albumArtist TEXT COLLATE NOCASE, artist TEXT COLLATE NOCASE, groupDate TEXT, trackNumber INTEGER, displayName TEXT COLLATE NOCASE, metadata"
                    + " TEXT, playlistType TEXT COLLATE NOCASE, isSync INTEGER, itemDate INTEGER, PRIMARY KEY (userId, path) ); ");

            // Fetch the first page; it decides how many further pages are fetched.
            manager.fetchChangesPage(executor, startRevision,
                summary.getInt("latestRevision"), 1,
                new FirstPageCallback(this, aborted, totalSeen,
                    expectedPages, pageHandler, executor,
                    startRevision, latestRevision, partialCallback));

            // The loop rechecks waiting after each wake-up, so a spurious wake-up does not end the
            // wait; a notify sent before wait() is not lost, because waiting is already false by
            // then.
            synchronized(waitingThread) {
                try {
                    while (waiting.get()) {
                        waitingThread.wait();
                    }
                } catch (InterruptedException ex) {
                    // Setting aborted makes later pages and the merge step stand down; the
                    // exception then reaches the outer catch, which logs it.
                    aborted.set(true);
                    throw ex;
                } finally {
                    ChangeStore.dropTempChanges(manager.database.database);
                    // shutdownNow interrupts page fetches that are still running.
                    executor.shutdownNow();
                }
            }

            Log.i(CloudManager.logTag, "syncChanges complete");
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "syncChanges failed", e);
            if (callback != null)
                callback.fail(null);
        } finally {
            manager.finishSync();
            manager.clearSyncState();
        }
        return null;
    }
}
