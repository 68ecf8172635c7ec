package com.torletro.media;

/**
 * One seek request, finished when both the audio and video halves are marked done. The flags are
 * synchronized because two threads set them.
 */
class SeekCommand {
    private final long mRequestedTimeUs;
    private long mAdjustedTimeUs = -1;
    private boolean mAudioDone;
    private boolean mVideoDone;
    private final boolean mFastSeek;
    /**
     * Only read and changed on the video thread.
     */
    int mSeekWorkaroundAttempts;

    SeekCommand(long seekToUs, boolean fastSeek) {
        mRequestedTimeUs = seekToUs;
        mFastSeek = fastSeek;
    }

    long getRequestedTimeUs() {
        return mRequestedTimeUs;
    }

    synchronized long getTimeUs() {
        return mAdjustedTimeUs >=0 ? mAdjustedTimeUs : getRequestedTimeUs();
    }

    synchronized void setAdjustedTimeUs(long adjustedTimeUs) {
        mAdjustedTimeUs = adjustedTimeUs;
    }

    /**
     * Returns true when this call leaves both halves done.
     */
    synchronized boolean markAudioDone() {
        mAudioDone = true;
        return isDone();
    }

    synchronized boolean markVideoDone() {
        mVideoDone = true;
        return isDone();
    }

    synchronized boolean isAudioDone() {
        return mAudioDone;
    }

    synchronized boolean isVideoDone() {
        return mVideoDone;
    }

    synchronized boolean isDone() {
        return mAudioDone && mVideoDone;
    }

    synchronized boolean isFastSeek() {
        return mFastSeek;
    }
}
