package com.torletro.media;

/**
 * Overlay player contract; start, stop and release manage its lifecycle.
 */
public abstract class InternalVideoOverlayPlayer {
    public abstract void start();
    public abstract void stop();
    public abstract void release();
    /**
     * Gives the renderer used to draw timed text.
     */
    public abstract CLTimedTextRenderer getTimedTextRenderer();
}
