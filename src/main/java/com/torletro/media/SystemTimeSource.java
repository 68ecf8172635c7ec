package com.torletro.media;

import com.torletro.media.utility.CLUtility;

/**
 * A clock that runs with the system's monotonic time from the last position it was set to; used
 * when there is no audio to follow.
 */
final class SystemTimeSource implements TimeSource {
    private long mBaseTimeUs;
    /**
     * Until the first seekTo, the clock counts from 0 at construction.
     */
    private long mStartRealUs = CLUtility.monotonicTimeUS();

    @Override
    public synchronized long getCurrentPosition() {
        // For example, seekTo(5000000) followed 2 s later by this call gives 7000000.
        return mBaseTimeUs + (CLUtility.monotonicTimeUS() - mStartRealUs);
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        mBaseTimeUs = timeUs;
        mStartRealUs = CLUtility.monotonicTimeUS();
    }
}
