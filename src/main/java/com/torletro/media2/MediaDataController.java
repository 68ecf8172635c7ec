/*
 * Serves media items by absolute index from batches fetched from a MediaListProvider, and posts
 * content-change notices to a listener on the main thread. The cache holds one batch;
 * tempLastIndex is the absolute index of its first item and lastIndex the index just past it. A
 * new batch is fetched by counting calls, not by looking at the requested index, so callers must
 * read each batch in order.
 */
package com.torletro.media2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public final class MediaDataController {
    private ArrayList cache = new ArrayList();
    private MediaListProvider provider;
    private int reloadedSize;
    private int lastIndex;
    private int tempLastIndex;
    private int loadedSize;
    private Handler handler = new Handler(Looper.getMainLooper());

    int totalMediaSize;
    ContentChangeListener listener;

    public final synchronized void setTotalMediaSize(int totalSize) {
        Log.i("CLMediaDataController", "setTotalMediaSize " + totalSize);
        this.totalMediaSize = totalSize;
        notifyContentDirty(); // Give a new total media size
    }

    public final synchronized void clearAll() {
        Log.i("CLMediaDataController", "clearAll");
        loadedSize = 0;
        reloadedSize = 0;
        tempLastIndex = 0;
        lastIndex = 0;
        totalMediaSize = 0;
        cache.clear();
    }

    /**
     * Posting to the main looper runs the listener on the main thread whatever thread calls this;
     * the listener is read when the runnable runs, so clearing it first drops the notice.
     */
    private synchronized void notifyContentDirty() {
        Log.w("CLMediaDataController", "contentDirty");
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onContentChanged();
                }
            }
        });
    }

    public final synchronized MediaItem getMediaSync(int index) {
        MediaItem media = null;
        // Trace: after clearAll the first call drops reloadedSize to -1 and fetches, say, 20
        // items, so the cache covers indices 0 to 19 and reloadedSize is 20; the 20th call after
        // that reaches 0 and fetches indices 20 to 39.
        reloadedSize--;
        if (reloadedSize <= 0) {
            Log.i("CLMediaDataController", "getMediaSync index:" + index + " mReloadedSize:" + reloadedSize + " mLastIndex:" + lastIndex);
            cache.clear();

            ArrayList list = provider.getMediaList();
            // A null or empty batch returns null with the cache empty and reloadedSize at or below
            // 0, so the next call fetches again.
            if (list == null || list.size() <= 0) {
                return null;
            } else {
                cache.addAll(list);
                reloadedSize = cache.size();

                tempLastIndex = lastIndex;
                lastIndex += reloadedSize;
                loadedSize += reloadedSize;

                Log.i("CLMediaDataController", "getMediaSync onGetDataPreLoad mReloadedSize:" + reloadedSize + " mLoadedSize:" + loadedSize + " mLastIndex:" + lastIndex + " mTempLastIndex:" + tempLastIndex);
            }
        }

        int iIndex = index - tempLastIndex;
        // Indices outside the cached batch return null; a hit returns a new MediaItem from the
        // copy constructor, which stores index in its width field.
        if (iIndex < cache.size() && iIndex >= 0) {
            MediaItem item = (MediaItem) cache.get(iIndex);
            if (item != null)
                media = new MediaItem(item, index);
        }

        return media;
    }
}
