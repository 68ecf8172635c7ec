/*
 * Lists the platform MediaCodec calls that CLMediaCodec forwards one to one; CLMediaCodec holds
 * one implementation from CLMediaCodecNative.wrap. Callers follow MediaCodec's order: configure,
 * start, then buffer exchange, then stop and release.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The MediaCodec calls of API level 16 that every codec implementation offers.
 */
interface CLMediaCodec$MediaCodecAPI {
    void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);

    int dequeueInputBuffer(long timeoutUs);

    /**
     * Fills info for the returned buffer index; a negative result is a MediaCodec status code, not
     * an index.
     */
    int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    void flush();

    ByteBuffer[] getInputBuffers();

    ByteBuffer[] getOutputBuffers();

    MediaFormat getOutputFormat();

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags);

    void release();

    void releaseOutputBuffer(int index, boolean render);

    void setVideoScalingMode(int mode);

    void start();

    void stop();
}
