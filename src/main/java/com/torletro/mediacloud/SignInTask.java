/*
 * Starts the client's sign-in initialization and opens SignInActivity from the given activity for
 * a result, with the same code passed as the extra and as the request code; failures are only
 * logged.
 */
package com.torletro.mediacloud;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torletro.mediacloud.auth.SignInActivity;

/**
 * The {@link Runnable} implementation to start the sign-in initialization
 * and launch {@link SignInActivity}.
 */
final class SignInTask implements Runnable {
    final CloudManager manager;
    final Activity activity;

    SignInTask(CloudManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // The future from startInit is not waited on, unlike in SignInUrlTask, so the activity
            // may open before initialization ends.
            MediaCloudClient.initialize(manager.appContext)
                    .startInit();
            Intent intent = new Intent(manager.appContext,
                    SignInActivity.class);

            intent.putExtra("_intent_cse_sign_in_type_", 5203001);
            activity.startActivityForResult(intent, 5203001);

        } catch (Exception e) {
            Log.e(CloudManager.logTag,
                  "Cannot do sign-in flow", e);
        }
    }
}
