package com.torletro.media2;

/**
 * Worker of a MediaRenderAdapter: each time the adapter marks its range dirty, it fetches the
 * items of that range from the data controller and puts them into the adapter.
 */
final class ReloadTask extends Thread {
    private final MediaRenderAdapter adapter;
    private boolean dirty = false;
    private volatile boolean active = true;

    ReloadTask(MediaRenderAdapter adapter) {
        super("MediaReloadTask");
        this.adapter = adapter;
    }

    final synchronized void notifyDirty() {
        dirty = true;
        notifyAll();
    }

    final synchronized void cancel() {
        active = false;
        notifyAll();
    }

    @Override
    public final void run() {
        // active is volatile, so the loop sees a cancel without taking the lock.
        while (active) {
            synchronized (this) {
                while (active && !dirty) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread, just as cancel does.
                        return;
                    }
                }
                // Cleared before loading, so a notifyDirty during the load stops the loop below
                // and runs it again.
                dirty = false;
            }
            // A range marked dirty again while loading restarts the loop with the new range.
            int end = adapter.reloadEnd;
            for (int i = adapter.reloadStart; i < end && active && !dirty; i++) {
                MediaItem item = adapter.dataController.getMediaSync(i);
                // A null result leaves the adapter's slot as it was.
                if (item != null)
                    adapter.putItem(i, item);
            }
        }
    }
}
