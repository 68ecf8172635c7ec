/*
 * Routes decoded video frames from a codec to a renderer chosen by the render mode, and exposes
 * the playback position, the output surface, the timed-text overlay and frame capture.
 * setRenderMode configures the bound view on the main thread, then takes a GL renderer from the
 * view or the native one from VideoRendererNative. After that, render wraps each output buffer and
 * hands it to that renderer, updating the overlay clock first. release undoes the overlay binding
 * and the renderer, and returns the position to Long.MIN_VALUE.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.CLMediaCodec;
import com.torletro.media.CLTimedTextRenderer;
import com.torletro.media.OnFormatChangedListener;
import com.torletro.media.utility.CLUtility;
import com.torletro.media.utility.DeviceInfo;
import com.torletro.media.utility.Unchecked;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class VideoPresenter implements OnFormatChangedListener {

    private static final String TAG = "VideoPresenter";
    private static final boolean DEBUG = false;

    private static final boolean DEBUG_GL_DRAW_OVERLAY = false;


    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;
    private VideoRenderer mVideoRenderer;

    /**
     * Created once per presenter; the same object is bound to the view's overlay and is what
     * getTimedTextRenderer returns.
     */
    private final VideoOverlayRenderer mVideoOverlayRenderer = new VideoOverlayRenderer();

    /**
     * {@code null} indicates that it will not be assigned until the looper is set.
     */
    private Handler mVideoThreadHandler;
    /**
     * Looper of the thread that last called render, compared on every call to spot a change of
     * thread.
     */
    private Looper mLooper;

    private final Handler mMainThreadHandler;
    /**
     * Volatile because render writes it on the decoding thread while getCurrentPosition may read
     * it elsewhere; Long.MIN_VALUE means no frame since construction or release.
     */
    private volatile long mPresentationTimeUs = Long.MIN_VALUE;
    private CLVideoView mVideoView;
    private boolean mDirectRenderOverlays;

    public VideoPresenter() {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public final CLVideoView getVideoView() {
        return mVideoView;
    }

    /**
     * Binding a view drops any surface or holder set directly, since getSurfaceHolder then defers
     * to the view.
     */
    public final void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mSurfaceHolder = null;
        mSurface = null;

        // bind the overlay renderer
        if (mVideoView != null) {
            mVideoView.getOverlayView().setRenderer(mVideoOverlayRenderer);
        }
    }

    /**
     * A holder's surface wins over a directly set surface; with a view bound, the view's holder is
     * used.
     */
    public final Surface getSurface() {
        final SurfaceHolder h = getSurfaceHolder();
        return h != null ? h.getSurface() : mSurface;
    }
    public final SurfaceHolder getSurfaceHolder() {
        return mVideoView != null ? mVideoView.getSurfaceHolder() : mSurfaceHolder;
    }

    public final long getCurrentPosition() {
        return mPresentationTimeUs;
    }

    @Override
    public final void onFormatChanged(MediaFormat format) {
        // mVideoRenderer is only assigned by setRenderMode, so this must not run before it.
        mVideoRenderer.onFormatChanged(format);
    }

    public final void render(CLMediaCodec codec, ByteBuffer buffer, int bufferIndex, long presentationTimeUs) {
        // Rebind the video thread handler when called from a different looper.
        final Looper currentLooper = Looper.myLooper();
        if (currentLooper != mLooper) {
            setLooper(currentLooper);
        }
        // Position and overlay time are set before the frame is handed over, so overlays match the
        // frame being drawn.
        mPresentationTimeUs = presentationTimeUs;
        mVideoOverlayRenderer.setRenderAtTime(presentationTimeUs);
        final CodecBufferHolder bufferHolder = new CodecBufferHolder(codec, buffer, bufferIndex);
        mVideoRenderer.render(bufferHolder);
    }


    private static boolean isGLBroken() {
        // Constant first, so a null SOC family gives false.
        return "omap".equals(DeviceInfo.SOC_FAMILY);
    }

    public final void setRenderMode(CLVideoView.RenderMode mode) {
        Log.v(TAG, "setRenderMode " + mode);

        mDirectRenderOverlays = false;

        // The GL branch below takes its renderer from the view, so without a view only NATIVE is
        // possible.
        if (mVideoView == null) {
            Log.v(TAG, "CLVideoView is not avaliable, forcing NATIVE rendering mode.");
            mode = CLVideoView.RenderMode.NATIVE;
        }

        if (mode.isUsingGL() && isGLBroken()) {
            Log.w(TAG, "This device does not work well with OpenGL rendering, forcing NATIVE rendering mode");
            mode = CLVideoView.RenderMode.NATIVE;
        }

        if (!mode.isUsingGL()) {
            mDirectRenderOverlays = false;
        }
        setupVideoView(mode);

        // The previous renderer is reset before its reference is replaced by the new mode's
        // renderer.
        if (mVideoRenderer != null) {
            mVideoRenderer.reset();
        }

        if (mode.isUsingGL()) {
            mVideoRenderer = mVideoView.getVideoRenderer();

            if (mDirectRenderOverlays) {
                mVideoOverlayRenderer.addOnUpdatedListener((VideoOverlayRenderer.OnUpdatedListener) mVideoRenderer);
            }
        } else {
            mVideoRenderer = VideoRendererNative.getInstance();
        }
    }

    /*package*/ final void setupVideoView(final CLVideoView.RenderMode mode) {
        if (mVideoView != null) {
            // View calls must run on the main thread; elsewhere the method reposts itself there
            // and waits, and the nested call takes the else branch.
            if (!CLUtility.isMainThread()) {
                // Run the setup on the main thread and wait for it to finish.
                final FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
                    @Override
                    public void run() {
                        setupVideoView(mode);
                    }
                }, null);
                // Handler.post returns false when the main looper is quitting.
                if (!mMainThreadHandler.post(task)) {
                    throw new IllegalThreadStateException("Cannot post task to main thread.");
                }

                try {
                    // After 5 seconds this throws TimeoutException without cancelling the posted
                    // task; that and any ExecutionException go to Unchecked.rethrow.
                    task.get(5, TimeUnit.SECONDS);
                } catch (Throwable err) {
                    Unchecked.rethrow(err);
                }
            } else {
                mVideoView.setRenderMode(mode);
                // The overlay view skips its own drawing only when overlays are drawn directly by
                // a GL renderer.
                mVideoView.getOverlayView().setWillNotDraw(mDirectRenderOverlays && mode.isUsingGL());
            }
        }
    }

    public final void clear() {
        if (mVideoRenderer != null) {
            mVideoRenderer.clear(Color.BLACK);
        }
    }

    public final void release() {
        Log.v(TAG, "release");

        // Clearing comes first so the last frame is blanked while the renderer is still set.
        clear();

        if (mVideoRenderer != null) {
            // Mirrors the listener added in setRenderMode under the same flag.
            if (mDirectRenderOverlays) {
                mVideoOverlayRenderer.removeOnUpdatedListener((VideoOverlayRenderer.OnUpdatedListener) mVideoRenderer);
            }
            mVideoRenderer.reset();
            mVideoRenderer = null;
        }

        if (mVideoView != null) {
            mVideoView.getOverlayView().setRenderer(null);
        }
        mVideoOverlayRenderer.release();

        // Also drops any view setup task still waiting on the main thread.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        releaseVideoThreadHandler();
        mPresentationTimeUs = Long.MIN_VALUE;
    }

    private void setLooper(Looper looper) {
        releaseVideoThreadHandler();
        mLooper = looper;
        if (mLooper != null) {
            // The callback returns false, so messages fall through to Handler's default
            // handleMessage.
            mVideoThreadHandler = new Handler(mLooper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return false;
                }
            });
        }
    }

    private void releaseVideoThreadHandler() {
        if (mVideoThreadHandler != null) {
            mVideoThreadHandler.removeCallbacksAndMessages(null);
            mVideoThreadHandler = null;
        }
    }

    @Deprecated
    public final void setSurface(Surface surface) {
        // Ignored while a view is bound; setting one source clears the other, so getSurface sees
        // only one.
        if (mVideoView == null) {
            mSurface = surface;
            mSurfaceHolder = null;
        }
    }

    public final void setSurfaceHolder(SurfaceHolder holder) {
        if (mVideoView == null) {
            mSurfaceHolder = holder;
            mSurface = null;
        }
    }

    public final CLTimedTextRenderer getTimedTextRenderer() {
        return mVideoOverlayRenderer;
    }

    public final Bitmap captureFrame() {
        // Null when the renderer cannot capture, including when no renderer is set, since
        // instanceof is false for null.
        return !(mVideoRenderer instanceof FrameCatcher) ? null
                : ((FrameCatcher) mVideoRenderer).captureFrame(Bitmap.Config.ARGB_8888);
    }
}
