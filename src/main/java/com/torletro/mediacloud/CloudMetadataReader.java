/*
 * Turns the cloud manager's callback-based download of a path's metadata into a blocking call. The
 * caller's thread object serves as the monitor. The callback stores either the item or the error,
 * releases the manager, clears a pending flag and notifies. The caller waits until that flag is
 * cleared, then returns the item or throws the error.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.util.Log;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.MediaItem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CloudMetadataReader
{
    private static final String TAG = CloudMetadataReader.class.getSimpleName();

    /**
     * Gets media metadata, blocking until the request completes.
     */
    public static MediaItem getMetadata(Context context, String path) throws CloudException, InterruptedException
    {
        return getMetadataRefresh(context, path, false);
    }

    public static MediaItem getMetadataRefresh(Context context, String path, boolean forceRefresh) throws CloudException, InterruptedException
    {
        final Thread mThread = Thread.currentThread();
        // Set to true before the request, so a callback that finishes before the caller reaches
        // wait is not missed: the loop sees false and never waits.
        final AtomicBoolean pending = new AtomicBoolean(true);
        final AtomicReference metadataResult = new AtomicReference();
        final AtomicReference errorResult = new AtomicReference();

        final CloudManager manager = CloudManager.acquire(context);
        try
        {
            manager.downloadFile(path, forceRefresh, new ResultCallback2()
            {
                @Override
                public void onResult(Object obj)
                {
                    MediaItem item = (MediaItem) obj;
                    metadataResult.set(item);
                    finish();
                }

                @Override
                public void onError(Object obj)
                {
                    CloudException ex = (CloudException) obj;
                    errorResult.set(ex);
                    finish();
                }

                private void finish()
                {
                    // The manager acquired above is released here, in whichever callback runs.
                    manager.release();

                    synchronized (mThread)
                    {
                        pending.set(false);
                        mThread.notify();
                    }
                }
            });

            // Wait until one of the callbacks has reported back.
            synchronized (mThread)
            {
                // The loop checks the flag again, so a spurious wakeup or any other notify on this
                // thread object leads back to waiting.
                while (pending.get())
                {
                    mThread.wait();
                }
            }

            MediaItem md = (MediaItem) metadataResult.get();
            if (null == md)
            {
                CloudException ex = (CloudException) errorResult.get();
                if (null != ex)
                {
                    throw ex;
                }

                // Neither an item nor an error was set, so null is returned.
                Log.d(TAG, "getMetadata but nothing returned. It should not go here!");
            }
            return md;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getMetadata failed: " + ex.getMessage());
            // The exception is logged and rethrown unchanged.
            throw ex;
        }
    }
}
