/*
 * SeekBar that adds the custom state_enlarged drawable state once a touch has been held for 200 ms
 * and removes it when the touch ends or is cancelled.
 */
package com.torletro.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.torletro.powerdvd.PDA111031_01.R;

public class CustomSeekBar extends SeekBar {

    private static final int[] enlargedStateSet = {
            R.attr.state_enlarged };

    private boolean enlarged = false;

    private Handler handler = new Handler();
    private Runnable enlargeRunnable = new Runnable() {
        @Override
        public final void run() {
            setStateEnlarged(true);
        }

    };

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStateEnlarged(boolean enlarge) {
        boolean changed = false;
        // The drawable state is refreshed only on a real change, so repeated calls with the same
        // value cost nothing.
        if (this.enlarged != enlarge) {
            changed = true;
        }
        this.enlarged = enlarge;
        if (changed) {
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into the array's free
        // space and needs room for the single enlarged state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (enlarged) {
            mergeDrawableStates(drawableState, enlargedStateSet);
        }
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tap released within 200 ms removes this callback before it runs, so the bar
                // never enlarges.
                handler.postDelayed(enlargeRunnable, 200);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(enlargeRunnable);
                setStateEnlarged(false);
                break;
            default:
                break;
        }
        // Every event still reaches SeekBar, so seeking works as usual.
        return super.onTouchEvent(event);
    }
}
