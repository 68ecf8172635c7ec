/*
 * Forwards each muxer call to one MediaMuxer, covering both the base calls and setLocation from
 * the API 19 interface. Callers follow MediaMuxer's order: add tracks, start, write samples, stop,
 * release.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@code CLMediaMuxer$MuxerAPI} over the platform {@link MediaMuxer}.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class CLMediaMuxerNative implements CLMediaMuxer$MuxerAPI, CLMediaMuxer$MuxerAPI_19 {
    protected final MediaMuxer mMuxer;

    CLMediaMuxerNative(MediaMuxer muxer) {
        mMuxer = muxer;
    }

    /**
     * Opens the output file at path through MediaMuxer, which throws IOException when it cannot be
     * created.
     */
    static CLMediaMuxerNative wrap(String path, int format) throws IOException {
        return new CLMediaMuxerNative(new MediaMuxer(path, format));
    }

    /**
     * The returned index is the trackIndex later passed to writeSampleData.
     */
    public int addTrack(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    public void setOrientationHint(int degrees) {
        mMuxer.setOrientationHint(degrees);
    }

    public void setLocation(float latitude, float longitude) {
        mMuxer.setLocation(latitude, longitude);
    }

    public void start() {
        mMuxer.start();
    }

    public void stop() {
        mMuxer.stop();
    }

    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    public void release() {
        mMuxer.release();
    }
}
