package com.torletro.media.video;

import android.graphics.Rect;

import java.util.Set;

/**
 *  Source of {@link VideoOverlay}s, read by time or by frame.
 */
interface VideoOverlaySource {
    /**
     * UNSPECIFIED marks a source that can serve any position mode.
     */
    enum Option {
        BY_TIME,
        BY_FRAME,
        UNSPECIFIED
    }

    public String getLanguage();

    public String getContentType();

    /**
     * @return the reading options this source supports
     */
    public Set getCapabilities();

    /**
     * @param previous the overlay returned by the previous call, which may be reused
     */
    public VideoOverlay getOverlayAt(long position, VideoOverlaySource.Option readBy, VideoOverlay previous);

    /** Make this {@link VideoOverlaySource} unusable */
    public void release();

    /**
     * A {@link VideoOverlaySource} that is notified of changes of the drawing
     * bounds and of the {@link VideoOverlayStyle}.
     */
    interface WithCallbacks extends VideoOverlaySource {
        /**
         * Called with the padded drawing bounds, and only when they are non-empty.
         */
        public void onSizeChanged(Rect bounds);
        public void onStyleChanged(VideoOverlayStyle style);
    }
}
