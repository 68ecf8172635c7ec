package com.torletro.media.utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Builds a view of part of a buffer without copying it: from the source's position, size bytes
 * long. The source's own position and limit are not changed.
 */
public final class BufferBuilder {
    private final ByteBuffer mSource;
    private int mSize = -1;

    public BufferBuilder(ByteBuffer source) {
        mSource = source;
    }

    public BufferBuilder size(int size) {
        mSize = size;
        return this;
    }

    public ByteBuffer build() {
        final ByteBuffer view = mSource.duplicate();
        // The default of -1 keeps the source's limit, so the view runs to the end of the remaining
        // bytes. A size beyond the remaining bytes makes limit() throw.
        if (mSize >= 0) {
            ((Buffer) view).limit(view.position() + mSize);
        }
        // slice() makes the source's position index 0 while sharing its content. For example,
        // position 10 with size 4 views bytes 10 to 13.
        return view.slice();
    }
}
