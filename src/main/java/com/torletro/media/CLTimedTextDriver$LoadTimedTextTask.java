/*
 * Runs the driver's synchronous addTimedTextSource on a background thread, registering itself in
 * the driver's mLoadingTasks before it starts and removing itself afterwards, so the driver can
 * tell when all pending loads are done.
 */
package com.torletro.media;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

class CLTimedTextDriver$LoadTimedTextTask extends AsyncTask<Void,Void,Boolean> {
    final CLTimedTextDriver driver;
    private final File mFile;
    private final Charset mCharset;

    CLTimedTextDriver$LoadTimedTextTask(CLTimedTextDriver driver, File file, Charset charset) {
        this.driver = driver;
        mFile = file;
        mCharset = charset;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            driver.addTimedTextSource(mFile, mCharset);
        } catch (Throwable t) {
            Log.e("CLTimedTextDriver", "addTimedTextSource", t);
            // Failures, including errors, are only logged; a failed load still counts as finished
            // in onPostExecute.
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        driver.mLoadingTasks.add(this);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        driver.mLoadingTasks.remove(this);
        // With three files queued, only the third completion finds the list empty and notifies the
        // listener.
        if (driver.mLoadingTasks.isEmpty()) {
            Log.d("CLTimedTextDriver", "All timed text loaded!");
            if (driver.mOnTimedTextLoadedListener!=null) driver.mOnTimedTextLoadedListener.onTimedTextLoaded();
        }
    }
}
