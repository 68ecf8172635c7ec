/*
 * Decides, page by page, whether a multi-page changes download can still be trusted, and finishes
 * the sync once it is complete. FirstPageCallback and PartialChangesCallback hand each page to
 * handlePage, and all state is in atomics created by SyncChangesTask, so pages may be handled on
 * several pool threads at once. A page whose revision, purge point or total size differ from what
 * the sync started with makes the set inconsistent and triggers abort. When the staged page count
 * reaches expectedPages, the staged rows are merged into the changes table, the cloud revision is
 * stored and the thread blocked in SyncChangesTask is woken; abort wakes that thread too.
 */
package com.torletro.mediacloud;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.event.SignInEvent;
import com.torletro.mediacloud.event.SignOutEvent;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.SyncState;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stages each received page of changes, and once all pages have arrived
 * consistently, merges them into the local cache and wakes the waiting thread.
 */
final class ChangesPageHandler {
    final SyncChangesTask owner;
    final AtomicBoolean aborted;
    /**
     * Revision the local cache was at when this sync began.
     */
    final int startRevision;
    final int latestRevision;
    final AtomicBoolean finished;
    final AtomicInteger pageCount;
    final AtomicBoolean consistent;
    /**
     * purgeTo from the change summary; a page reporting a different value only matters when
     * startRevision is below that page's value.
     */
    final int purgeTo;
    /**
     * Total size taken from the first page; every later page must report the same value.
     */
    final AtomicInteger totalSeen;
    final boolean overwrite;
    /**
     * Set by FirstPageCallback from the first page's totalSize; completion compares the staged
     * page count against it.
     */
    final AtomicInteger expectedPages;
    /**
     * The thread blocked in SyncChangesTask and its flag: waiting is cleared and the thread
     * notified while holding this Thread's monitor, the same lock the waiter's loop uses.
     */
    final Thread waitingThread;
    final AtomicBoolean waiting;

    ChangesPageHandler(SyncChangesTask owner, AtomicBoolean aborted,
            int startRevision, int latestRevision,
            AtomicBoolean finished, AtomicInteger pageCount,
            AtomicBoolean consistent, int purgeTo,
            AtomicInteger totalSeen, boolean overwrite,
            AtomicInteger expectedPages, Thread waitingThread,
            AtomicBoolean waiting) {
        this.owner = owner;
        this.aborted = aborted;
        this.startRevision = startRevision;
        this.latestRevision = latestRevision;
        this.finished = finished;
        this.pageCount = pageCount;
        this.consistent = consistent;
        this.purgeTo = purgeTo;
        this.totalSeen = totalSeen;
        this.overwrite = overwrite;
        this.expectedPages = expectedPages;
        this.waitingThread = waitingThread;
        this.waiting = waiting;
    }

    /**
     * Returns false only when a page was staged and more pages are still expected;
     * FirstPageCallback uses that to decide whether to request pages 2 onward. It returns true
     * when the sync is aborted, finished, inconsistent or complete.
     */
    final boolean handlePage(ItemList response) {
        boolean complete = true;
        if (aborted.get() || finished.get())
            return complete;

        // Example: with latestRevision 50, a page reporting 51 shows changes were made during the
        // fetch. A changed purgeTo counts only when startRevision is below the page's purgeTo. On
        // the first page totalSeen was just set from the same response, so the size check passes
        // there.
        if (consistent.get() &&
            (latestRevision != response.getInt("latestRevision") ||
             (purgeTo != response.getInt("purgeTo") &&
              startRevision < response.getInt("purgeTo")) ||
             totalSeen.get() != response.getInt("totalSize"))) {
            Log.w(CloudManager.logTag, "syncChanges warning: revision is out of date");
            // there are changes while fetching the changes
            consistent.set(false);
        }

        // Once consistent is false it stays false, so every later page also goes to abort, whose
        // body runs only for the first caller.
        if (consistent.get() == false) {
            abort();

        } else {
            owner.manager.database.stageChanges(
                    owner.manager.userInfo.getInt("userId"),
                    response.items, overwrite);
            // Counted only after staging, so a page counts toward completion once its rows are
            // stored. Example: with expectedPages 3, whichever page brings the count to 3 triggers
            // the merge, whatever its page number.
            int count = pageCount.incrementAndGet();
            Log.v(CloudManager.logTag, "syncChanges returnedPages: " + count);

            // Pages may arrive in any order, so completion is decided only by the number staged.
            if (count < expectedPages.get()) {
                // keep on fetching new pages
                complete = false;
            } else {
                Log.v(CloudManager.logTag, "syncChanges data consistent");
                // aborted is set by SyncChangesTask when its wait is interrupted; the merge is
                // then skipped, but the callback and the wake-up still run.
                if (!aborted.get()) {
                    owner.manager.deleteCacheFiles();
                    Log.v(CloudManager.logTag, "syncChanges cache files deleted");

                    // Merge the staged changes into the cache, keeping the
                    // local sync state of the existing entries.
                    CloudDatabase database = owner.manager.database;
                    int userId = owner.manager.userInfo.getInt("userId");
                    SQLiteDatabase db = database.database;
                    // The merge runs in one transaction; endTransaction without
                    // setTransactionSuccessful rolls back, so a failing statement leaves the
                    // changes table as it was.
                    db.beginTransaction();
                    try {
                    ChangeStore.deleteAfterRevision(db, userId, startRevision);
                    // Each staged row starts as UNSYNC, then takes the existing row's isSync
                    // wherever that row is not UNSYNC, so local sync marks survive the replace
                    // below.
                    db.execSQL("UPDATE temp_changes SET isSync = " + SyncState.UNSYNC.value);
                    db.execSQL("UPDATE temp_changes SET isSync = (SELECT changes.isSync FROM changes WHERE changes.userId = temp_changes.userId AND changes.path = temp_changes.path)  WHERE EXISTS (SELECT * FROM changes WHERE changes.userId = temp_changes.userId AND changes.path = temp_changes.path AND changes.isSync != "
                            + SyncState.UNSYNC.value + ")");
                    // Staged rows replace matching entries, then rows flagged isDeleted are
                    // removed from changes, so a deletion reported by the server drops the entry
                    // rather than keeping it.
                    db.execSQL("INSERT OR REPLACE INTO changes SELECT * FROM temp_changes");
                    db.execSQL("DELETE FROM changes WHERE EXISTS (SELECT * FROM temp_changes WHERE temp_changes.userId = changes.userId AND temp_changes.path = changes.path AND temp_changes.isDeleted != 0 )");
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    // Stored only after the merge has committed, so the next sync starts from
                    // latestRevision.
                    owner.manager.cloudStore.setCloudRevision(
                            owner.manager.userInfo.getInt("userId"),
                            latestRevision);

                    owner.manager.dispatchEvent(new SignOutEvent(
                            owner.manager, owner.manager.signedInUserId));

                    owner.manager.downloadSyncPlaylists();
                }
                if (owner.callback != null)
                    owner.callback.succeed(null);
                // waiting is cleared under the waiter's lock, so even if this runs before the
                // waiter reaches wait(), its loop sees false and does not block.
                synchronized (waitingThread) {
                    waiting.set(false);
                    waitingThread.notify();
                }
            }
        }
        return complete;
    }

    final void abort() {
        // getAndSet makes the body run once even when several pages fail at the same time.
        if (!finished.getAndSet(true)) {
            owner.manager.dispatchEvent(new SignInEvent(
                    owner.manager, owner.manager.signedInUserId));
            // fail receives null, not an exception.
            if (owner.callback != null)
                owner.callback.fail(null);
            synchronized (waitingThread) {
                waiting.set(false);
                waitingThread.notify();
            }
        }
    }
}
