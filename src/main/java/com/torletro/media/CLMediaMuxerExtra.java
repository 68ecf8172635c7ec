package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The engine's muxer. Its own MP4 writer is not part of this build, so it writes through the
 * platform {@link MediaMuxer}; it stores no location.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class CLMediaMuxerExtra implements CLMediaMuxer$MuxerAPI {
    private final MediaMuxer mMuxer;

    CLMediaMuxerExtra(String path, int format) throws IOException {
        // format is a MediaMuxer.OutputFormat constant; opening the output file can throw
        // IOException.
        mMuxer = new MediaMuxer(path, format);
    }

    public int addTrack(MediaFormat format) {
        // All tracks must be added before start; the returned index is the one writeSampleData
        // takes.
        return mMuxer.addTrack(format);
    }

    public void setOrientationHint(int degrees) {
        // Takes effect only before start; MediaMuxer accepts 0, 90, 180 or 270.
        mMuxer.setOrientationHint(degrees);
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
