package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.UserSchema;
import com.torletro.mediacloud.event.DownloadEvent;

/**
 * The {@link Runnable} implementation that signs the user out, clears the
 * stored user and cancels the running sync.
 */
final class SignOutTask implements Runnable {
    /**
     * Signs the user out, clears the stored user and stops any running sync.
     */
    final CloudManager manager;
    final ResultCallback callback;

    SignOutTask(CloudManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // The sync is stopped before the stored user is cleared so it does not keep writing
            // for a user being signed out.
            manager.cancelPendingSync();
            manager.resetSyncTimers();
            UserSchema.clearSignedInUserId(
                    manager.database.db);

            MediaCloudClient.initialize(manager.appContext).signOut();

            if (manager.syncTask != null) {
                manager.syncTask.cancel(true);
            }
            // The event carries the old user id, so it is dispatched before the id is reset to -1.
            manager.dispatchEvent(new DownloadEvent(
                    manager, manager.signedInUserId));
            manager.signedInUserId = -1;

            if (callback != null)
               callback.succeed(null);

            manager.stopAutoSyncTimer();
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "signOut failed: " + ex.getMessage());
            if (callback != null)
                callback.fail(null);
        }
    }
}
