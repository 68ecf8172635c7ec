package com.torletro.media.video;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.InternalVideoOverlayPlayer;

/**
 * The layer over the video that draws subtitles and other overlays. It is a TextView so that its
 * text attributes (size, color, shadow, padding, gravity) can serve as the overlay style
 * ({@link VideoOverlayStyle.Builder#inheritViewStyles}).
 */
public class VideoOverlayView extends TextView implements VideoOverlayRenderer.OnUpdatedListener {

    /**
     * Told after the overlays have been drawn; either method may be implemented.
     */
    public interface OnDrawnListener {
        default void onDrawn() {
        }

        /**
         * The default forwards to onDrawn, so a listener may implement either one; the view always
         * calls this one.
         */
        default void OnDrawn(VideoOverlayView view) {
            onDrawn();
        }
    }

    private VideoOverlayRenderer mRenderer;
    private VideoOverlayStyle mStyle;
    private OnDrawnListener mOnDrawnListener;

    public VideoOverlayView(Context context) {
        super(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes a player that keeps the overlays of this view in step with the given player.
     */
    public InternalVideoOverlayPlayer bind(CLMediaPlayerWrapper player) {
        return new VideoOverlayPlayer(player, this);
    }

    /**
     * Subtitles are drawn by this view, not handed to the deprecated timed text listener.
     */
    public boolean isLegacyRendering() {
        return false;
    }

    public void setOnDrawnListener(OnDrawnListener listener) {
        mOnDrawnListener = listener;
    }

    /**
     * The renderer whose overlays this view draws; null stops drawing them.
     */
    final synchronized void setRenderer(VideoOverlayRenderer renderer) {
        // Detaches from the old renderer first, so its updates no longer invalidate this view.
        if (mRenderer != null) {
            mRenderer.removeOnUpdatedListener(this);
        }
        mRenderer = renderer;
        if (mRenderer != null) {
            // A style set before any renderer was attached is applied now.
            if (mStyle != null) {
                mRenderer.setStyle(mStyle);
            }
            // A view not yet laid out has size 0; onSizeChanged passes the size along later.
            if (getWidth() > 0 && getHeight() > 0) {
                mRenderer.setImageSize(getWidth(), getHeight());
            }
            mRenderer.addOnUpdatedListener(this);
        }
        postInvalidate();
    }

    final synchronized void setOverlayStyle(VideoOverlayStyle style) {
        mStyle = style;
        if (mRenderer != null) {
            mRenderer.setStyle(style);
        }
        postInvalidate();
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRenderer != null && w > 0 && h > 0) {
            mRenderer.setImageSize(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final VideoOverlayRenderer renderer;
        // Only the reference is read under the lock, so drawing runs without holding it.
        synchronized (this) {
            renderer = mRenderer;
        }
        if (renderer != null && getWidth() > 0 && getHeight() > 0) {
            renderer.draw(canvas);
        }
        if (mOnDrawnListener != null) {
            mOnDrawnListener.OnDrawn(this);
        }
    }

    @Override
    public void onVideoOverlayUpdated(VideoOverlayRenderer renderer) {
        // postInvalidate works from any thread, so the renderer may report from its own.
        postInvalidate();
    }
}
