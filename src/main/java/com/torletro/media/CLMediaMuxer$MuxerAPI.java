package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Common subset of MediaMuxer calls implemented both by the framework wrapper and by
 * CLMediaMuxerExtra, so CLMediaMuxer can use either one interchangeably.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
/*package*/ interface CLMediaMuxer$MuxerAPI {
    /** See {@code MediaMuxer.addTrack(MediaFormat)} for description. */
    public int addTrack(final MediaFormat format);

    /** See {@code MediaMuxer.setOrientationHint(int)} for description. */
    public void setOrientationHint(int degrees);

    /** See {@code MediaMuxer.start()} for description. */
    public void start();

    /** See {@code MediaMuxer.stop()} for description. */
    public void stop();

    /** See {@code MediaMuxer.writeSampleData(int, ByteBuffer, BufferInfo)} for description. */
    public void writeSampleData(int trackIndex, ByteBuffer byteBuf,
            MediaCodec.BufferInfo bufferInfo);

    /**
     * Make the underlying object be eligible for garbage collection and
     * all of its resources be reclaimable.
     *
     * @see {@link CLMediaMuxer#release()} for detailed description.
     */
    public void release();
}
