/*
 * SeekBar measured and drawn on its side so it runs bottom to top: sizes and measure specs are
 * swapped before SeekBar sees them, the canvas is rotated, and touch handling maps the vertical
 * position to progress itself. Its own listener field replaces SeekBar's, so change callbacks come
 * only from this class.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener changeListener;

    private int lastProgress = 0;

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing height as width makes SeekBar lay its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);

        // SeekBar measured with swapped specs, so its result is swapped back to fit the vertical
        // view.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // After these two steps a point at x along SeekBar's horizontal track lands at y = height
        // - x, so progress 0 is at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Not passed to super, so SeekBar's own listener is never set here.
        changeListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int progress;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN is not passed to super; progress comes straight from the touch Y.
                progress = progressForY(event.getY());
                setProgress(progress);
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                    changeListener.onProgressChanged(this, progress, true);
                }

                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                progress = progressForY(event.getY());
                setProgress(progress);

                if (changeListener != null) {
                    changeListener.onProgressChanged(this, progress, true);
                }
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                setPressed(false);
                setSelected(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running onSizeChanged with the current size makes SeekBar recompute its thumb for the
        // new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Listeners hear only changes relative to the last value passed here; touch input does not
        // update lastProgress.
        if (progress != lastProgress) {
            lastProgress = progress;
            if (changeListener != null) {
                changeListener.onProgressChanged(this, progress, true);
            }
        }
    }

    public synchronized void setMaximum(int maximum) {
        setMax(maximum);
    }

    public synchronized int getMaximum() {
        return getMax();
    }

    private int progressForY(float y) {
        // The top edge maps to max and the bottom to 0, then the result is clamped to 0..100. For
        // example, with max 100 and height 400, y 100 gives 100 - 25 = 75.
        int progress = getMax() - (int) (getMax() * y / getHeight());
        progress = (progress < 0) ? 0 : progress;
        progress = (progress <= 100) ? progress : 100;
        return progress;
    }
}
