package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A decoder or encoder of the engine. It forwards to a platform {@link MediaCodec} wrapped for the
 * device's API level ({@link CLMediaCodecNative}).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CLMediaCodec {
    private final CLMediaCodec$MediaCodecAPI mImpl;
    private final String mName;
    private int mInputQueueSize;

    private CLMediaCodec(CLMediaCodec$MediaCodecAPI impl, String name) {
        mImpl = impl;
        mName = name;
    }

    static CLMediaCodec createDecoderByType(String mime) {
        return createDecoderByType(mime, false);
    }

    /**
     * Decoders of licensed formats (AC3/EAC3, DTS) are refused with an
     * {@link InsufficientLicenseException} unless {@link Config} allows them. The engine's own
     * software decoders (useExtra) are not part of this build, so the platform decoder is taken
     * either way; a type without a decoder throws IllegalStateException.
     */
    static CLMediaCodec createDecoderByType(String mime, boolean useExtra) {
        // The license check runs before any platform codec is created, so a refused type never
        // allocates one.
        checkLicense(mime);
        final MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException | IllegalArgumentException e) {
            // Both failure kinds of the platform call become one unchecked exception, so callers
            // catch a single type.
            throw new IllegalStateException("No decoder for " + mime, e);
        }
        // getName exists only from API 18 (JELLY_BEAN_MR2); below it the MIME type serves as the
        // name.
        return new CLMediaCodec(CLMediaCodecNative.wrap(codec, false),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? codec.getName() : mime);
    }

    private static void checkLicense(String mime) {
        // The check runs on the canonical type, which is also the type named in the exception.
        final String type = ContentType.getCanonicalType(mime);
        if ((ContentType.MEDIA_MIMETYPE_AUDIO_AC3.equals(type) && !Config.HAVE_AC3)
                || (ContentType.MEDIA_MIMETYPE_AUDIO_EAC3.equals(type) && !Config.HAVE_EAC3)
                || (ContentType.MEDIA_MIMETYPE_AUDIO_DTS.equals(type) && !Config.HAVE_DTS)) {
            throw new InsufficientLicenseException(type);
        }
    }

    /**
     * Copies the four fields through set(), so dst may be an info the caller reuses across
     * dequeues.
     */
    static void copyBufferInfo(MediaCodec.BufferInfo src, MediaCodec.BufferInfo dst) {
        dst.set(src.offset, src.size, src.presentationTimeUs, src.flags);
    }

    /**
     * A separate copy, for keeping an info after the one passed to dequeueOutputBuffer is filled
     * again.
     */
    static MediaCodec.BufferInfo newBufferInfo(MediaCodec.BufferInfo src) {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        copyBufferInfo(src, info);
        return info;
    }

    public String getName() {
        return mName;
    }

    /**
     * Platform decoders draw their output onto the Surface they were configured with.
     */
    public boolean canRenderToInputSurface() {
        return true;
    }

    /**
     * Bounds the input queue of the engine's own decoders; a platform decoder keeps the queue of
     * its codec component, so the value is only recorded.
     */
    public void setInputQueueSize(int size) {
        mInputQueueSize = size;
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mImpl.configure(format, surface, crypto, flags);
    }

    public void start() {
        mImpl.start();
    }

    public void stop() {
        mImpl.stop();
    }

    /**
     * No call may be made on the codec after this.
     */
    public void release() {
        mImpl.release();
    }

    public void flush() {
        mImpl.flush();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return mImpl.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mImpl.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        // info is filled in place; a negative return is a status, such as try again later or
        // output format changed, not an index.
        return mImpl.dequeueOutputBuffer(info, timeoutUs);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        // With render true the buffer goes to the configured Surface; either way the index returns
        // to the codec and its buffer must not be used after.
        mImpl.releaseOutputBuffer(index, render);
    }

    public ByteBuffer[] getInputBuffers() {
        return mImpl.getInputBuffers();
    }

    public ByteBuffer[] getOutputBuffers() {
        return mImpl.getOutputBuffers();
    }

    public MediaFormat getOutputFormat() {
        return mImpl.getOutputFormat();
    }

    public void setVideoScalingMode(int mode) {
        mImpl.setVideoScalingMode(mode);
    }

    @Override
    public String toString() {
        return "CLMediaCodec [" + mName + "]";
    }

    /**
     * The decoders the platform has.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final class NativeCodecs {
        private NativeCodecs() {
        }

        /**
         * The platform decoders for the MIME type, in the platform's order of preference.
         */
        public static List<MediaCodecInfo> decodersOf(String mime) {
            final List<MediaCodecInfo> list = new ArrayList<MediaCodecInfo>();
            // REGULAR_CODECS lists only codecs for normal playback; getCodecInfos needs API 21,
            // hence the class's target.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    // MIME types are case-insensitive, so "video/AVC" matches "video/avc".
                    if (type.equalsIgnoreCase(mime)) {
                        list.add(info);
                        // Stops at the first matching type, so a decoder listing the type under
                        // two spellings is added once.
                        break;
                    }
                }
            }
            return list;
        }

        public static boolean canDecode(String mime) {
            return !decodersOf(mime).isEmpty();
        }
    }
}
