/*
 * Turns encoder codec-config output into an output format change. When the encoder emits a buffer
 * flagged BUFFER_FLAG_CODEC_CONFIG, this class builds a MediaFormat from the format given to
 * configure plus that buffer as csd-0. It then releases the buffer and reports
 * INFO_OUTPUT_FORMAT_CHANGED, and getOutputFormat serves the stored format. configure must run
 * first so the desired format is recorded. For decoders every call passes straight through.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.torletro.media.utility.BufferBuilder;

import java.nio.ByteBuffer;

final class CLMediaCodecNative$CodecAPI_16_CodecConfigToOutputFormat extends CLMediaCodecNative$CodecAPI_16 {
    /**
     * This copy is made in configure, and createOutputFormat starts from it, so configure must
     * come before the first codec-config buffer.
     */
    private MediaFormat mDesiredFormat; // for encoder only
    private MediaFormat mOutputFormat; // for encoder only

    CLMediaCodecNative$CodecAPI_16_CodecConfigToOutputFormat(MediaCodec mediaCodec, boolean encoder) {
        super(mediaCodec, encoder);
    }

    @Override
    public final void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto crypto, int flags) {
        super.configure(mediaFormat, surface, crypto, flags);

        // Create MediaFormat from CLMediaCodec.configure()
        if (mIsEncoder)
            mDesiredFormat = CLMediaFormat.copy(mediaFormat);
    }

    @Override // MediaCodec.dequeueOutputBuffer()
    public final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        final int outIndex = super.dequeueOutputBuffer(info, timeoutUs);

        // Create MediaFormat with CODEC_CONFIG_FLAG from MediaCodec.dequeueOutputBuffer()
        if (mIsEncoder) {
            if (outIndex < 0) {
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    try {
                        // Failures are swallowed, which leaves any earlier mOutputFormat in place.
                        mOutputFormat = mCodec.getOutputFormat();
                    } catch (Throwable t) {}
                }
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                try {
                    createOutputFormat(outIndex, info);
                } finally {
                    // The release is in finally, so the index goes back to the codec even if
                    // building the format throws. The caller never sees this index and gets only
                    // the format-changed code.
                    releaseOutputBuffer(outIndex, false);
                }
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
        }

        return outIndex;
    }

    @Override
    public final MediaFormat getOutputFormat() {
        if (mIsEncoder) {
            if (mOutputFormat != null)
                return mOutputFormat;
            // Encoders get no fallback to the codec here: until a format-changed event or a
            // codec-config buffer has set mOutputFormat, the call throws.
            throw new IllegalStateException("getOutputFormat() can only be called after MediaCodec.INFO_OUTPUT_FORMAT_CHANGED returned.");
        }
        return super.getOutputFormat();
    }

    private void createOutputFormat(int index, MediaCodec.BufferInfo info) {
        // Adds the flag and the config bytes to a copy, so mDesiredFormat stays unchanged for any
        // later codec-config buffer.
        mOutputFormat = CLMediaFormat.copy(mDesiredFormat);
        mOutputFormat.setInteger("is-raw-codec-config", 1);

        ByteBuffer slice = new BufferBuilder(getOutputBuffers()[index]).size(info.size).build();
        mOutputFormat.setByteBuffer("csd-0", slice);
    }
}
