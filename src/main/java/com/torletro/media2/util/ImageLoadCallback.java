package com.torletro.media2.util;

/**
 * Does the work of one image load; the result is null when nothing was loaded.
 */
public interface ImageLoadCallback {
    /**
     * The request lets the work see whether it has been cancelled.
     */
    Object load(LoadRequest request);
}
