package com.torletro.media;

/**
 * An object for video seek and audio seek synchronization.
 */
class SeekCommand {
    /**
     * The requested time stays fixed; once video lands, the seeked video time takes precedence for
     * the audio seek.
     */
    private long mTargetTimeUs = -1;
    private long mSeekedVideoTimeUs = -1;
    /**
     * Read and written by both the audio and video threads, hence synchronized.
     */
    private SeekProgress mProgress = SeekProgress.INITIAL;
    private final SeekType mType;
    
    public SeekCommand(long targetTimeUs, SeekType type) {
        mTargetTimeUs = targetTimeUs;
        mType = type;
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
        return mSeekedVideoTimeUs >= 0 ? mSeekedVideoTimeUs : mTargetTimeUs;
    }

    synchronized long getSeekedVideoTimeUs() {
        return mSeekedVideoTimeUs;
    }
    
    synchronized void setSeekedVideoTimeUs(long timeUs) {
        mSeekedVideoTimeUs = timeUs;
    }
}
