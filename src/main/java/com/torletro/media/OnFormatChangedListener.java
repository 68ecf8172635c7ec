package com.torletro.media;

import android.media.MediaFormat;

/**
 * Told when a decoder's output format changes.
 */
public interface OnFormatChangedListener {
    /**
     * Receives the format the decoder reports after the change.
     */
    void onFormatChanged(MediaFormat format);
}
