/*
 * Start, stop and release lifecycle for an overlay player, which also exposes its timed-text
 * renderer.
 */
package com.torletro.media;

public abstract class InternalVideoOverlayPlayer {
    protected abstract void start();
    protected abstract void stop();
    protected abstract void release();
    protected abstract CLTimedTextRenderer getTimedTextRenderer();
}
