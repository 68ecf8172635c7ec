package com.torletro.media.extra;

import android.graphics.Bitmap;

/**
 * What an engine offers beyond the MediaPlayer calls. Rates are in thousandths of normal speed
 * (1000 is normal).
 */
public interface AdvancedPlayer {
    /**
     * Seeks to the nearest sync frame, which is quicker than an exact seek.
     */
    void fastSeekTo(int msec);

    /**
     * For example, 500 plays at half speed and 2000 at double speed.
     */
    void setPlaybackRate(int rate);

    /**
     * In the same thousandths as setPlaybackRate.
     */
    int getPlaybackRate();

    /**
     * The lowest and highest rate that can be set.
     */
    int[] getRateChangeCapability();

    void forwardStep();

    void backwardStep();

    /**
     * The frame on screen now, or null when it cannot be read back.
     */
    Bitmap captureFrame();
}
