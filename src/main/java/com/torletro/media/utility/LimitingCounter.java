package com.torletro.media.utility;

/**
 * A counter that stops at a limit; clear() starts it again from zero.
 */
public final class LimitingCounter {
    private final int mLimit;
    private int mCount;

    /**
     * The limit is stored as given; no range check is made on it.
     */
    public LimitingCounter(int limit) {
        mLimit = limit;
    }

    /**
     * Resets under the instance lock, so it never interleaves with other synchronized calls on
     * this counter.
     */
    public synchronized void clear() {
        mCount = 0;
    }
}
