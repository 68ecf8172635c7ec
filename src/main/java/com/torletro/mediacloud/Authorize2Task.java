/*
 * Runs the manager's authorize2 for a path, then dispatches an UploadEvent carrying the user id
 * read from userInfo, and reports success with a null value; a CloudException from any step goes
 * to the callback's fail.
 */
package com.torletro.mediacloud;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.event.UploadEvent;

/**
 * The {@link Runnable} implementation of
 * {@link CloudManager#authorize2(String)}.
 */
public final class Authorize2Task implements Runnable {
    final CloudManager manager;
    final String path;
    final ResultCallback callback;

    public Authorize2Task(CloudManager manager, String path,
                 ResultCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // The event is built only after authorize2 returns, so userInfo is read after that
            // step has run.
            manager.authorize2(path);
            manager.dispatchEvent(new UploadEvent(
                    manager, manager.userInfo.getInt("userId")));
            callback.succeed(null);

        } catch (CloudException ex) {
            callback.fail(ex);
        }
    }
}
