/*
 * Waits for the client's sign-in initialization to finish, then reports the sign-in URL taken from
 * ApiEndpoint; a failure is converted and sent to fail without being logged.
 */
package com.torletro.mediacloud;

import com.torletro.callback.ResultCallback;

/**
 * The {@link Runnable} implementation to start the sign-in initialization
 * and report the sign-in URL.
 */
public final class SignInUrlTask implements Runnable {
    final CloudManager manager;
    final ResultCallback callback;

    public SignInUrlTask(CloudManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            MediaCloudClient.initialize(manager.appContext).startInit().get();
            callback.succeed(ApiEndpoint.SIGN_IN_URL.serverName);
        } catch (Exception ex) {
            callback.fail(CloudException.toCloudException(ex));
        }
    }
}
