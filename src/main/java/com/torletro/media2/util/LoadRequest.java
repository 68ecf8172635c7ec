package com.torletro.media2.util;

/**
 * One pending image load; a cancelled request is dropped by the loader between its slow steps.
 */
public class LoadRequest {
    /**
     * Volatile, so a cancel from one thread is seen by the loading thread.
     */
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
