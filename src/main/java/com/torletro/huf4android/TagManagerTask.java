/*
 * Background task that waits for the ad configuration container and then has the page refresh its
 * ad configuration. If AdConfigManager is already loaded, onPreExecute cancels the task; otherwise
 * it registers this task as the ready callback. doInBackground then waits on this object's monitor
 * until onResult notifies or retryDelayMillis elapses. Both the cancelled and finished paths end
 * in page.updateAdConfigManager() on the UI thread.
 */
package com.torletro.huf4android;

import android.os.AsyncTask;
import android.util.Log;

import com.torletro.ads.AdConfigManager;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class TagManagerTask extends AsyncTask implements ResultCallback {
    final MainPage page;
    
    private TagManagerTask(MainPage page) {
        this.page = page;
    }

    /**
     * The byte argument is ignored; it only provides a non-private constructor.
     */
    TagManagerTask(MainPage page, byte unused) {
        this(page);
    }
    
    @Override
	protected final Object doInBackground(Object[] params) {
		return waitForTagManager();
	}

	@Override
	protected final void onCancelled() {
	    Log.d(MainPage.TAG, "onCancelled. TagManager is already initialized");
	    page.updateAdConfigManager();
	}

	@Override
	protected final void onPostExecute(Object result) {
	    Log.d(MainPage.TAG, "Done. TagManager initialized.");
	    page.updateAdConfigManager();
    }

    @Override
    public final void onResult(Result result) {
        // notify() must hold this object's monitor, the same lock the waiting thread uses.
        synchronized (this) {
            notify();
            Log.d(MainPage.TAG, "TagManager result callback!");
        }
    }

    @Override
    protected final void onPreExecute() {
        if (AdConfigManager.isLoaded()) {
            cancel(true);
            Log.d(MainPage.TAG, "Done. TagManager is already initialized.");
        } else {
            AdConfigManager.whenContainerReady(this);
        }
    }
    
    private Void waitForTagManager() {
        synchronized(this) {
            // A retryDelayMillis of 0 makes wait() block with no timeout.
            if (!AdConfigManager.isLoaded()) {
                try {
                    Log.d(MainPage.TAG, "Wait TagManager result callback");
                    // Blocks until onResult notifies or the timeout elapses.
                    wait(page.retryDelayMillis);
                } catch (InterruptedException e) {}
            }
            return null;
        }
    }
}
