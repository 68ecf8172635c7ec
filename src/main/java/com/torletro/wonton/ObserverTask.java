/*
 * Timer task that, while its owner tracker still has a browse pending, asks the tracker instance
 * for the owner's host to browse again. Once nothing is pending, it cancels and clears the owner's
 * rescan timer so the repeated runs stop.
 */
package com.torletro.wonton;

import android.util.Log;

import java.util.TimerTask;

final class ObserverTask extends TimerTask implements Runnable {

    final NewMediaTracker owner;

    private ObserverTask(NewMediaTracker tracker) {
        owner = tracker;
    }

    ObserverTask(NewMediaTracker tracker, byte unused) {
        this(tracker);
    }

    @Override
    public final void run() {
        if (!owner.browsePending) {
            if (owner.rescanTimer != null) {
                owner.rescanTimer.cancel();
                owner.rescanTimer = null;
            }
        } else {
            Log.d(NewMediaTracker.TAG, "ObserverTask start");
            NewMediaTracker.getInstance(owner.host).requestBrowse();
        }
    }
}
