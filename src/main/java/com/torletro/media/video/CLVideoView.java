package com.torletro.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.torletro.media.InternalCLVideoView;

/**
 * The view that shows video: a surface the player's decoder draws onto, sized to the video's
 * aspect ratio, with a {@link VideoOverlayView} for subtitles on top.
 */
public class CLVideoView extends FrameLayout {

    /**
     * How frames reach the screen. The GL modes are meant for a GL renderer; in this view every
     * decoder draws straight onto the surface.
     */
    public enum RenderMode {
        NATIVE(false),
        GLES20(true),
        EGL_IMAGE_EXTERNAL(true);

        private final boolean mUsingGL;

        RenderMode(boolean usingGL) {
            mUsingGL = usingGL;
        }

        public boolean isUsingGL() {
            return mUsingGL;
        }
    }

    /**
     * Display aspect ratio that fills the view and crops what does not fit.
     */
    static final double ASPECT_RATIO_CROP_TO_FILL = -2.0;

    private SurfaceView mSurfaceView;
    private VideoOverlayView mOverlayView;
    /**
     * Volatile, so a read from another thread sees the last surface callback.
     */
    private volatile boolean mSurfaceCreated;
    private RenderMode mRenderMode = RenderMode.NATIVE;
    private int mVideoWidth;
    private int mVideoHeight;
    private double mDisplayAspectRatio;
    private boolean mOverlayStretched = true;

    public CLVideoView(Context context) {
        super(context);
        init(context);
    }

    public CLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceCreated = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceCreated = false;
            }
        });
        // The surface is added first, so the overlay added after it draws on top.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mOverlayView = new VideoOverlayView(context);
        addView(mOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public VideoOverlayView getOverlayView() {
        return mOverlayView;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }

    public void setRenderMode(RenderMode mode) {
        // Only stored; getVideoRenderer does not look at it.
        mRenderMode = mode;
    }

    /**
     * The renderer that puts decoded frames on this view.
     */
    VideoRenderer getVideoRenderer() {
        // Always the shared native renderer, whatever the render mode.
        return VideoRendererNative.getInstance();
    }

    /**
     * The calls the players make on the view.
     */
    public InternalCLVideoView asInternals() {
        // A new wrapper on each call; it reads the view's state at the time of each call.
        return new InternalCLVideoView() {
            @Override
            public boolean isSurfaceCreated() {
                return mSurfaceCreated;
            }

            @Override
            public SurfaceHolder getSurfaceHolder() {
                return CLVideoView.this.getSurfaceHolder();
            }

            @Override
            public void setRenderMode(RenderMode renderMode) {
                CLVideoView.this.setRenderMode(renderMode);
            }
        };
    }

    /**
     * The surface is kept by the window while the activity is paused; nothing to do here.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // A new video size changes the surface box, so layout runs again.
        requestLayout();
    }

    /**
     * 0 shows the video at its own aspect ratio, a positive value at that ratio (width / height),
     * {@link #ASPECT_RATIO_CROP_TO_FILL} fills the view and crops.
     */
    public void setDisplayAspectRatio(double ratio) {
        mDisplayAspectRatio = ratio;
        requestLayout();
    }

    public double getDisplatAspectRatio() {
        return mDisplayAspectRatio;
    }

    /**
     * True lets subtitles use the whole view, false only the area the video covers.
     */
    public void setOverlayStretched(boolean stretched) {
        mOverlayStretched = stretched;
        requestLayout();
    }

    public void setOverlayStyle(VideoOverlayStyle style) {
        mOverlayView.setOverlayStyle(style);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        int videoW = width;
        int videoH = height;
        // A positive display ratio wins. Otherwise (0 or crop) the video's own size gives the
        // ratio, and with neither known it is 0 and the surface fills the view.
        final double ratio = mDisplayAspectRatio > 0 ? mDisplayAspectRatio
                : (mVideoWidth > 0 && mVideoHeight > 0 ? (double) mVideoWidth / mVideoHeight : 0);
        // An empty view is left alone, which also keeps height out of the division.
        if (ratio > 0 && width > 0 && height > 0) {
            final boolean wider = ratio > (double) width / height;
            // Fitting keeps the whole picture; cropping fills the view along the other side.
            if (wider != (mDisplayAspectRatio == ASPECT_RATIO_CROP_TO_FILL)) {
                videoH = (int) Math.round(width / ratio);
            } else {
                videoW = (int) Math.round(height * ratio);
            }
        }
        // Centres the surface. When cropping, the offsets go negative: a 1000x500 view with 16:9
        // video gets height round(1000 / 1.778) = 563 and top (500 - 563) / 2 = -31.
        final int l = (width - videoW) / 2;
        final int t = (height - videoH) / 2;
        place(mSurfaceView, l, t, videoW, videoH);
        if (mOverlayStretched) {
            place(mOverlayView, 0, 0, width, height);
        } else {
            // Keeps the overlay inside the view even when a cropped surface spills past it.
            place(mOverlayView, Math.max(l, 0), Math.max(t, 0), Math.min(videoW, width), Math.min(videoH, height));
        }
    }

    private static void place(View child, int left, int top, int width, int height) {
        // Measures exactly to the box first, so the child's measured size matches the bounds it is
        // laid out in.
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        child.layout(left, top, left + width, top + height);
    }
}
