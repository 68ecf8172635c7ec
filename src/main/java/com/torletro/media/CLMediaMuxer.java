package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wrapper of {@code MediaMuxer} to expose APIs and extra new methods.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CLMediaMuxer {
    private final static String TAG = "CLMediaMuxer";

    // impl: implementation
    private CLMediaMuxer$MuxerAPI mImpl;

    /**
     * Every public constructor path goes through here, so mImpl is non-null until release().
     */
    private CLMediaMuxer(CLMediaMuxer$MuxerAPI impl) {
        if (impl == null) {
            throw new IllegalStateException("muxer implementation is null.");
        }
        mImpl = impl;
    }

    /**
     * Returns a {@code CLMediaMuxer} instance according to the Android version on the device.
     * 1. 4.3.x and above: {@code MediaMuxer}
     * 2. below 4.3, or if the native muxer can't be created: {@code CLMediaMuxerExtra}.
     *
     * Like {@code MediaMuxer}, {@code setOrientationHint()} must be called before
     * {@code start()}, and {@code start()} must be called successfully before
     * {@code writeSampleData()} is invoked.
     *
     * Normally, an app could have calls like:
     *      CLMediaMuxer muxer = CLMediaMuxer.create(output, MUXER_OUTPUT_MPEG_4);
     *      muxer.setOrientationHint(90);
     *      muxer.start();
     *      muxer.writeSampleData(...);
     *      ......
     *      muxer.stop();
     *      muxer.release();
     *
     * @param path      The path of the output file.
     * @param format    The format of the output file.
     * @return the created muxer.
     * @see CLMediaMuxer$OutputFormat
     */
    public static CLMediaMuxer create(String path, int format) {
        // The framework muxer is used only from JELLY_BEAN_MR2 on; older devices go straight to
        // CLMediaMuxerExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                final CLMediaMuxer$MuxerAPI impl = CLMediaMuxerNative.wrap(path, format);
                return new CLMediaMuxer(impl);
            } catch (Throwable e) {
                Log.e(TAG, "", e);
                // ignore and fall back to a CLMediaMuxerExtra instance
            }
        }
        return createExtras(path, format);
    }

    /**
     * Returns a extra implementation of MediaMuxer.
     *
     * @param path      The path of the output file.
     * @param format    The format of the output file.
     * @return the created muxer.
     */
    public static CLMediaMuxer createExtras(String path, int format) {
        // An IOException from CLMediaMuxerExtra is rethrown unchecked, so create() never declares
        // IOException.
        try {
            final CLMediaMuxer$MuxerAPI impl = new CLMediaMuxerExtra(path, format);
            return new CLMediaMuxer(impl);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** <p>Set and store the geodata (latitude and longitude) in the output file.
     * This method should be called before start(). The geodata is stored in
     * udta box if the output format is MPEG_4, and is ignored for other output
     * formats. The geodata is stored according to ISO-6709 standard.
     *
     * @param latitude Latitude in degrees. Its value must be in the range
     * [-90, 90].
     * @param longitude Longitude in degrees. Its value must be in the range
     * [-180, 180].
     *
     * @throws IllegalArgumentException If the given latitude or
     * longitude is out of range.
     */
    public final void setLocation(float latitude, float longitude) {
        ((CLMediaMuxer$MuxerAPI_19) mImpl).setLocation(latitude, longitude);
    }

    /** See {@code MediaMuxer.setOrientationHint(int)}.
     *
     * @param degrees the angle to be rotated clockwise in degrees.
     * The supported angles are 0, 90, 180, and 270 degrees.
     */
    public final void setOrientationHint(int degrees) {
        // Calling this or any delegating method after release() throws NullPointerException,
        // because mImpl is then null.
        mImpl.setOrientationHint(degrees);
    }

    /** See {@code MediaMuxer.start()}.*/
    public final void start() {
        mImpl.start();
    }

    /** See {@code MediaMuxer.stop()}.*/
    public final void stop() {
        mImpl.stop();
    }

    /** See {@code MediaMuxer.addTrack(MediaFormat format)}.*/
    public final int addTrack(MediaFormat format) {
        return mImpl.addTrack(format);
    }

    /** See {@code MediaMuxer.writeSampleData(int trackIndex, ByteBuffer byteBuf, BufferInfo bufferInfo)}.*/
    public final void writeSampleData(int trackIndex, ByteBuffer byteBuf,
            MediaCodec.BufferInfo bufferInfo) {
        mImpl.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    /**
     * Releases the underlying muxer and drops the reference to it; later calls do nothing.
     *
     * Note: {@code stop()} should be called before calling {@code release()}.
     */
    public final void release() {
        // The null check makes release() idempotent; a second call does nothing.
        if (mImpl != null) {
            mImpl.release();
            mImpl = null;
        }
    }

    @Override
    public final String toString() {
        // Prints "null" inside the brackets after release().
        return TAG + " [" + mImpl + "]";
    }
}
