package com.torletro.mediacloud;

import android.content.ContentValues;
import android.util.Log;

import com.torletro.mediacloud.changes.UserSchema;

/**
 * The {@link Runnable} implementation to open the local database, load the
 * signed-in user id and ensure the user is authorized.
 */
final class InitApiTask implements Runnable {
    final CloudManager manager;

    InitApiTask(CloudManager manager) {
        this.manager = manager;
    }

    /**
     * Opens the cache and restores the signed-in user. Does nothing without an application
     * context, and any failure is only logged, so later tasks may find the database unset.
     */
    @Override
    public final void run() {
        try {
            if (this.manager.appContext != null) {
                manager.database = new CloudDatabase(manager.appContext);
                ContentValues user = UserSchema.getSignInUser(
                        manager.database.database);
                // A missing stored user is recorded as -1, which other tasks treat as "no user
                // known".
                manager.signedInUserId = user == null ? -1
                        : user.getAsInteger("userId").intValue();
                manager.ensureAuthorized();
            }
        } catch (Exception e) {
            Log.w(CloudManager.logTag, "initAPI failed: " + e.getMessage());
        }
    }
}
