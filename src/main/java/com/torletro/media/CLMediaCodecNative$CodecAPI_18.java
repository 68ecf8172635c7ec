/*
 * Adds the codec calls available from API 18 as direct forwards to the wrapped MediaCodec: input
 * surface creation, end-of-stream signalling, codec info and name. It extends the plain API 16
 * wrapper, so codec-config output buffers come back as they are and are not turned into format
 * changes.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.view.Surface;

@TargetApi(18)
class CLMediaCodecNative$CodecAPI_18 extends CLMediaCodecNative$CodecAPI_16 implements CLMediaCodec$MediaCodecAPI_18 { // Android 4.3
    CLMediaCodecNative$CodecAPI_18(MediaCodec mediaCodec, boolean encoder) {
        super(mediaCodec, encoder);
    }

    public Surface createInputSurface() {
        return mCodec.createInputSurface();
    }

    public void signalEndOfInputStream() {
        mCodec.signalEndOfInputStream();
    }

    public MediaCodecInfo getCodecInfo() {
        return mCodec.getCodecInfo();
    }

    public String getName() {
        return mCodec.getName();
    }
}
