/*
 * Carries one seek request between the video and audio event threads and records how far each side
 * has got. Mutable fields are read and written under the object's monitor, since both threads
 * share one instance. The first constructor serves MediaSession's progress-based flow; the second
 * stores a requested time and fast-seek flag and fixes the type to VIDEO_AUDIO.
 */
package com.torletro.media;

/**
 * An object for video seek and audio seek synchronization.
 * MediaSession drives it by {@link SeekType} and {@link SeekProgress}; MediaSession2 by the done
 * flags of its audio and video halves.
 */
class SeekCommand {
    private long mTargetTimeUs = -1;
    private long mSeekedVideoTimeUs = -1;
    private SeekProgress mProgress = SeekProgress.INITIAL;
    private final SeekType mType;

    private final long mRequestedTimeUs;
    private long mAdjustedTimeUs = -1;
    private boolean mAudioDone;
    private boolean mVideoDone;
    private final boolean mFastSeek;
    int mSeekWorkaroundAttempts;
    
    public SeekCommand(long targetTimeUs, SeekType type) {
        mTargetTimeUs = targetTimeUs;
        mType = type;
        mRequestedTimeUs = targetTimeUs;
        mFastSeek = false;
    }

    SeekCommand(long seekToUs, boolean fastSeek) {
        mRequestedTimeUs = seekToUs;
        mFastSeek = fastSeek;
        // Video lands first and audio follows it, as with VIDEO_AUDIO.
        mType = SeekType.VIDEO_AUDIO;
    }

    synchronized void setProgress(SeekProgress progress) {
        mProgress = progress;
    }
    
    synchronized SeekProgress getProgress() {
        return mProgress;
    }
    
    SeekType getType() {
        return mType;
    }
    
    synchronized long getTargetTimeUs() {
        // Once video has landed, audio seeks to the frame actually reached: a request for
        // 10,000,000 us whose video lands at 9,760,000 us gives 9,760,000 us to the audio side.
        return mSeekedVideoTimeUs >= 0 ? mSeekedVideoTimeUs : mTargetTimeUs;
    }

    synchronized long getSeekedVideoTimeUs() {
        return mSeekedVideoTimeUs;
    }
    
    synchronized void setSeekedVideoTimeUs(long timeUs) {
        mSeekedVideoTimeUs = timeUs;
    }

    long getRequestedTimeUs() {
        return mRequestedTimeUs;
    }

    synchronized long getTimeUs() {
        // An adjusted time of zero or more overrides the requested one; the initial -1 means no
        // adjustment.
        return mAdjustedTimeUs >=0 ? mAdjustedTimeUs : getRequestedTimeUs();
    }

    synchronized void setAdjustedTimeUs(long adjustedTimeUs) {
        mAdjustedTimeUs = adjustedTimeUs;
    }

    synchronized boolean markAudioDone() {
        mAudioDone = true;
        // Returns true once both halves are marked, so whichever side finishes last sees true and
        // can complete the seek.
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
