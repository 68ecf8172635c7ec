package com.torletro.media.video;

import java.nio.ByteBuffer;

/**
 * A decoded frame handed to a {@link VideoRenderer}, which must release it exactly once.
 */
interface BufferHolder {
    /**
     * The frame's data; it may be null when the decoder draws onto a surface.
     */
    ByteBuffer getBuffer();

    /**
     * Gives the frame back to its owner, showing it on the output surface when render is true.
     */
    void release(boolean render);
}
