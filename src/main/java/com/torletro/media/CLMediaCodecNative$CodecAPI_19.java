/*
 * Adds setParameters on top of the API 18 calls and forwards the Bundle unchanged to the wrapped
 * MediaCodec; wrap picks this class on API 19 and above.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Bundle;

@TargetApi(19)
class CLMediaCodecNative$CodecAPI_19 extends CLMediaCodecNative$CodecAPI_18 implements CLMediaCodec$MediaCodecAPI_19 { // Android 4.4
    CLMediaCodecNative$CodecAPI_19(MediaCodec mediaCodec, boolean encoder) {
        super(mediaCodec, encoder);
    }

    public void setParameters(Bundle params) {
        mCodec.setParameters(params);
    }
}
