package com.torletro.media;

/**
 * Steps run in order: video first, then audio.
 */
enum SeekProgress {
    /**
     * The seek has not been performed yet.
     */
    INITIAL,
    /**
     * The video stream has been seeked.
     */
    VIDEO_FRAME_SEEKED,
    /**
     * The audio stream has been seeked.
     */
    AUDIO_FRAME_SEEKED
}
