/*
 * Runnable base with an atomic cancel flag that other threads set and the running task polls.
 */
package com.torletro.spark.browse2;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancelableTask implements Runnable {
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    public void cancel() {
        cancelled.set(true);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Clears the flag so the same task object can run again after a cancel.
     */
    public void reset() {
        cancelled.set(false);
    }
}
