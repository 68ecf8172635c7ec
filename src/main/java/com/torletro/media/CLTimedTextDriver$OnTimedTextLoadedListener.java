package com.torletro.media;

/**
 * Called on the looper thread of the last finishing load task.
 */
interface CLTimedTextDriver$OnTimedTextLoadedListener {
    /**
     * Called to indicate all requested timed text are loaded.
     */
    public void onTimedTextLoaded();
}
