package com.torletro.media.utility;

/**
 * Counts rendered frames for the debug frame rate log of the named component.
 */
public final class FrameCounter {
    private final String mTag;

    /**
     * The tag is kept as given and names the component in the log.
     */
    public FrameCounter(String tag) {
        mTag = tag;
    }
}
