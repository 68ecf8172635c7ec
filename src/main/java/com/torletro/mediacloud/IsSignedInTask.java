package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;

/**
 * The {@link Runnable} implementation to check if the user has signed in. If
 * refresh flag is false or no user id is known, the authorization is checked
 * again.
 */
final class IsSignedInTask implements Runnable {
    final CloudManager manager;
    final boolean refresh;
    final ResultCallback callback;

    IsSignedInTask(CloudManager manager, boolean refresh, ResultCallback callback) {
        this.manager = manager;
        this.refresh = refresh;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Authorization is checked again when refresh is false or no positive user id is
            // known. A refresh with a known user skips the server round trip.
            if (!refresh || manager.signedInUserId <= 0)
                manager.ensureAuthorized();
            // Success carries no value; failure arrives through fail.
            callback.succeed(null);
        } catch (Exception e) {
            Log.e(CloudManager.logTag, "isSignedIn failed: " + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
