/*
 * Thin wrapper that forwards each call of the API 16 codec surface unchanged to the wrapped
 * MediaCodec. The only state it adds is mIsEncoder, which the constructor sets and configure can
 * raise; subclasses read it to decide whether to rewrite encoder output. Subclasses call the codec
 * directly through the protected mCodec field.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

class CLMediaCodecNative$CodecAPI_16 extends CLMediaCodecNative {
    protected final MediaCodec mCodec;
    /**
     * Once true it never goes back to false, because configure only ORs more in.
     */
    protected boolean mIsEncoder;

    CLMediaCodecNative$CodecAPI_16(MediaCodec mediaCodec, boolean encoder) {
        mCodec = mediaCodec;
        mIsEncoder = encoder;
    }

    public void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto crypto, int flags) {
        // Example: the wrapper is built with encoder false and then configured with
        // CONFIGURE_FLAG_ENCODE in flags; the test is true, so the wrapper counts as an encoder
        // from here on. The field is updated before the codec call, so it changes even if
        // configure then throws.
        mIsEncoder |= ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0);
        mCodec.configure(mediaFormat, surface, crypto, flags);
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return mCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    public void flush() {
        mCodec.flush();
    }

    public ByteBuffer[] getInputBuffers() {
        return mCodec.getInputBuffers();
    }

    public ByteBuffer[] getOutputBuffers() {
        return mCodec.getOutputBuffers();
    }

    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    public void queueInputBuffer(int index, int offset, int size,
                                 long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info,
                                       long presentationTimeUs, int flags) {
        mCodec.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
    }

    public void release() {
        mCodec.release();
    }

    public void releaseOutputBuffer(int index, boolean render) {
        mCodec.releaseOutputBuffer(index, render);
    }

    public void setVideoScalingMode(int mode) {
        mCodec.setVideoScalingMode(mode);
    }

    public void start() {
        mCodec.start();
    }

    public void stop() {
        mCodec.stop();
    }
}
