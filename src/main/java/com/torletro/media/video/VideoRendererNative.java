package com.torletro.media.video;

/**
 * The renderer for decoders that draw onto the view's surface themselves: each frame is released
 * to the decoder with rendering on.
 */
final class VideoRendererNative extends VideoRenderer.Base {
    private static final VideoRendererNative INSTANCE = new VideoRendererNative();

    private VideoRendererNative() {
    }

    static VideoRendererNative getInstance() {
        return INSTANCE;
    }

    @Override
    public void render(BufferHolder bufferHolder) {
        // Rendering on shows the frame on the surface and gives the buffer back in a single call.
        bufferHolder.release(true);
    }
}
