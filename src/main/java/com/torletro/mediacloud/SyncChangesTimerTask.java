/*
 * When the timer fires, logs a verbose message and starts a changes sync through the manager's
 * syncChanges; the task holds no state beyond the manager.
 */
package com.torletro.mediacloud;

import android.util.Log;

import java.util.TimerTask;

/**
 * The {@link TimerTask} implementation to trigger
 * {@link CloudManager#syncChanges()}.
 */
final class SyncChangesTimerTask extends TimerTask {
    final CloudManager manager;

    SyncChangesTimerTask(CloudManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Log.v(CloudManager.logTag, "syncChanges automatically");
        manager.syncChanges();
    }
}
