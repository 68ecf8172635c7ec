package com.torletro.media.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A {@link android.opengl.GLSurfaceView} that forwards rendering to a
 * {@link VideoGLSurfaceView.Renderer} and tells it, on the GL thread, when its
 * EGL surface is about to go away.
 */
public final class VideoGLSurfaceView extends GLSurfaceView
        implements android.opengl.GLSurfaceView.Renderer
{
    /**
     * A {@link GLSurfaceView.Renderer} that is also notified before its surface is destroyed.
     */
    public interface Renderer extends GLSurfaceView.Renderer {
        /**
         * onSurfaceBeingDestroyed should clean up GLES related resources that are likely to be considered invalid by
         * the system.
         * <p/>
         * This method is always called in the GLES thread.
         */
        void onSurfaceBeingDestroyed();
    }

    private final Runnable mNotifyRunnable;
    Renderer mRenderer;
    private boolean mEGLHasSurface;

    /*****
     * Constructors.
     ****/ //region

    /**
     * Standard GLSurfaceView constructor from code (ie without the layout inflation).
     */
    public VideoGLSurfaceView(Context ctx) {
        super(ctx);
        mNotifyRunnable = new RendererNotifier(VideoGLSurfaceView.this);
    }

    /**
     * Standard GLSurfaceView constructor from the layout inflation.
     */
    public VideoGLSurfaceView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mNotifyRunnable = new RendererNotifier(VideoGLSurfaceView.this);
    }

    //endregion

    /*****
     * Public methods.
     ****/ //region

    /**
     * Sets the renderer associated with this view.
     * Renderers of type {@link VideoGLSurfaceView.Renderer} are driven through this view and get
     * notified before the surface is destroyed. Others are treated like with a plain
     * {@link android.opengl.GLSurfaceView GLSurfaceView}.
     */
    @Override
    public final void setRenderer(GLSurfaceView.Renderer renderer) {
        if (renderer instanceof Renderer) {
            mRenderer = (Renderer)renderer;
            // This view registers itself as the GL renderer so it can track surface state and
            // forward calls to mRenderer.
            super.setRenderer(this);
        } else {
            // Cleared so the forwarding callbacks and the destroy notification do nothing for a
            // plain renderer.
            mRenderer = null;
            super.setRenderer(renderer);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Notifies before the superclass tears down the surface, so the renderer's cleanup is
        // queued while its GL resources still exist.
        notifySurfaceBeingDestroyed();
        super.surfaceDestroyed(holder);
    }

    @Override
    public final void onPause() {
        // Pausing also loses the EGL surface, so the renderer gets the same cleanup as on
        // destruction.
        notifySurfaceBeingDestroyed();
        super.onPause();
    }

    //endregion

    /*****
     * Renderer override.
     ****/ //region

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (this) {
            // Set under the same lock that notifySurfaceBeingDestroyed() reads, since that method
            // runs on the UI thread and this one on the GL thread.
            mEGLHasSurface = true;
        }
        if (mRenderer != null) {
            mRenderer.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mRenderer != null)
            mRenderer.onSurfaceChanged(gl, width, height);
    }

    /* Render GLES! */
    @Override
    public final void onDrawFrame(GL10 gl) {
        if (mRenderer != null)
            mRenderer.onDrawFrame(gl);
    }

    //endregion

    /*****
     * Private methods.
     ****/ //region

    /*
     * Queues the renderer notification onto the GLES thread.
     * It is called from onPause and surfaceDestroyed.
     * Note the locking that disables multiple calls when we're already in 'not ready' mode.
     */
    private void notifySurfaceBeingDestroyed() {
        synchronized(this) {
            // Already notified since the last onSurfaceCreated, so a pause followed by
            // surfaceDestroyed sends only one notification.
            if (!mEGLHasSurface) {
                return;
            }
            mEGLHasSurface = false;
        }

        Renderer renderer = mRenderer;
        if (renderer != null) {
            // Queued rather than called directly so that onSurfaceBeingDestroyed runs on the GLES
            // thread.
            queueEvent(mNotifyRunnable);
        }
    }

    //endregion
}
