/*
 * Factory that wraps a MediaCodec in the wrapper class that matches the running API level.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

@TargetApi(16)
abstract class CLMediaCodecNative implements CLMediaCodec$MediaCodecAPI {
    static CLMediaCodecNative wrap(MediaCodec mediaCodec, boolean encoder) {
        // By default, codec-config buffers are turned into output format changes; this only has an
        // effect below API 18.
        return wrap(mediaCodec, encoder, true);
    }

    static CLMediaCodecNative wrap(MediaCodec mediaCodec, boolean encoder, boolean codecConfigToOutputFormat) {
        if (mediaCodec == null)
            throw new IllegalStateException("codec is null.");

        // Levels are checked from newest down. On API 19 and up, codecConfigToOutputFormat is
        // ignored. On API 17, for example, true gives the codec-config variant and false gives the
        // plain API 16 wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return new CLMediaCodecNative$CodecAPI_19(mediaCodec, encoder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return new CLMediaCodecNative$CodecAPI_18(mediaCodec, encoder);
        return codecConfigToOutputFormat ?
            new CLMediaCodecNative$CodecAPI_16_CodecConfigToOutputFormat(mediaCodec, encoder) :
            new CLMediaCodecNative$CodecAPI_16(mediaCodec, encoder);
    }
}
