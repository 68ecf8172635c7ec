package com.torletro.media;

/**
 * A playback clock in microseconds that video frames are timed against.
 */
interface TimeSource {
    long getCurrentPosition();

    /**
     * Sets the clock so that it reads timeUs now.
     */
    void seekTo(long timeUs);
}
