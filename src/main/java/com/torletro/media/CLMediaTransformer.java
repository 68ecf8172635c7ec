package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A processing step applied to decoded media, such as the audio equalizer, chosen by module.
 */
public final class CLMediaTransformer {
    public enum TransformerModule {
        CL_AUDIO_EQUALIZER
    }

    public enum Status {
        PROCESS_OK,
        ERROR_UNKOWN
    }

    /**
     * What each module implements.
     */
    public interface MediaTransformerAPI {
        void release();

        /**
         * Processes one buffer; a null output means in place.
         */
        Status process(MediaCodec.BufferInfo inInfo, ByteBuffer inBuffer, MediaCodec.BufferInfo outInfo, ByteBuffer outBuffer);

        /**
         * Settings travel as string pairs; which keys count is up to each module.
         */
        void configure(String key, String value);

        MediaFormat getOutputFormat();

        Object getExtraInterface(Class targetClass);
    }

    private final MediaTransformerAPI mImpl;

    private CLMediaTransformer(MediaTransformerAPI impl) {
        mImpl = impl;
    }

    /**
     * The equalizer exists only when {@link Config#HAVE_EQUALIZER} is set; otherwise this throws.
     */
    public static CLMediaTransformer create(TransformerModule module, MediaFormat format) {
        // The format is given only at creation, so a new track format needs a new transformer.
        switch (module) {
            case CL_AUDIO_EQUALIZER:
                // Checked at creation, so a build without the equalizer fails here rather than on
                // the first process call.
                if (!Config.HAVE_EQUALIZER) {
                    throw new UnsupportedOperationException("The equalizer is disabled.");
                }
                return new CLMediaTransformer(new CLAudioEqualizerImpl(format));
            default:
                // Reached only by a constant added to the enum without a case here.
                throw new IllegalArgumentException("Unknown module " + module);
        }
    }

    public void release() {
        mImpl.release();
    }

    public Status process(MediaCodec.BufferInfo inInfo, ByteBuffer inBuffer, MediaCodec.BufferInfo outInfo, ByteBuffer outBuffer) {
        // The module's status is passed through unchanged; a null outBuffer asks for in-place
        // processing.
        return mImpl.process(inInfo, inBuffer, outInfo, outBuffer);
    }

    public Object getExtraInterface(Class targetClass) {
        return mImpl.getExtraInterface(targetClass);
    }
}
