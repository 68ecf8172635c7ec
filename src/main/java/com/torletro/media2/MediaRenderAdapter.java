/*
 * Keeps loaded MediaItems by index and tracks two ranges: the visible window [windowStart,
 * windowEnd) and the reload range [reloadStart, reloadEnd) that reloadTask is asked to fill.
 * setActiveWindow signals the task only when the reload range must change, and putItem stores
 * results and reports those inside the window. Content-change notices from a MediaDataController
 * also signal the task, until terminate detaches it.
 */
package com.torletro.media2;

import android.util.Log;
import android.util.SparseArray;

import com.torletro.media2.util.FileUtils;

public final class MediaRenderAdapter implements ContentChangeListener {
    MediaDataController dataController;
    ReloadTask reloadTask;
    WindowListener listener;
    SparseArray items;
    Object lock;

    private int windowStart;
    int windowEnd;

    public int capacity;
    int reloadStart;
    int reloadEnd;

    boolean terminated;
    boolean cleared;

    /**
     * Afterwards getItem returns null and setActiveWindow does nothing; clearing
     * dataController.listener also silences notices already posted to the main thread, since they
     * read the listener when they run.
     */
    public final void terminate() {
        this.terminated = true;

        if (reloadTask != null) {
            Log.d("CLMediaDataRenderAdapter", "ReloadTask terminate");
            reloadTask.cancel();
            reloadTask = null;
        }
        if (dataController != null)
            dataController.listener = null;
    }

    public final MediaItem getItem(int index) {
        if (terminated) return null;

        if (index < windowStart && index >= windowEnd)
            throw new IllegalArgumentException(
                    String.format("%s not in (%s, %s)", index, windowStart, windowEnd));

        return (MediaItem)items.get(index);
    }

    public final void setActiveWindow(int offset, int end) {
        if (terminated || capacity == 0)
            return;
        if (offset == windowStart && end == windowEnd)
            return;

        Log.d("CLMediaDataRenderAdapter", "setActiveWindow " + offset + " " + end + " " + items.size() + " " + capacity);
        // For example, with capacity 100 the window 30 to 60 is accepted, while 60 to 30 and 90 to
        // 110 are rejected.
        boolean valid = offset <= end && end - offset <= capacity && end <= capacity;
        if (!valid)
            return;

        windowStart = offset;
        windowEnd = end;
        // An empty window is still recorded but triggers no reload.
        if (offset == end)
            return;

        int size = capacity;
        // Because size equals capacity, the clamp bound is always 0; for window 40 to 60 with
        // capacity 100, centeredStart is 0.
        int centeredStart = (offset + end) / 2 - size / 2;
        int contentStart = FileUtils.clamp(centeredStart, Math.max(0, capacity - size));
        int contentEnd = contentStart + size;
        if (contentEnd > capacity)
            contentEnd = capacity;

        // No reload happens while the current range still covers the window and its start would
        // move by 4 or less.
        if (reloadStart <= offset && reloadEnd >= end && Math.abs(contentStart - reloadStart) <= 4)
            return;
        if (terminated)
            return;
        if (contentStart == reloadStart && contentEnd == reloadEnd)
            return;

        reloadStart = contentStart;
        reloadEnd = contentEnd;
        Log.d("CLMediaDataRenderAdapter", "ReloadTask setContentWindow notifyDirty "+reloadStart+" "+ reloadEnd);
        reloadTask.notifyDirty();
    }

    @Override
    public final void onContentChanged() {
        if (reloadTask != null)
            reloadTask.notifyDirty();
    }

    /**
     * Setting capacity to 0 makes setActiveWindow return early until capacity is set again.
     */
    public final void clearAll() {
        synchronized(lock) {
            Log.i("CLMediaDataRenderAdapter", "clearAll");
            for (int i=0;i<items.size();i++) {
                synchronized(lock) {
                    items.put(i, null);
                }
            }
            items.clear();
            cleared = true;
            capacity = 0;
        }
    }

    public final void putItem(int index, MediaItem item) {
        synchronized(lock) {
            // The listener callback runs while lock is held.
            items.put(index, item);
            notifyItemLoaded(index);
        }
    }

    protected final void notifyItemLoaded(int index) {
        // The window is half-open: with window 10 to 20, index 20 is stored but not reported.
        if (listener != null)
            if (index >= windowStart && index < windowEnd)
                listener.onItemLoaded(index);
    }
}
