package com.torletro.media.video;

import com.torletro.media.CLMediaCodec;

import java.nio.ByteBuffer;

/**
 * An output buffer of a decoder; releasing it returns it to the decoder.
 */
final class CodecBufferHolder implements BufferHolder {
    private final CLMediaCodec mCodec;
    private final ByteBuffer mBuffer;
    private final int mIndex;

    CodecBufferHolder(CLMediaCodec codec, ByteBuffer buffer, int index) {
        mCodec = codec;
        mBuffer = buffer;
        mIndex = index;
    }

    @Override
    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    @Override
    public void release(boolean render) {
        // Returns the index to the decoder, after which the buffer is the decoder's again; call
        // this only once per holder.
        mCodec.releaseOutputBuffer(mIndex, render);
    }
}
