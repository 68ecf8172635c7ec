/*
 * Runnable, run on the GL thread, that tells the view's current renderer its surface is going
 * away.
 */
package com.torletro.media.video;

class RendererNotifier implements Runnable {
    public RendererNotifier(VideoGLSurfaceView surfaceView_) {
        surfaceView = surfaceView_;
    }

    @Override
    public void run() {
        VideoGLSurfaceView.Renderer renderer = surfaceView.mRenderer;
        if (renderer != null) {
            renderer.onSurfaceBeingDestroyed();
        }
    }

    final VideoGLSurfaceView surfaceView;
}
