package com.torletro.media;

import android.media.MediaCodecInfo;
import android.view.Surface;

/**
 * The MediaCodec calls added in API level 18.
 */
interface CLMediaCodec$MediaCodecAPI_18 {
    /**
     * Called after configure and before start on an encoder, as MediaCodec requires.
     */
    Surface createInputSurface();

    void signalEndOfInputStream();

    MediaCodecInfo getCodecInfo();

    String getName();
}
