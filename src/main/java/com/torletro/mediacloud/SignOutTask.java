/*
 * Signs the user out in one of two roles chosen by the constructor. From the manager constructor,
 * run() stops pending and running sync work, clears the stored sign-in from the database and asks
 * the shared client to sign out. It then dispatches a DownloadEvent with the old user id, resets
 * signedInUserId to -1, reports success and stops the auto-sync timer. From the client
 * constructor, call() posts the token to the sign-out endpoint.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.UserSchema;
import com.torletro.mediacloud.event.DownloadEvent;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * The {@link Runnable} implementation that signs the user out, clears the
 * stored user and cancels the running sync. As a {@link Callable} of {@link MediaCloudClient} it
 * ends the session on the server; the local token is cleared even if the request fails.
 */
final class SignOutTask implements Runnable, Callable {
    final CloudManager manager;
    final ResultCallback callback;
    private final MediaCloudClient owner;

    SignOutTask(CloudManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
        this.owner = null;
    }

    SignOutTask(MediaCloudClient owner) {
        this.manager = null;
        this.callback = null;
        this.owner = owner;
    }

    @Override
    public final Object call() throws Exception {
        owner.awaitInit();

        ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.SIGN_OUT.serverName);
        req.addParam("accessToken", owner.accessToken);
        // The token is added to the request before the field is cleared, so the request still
        // carries it.
        owner.accessToken = null;

        ApiResponse res = HttpExecutor.execute2(req);
        if (!res.success) {
            throw res.error;
        }
        return null;
    }

    @Override
    public final void run() {
        try {
            manager.cancelPendingSync();
            manager.resetSyncTimers();
            if (manager.syncTask != null) {
                // cancel(true) may interrupt the running sync thread.
                manager.syncTask.cancel(true);
            }
            UserSchema.clearSignIn(
                    manager.database.database);

            MediaCloudClient.initialize(manager.appContext).signOut();

            // Dispatched before the id is reset, so listeners receive the user who is signing out.
            manager.dispatchEvent(new DownloadEvent(
                    manager, manager.signedInUserId));
            manager.signedInUserId = -1;

            if (callback != null)
               callback.succeed(null);

            manager.stopAutoSyncTimer();
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "signOut failed: " + ex.getMessage());
            // fail receives null rather than the exception.
            if (callback != null)
                callback.fail(null);
        }
    }
}
