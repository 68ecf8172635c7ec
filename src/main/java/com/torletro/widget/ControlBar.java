/*
 * RelativeLayout bar that shows and hides itself with optional animations read from its XML
 * attributes, and hides again 4 seconds after showing unless hideScheduled is set. show and hide
 * post ShowRunnable and HideRunnable to the view's queue; the show animation's listener makes the
 * bar visible and schedules an AutoHideRunnable, and the hide listener makes it invisible at the
 * end. shown and hideScheduled survive detaching so onAttachedToWindow can restore the state.
 */
package com.torletro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.torletro.powerdvd.PDA111031_01.R;

public class ControlBar extends RelativeLayout {

    /**
     * Whether the bar should be visible; onAttachedToWindow reads it to either show again or stay
     * invisible.
     */
    public boolean shown = true;

    /**
     * When true, showing does not start the 4-second auto-hide, neither in the show listener nor
     * in scheduleHide.
     */
    boolean hideScheduled = false;
    AutoHideRunnable hideTask;
    Animation showAnimation;
    Animation hideAnimation;
    private int gravity = 0;

    VisibilityListener barListener;

    final Animation.AnimationListener showListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(final Animation animation) {
            // Made visible at the start so the entrance animation is drawn.
            setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            if (!hideScheduled) {
                //Hide after designated time elapsed
                cancelAutoHide();
                hideTask = new AutoHideRunnable(ControlBar.this);
                postDelayed(hideTask, 4000);
            }

            clearAnimation();
            // onShow fires after the animation has finished, whereas onHide below fires when the
            // hide animation starts.
            if (barListener != null) {
                barListener.onShow();
            }
        }

    };

    final Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(final Animation animation) {
            setVisibility(View.VISIBLE);
            if (barListener != null) {
                barListener.onHide();
            }
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // INVISIBLE, not GONE, so the bar keeps its layout space.
            setVisibility(View.INVISIBLE);
            clearAnimation();
        }

    };

    public ControlBar(Context context) {
        this(context, null);
    }

    public ControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ControlBar,
                defStyle, 0);

        // Attribute indices 0 to 2 are positions in the R.styleable.ControlBar array. A
        // missing resource id gives -1, which leaves that animation null.
        int showAnimationResource = attributes.getResourceId(0, -1);
        if (showAnimationResource > 0) {
            showAnimation = AnimationUtils.loadAnimation(context, showAnimationResource);
        }

        int hideAnimationResource = attributes.getResourceId(1, -1);
        if (hideAnimationResource > 0) {
            hideAnimation = AnimationUtils.loadAnimation(context, hideAnimationResource);
        }

        gravity = attributes.getInt(2, 0);

        // The TypedArray must be recycled once read; the values needed are already held in fields.
        attributes.recycle();
    }

    public void setBarAnimationListener(VisibilityListener listener) {
        barListener = listener;
    }

    public final void show(final boolean temporary) {
        post(new ShowRunnable(this, temporary));
    }

    public final void hide() {
        post(new HideRunnable(this));
    }

    public final void reset() {
        cancelAutoHide();
        hideScheduled = false;
        shown = true;
    }

    final void cancelAutoHide() {
        if (hideTask != null) {
            // The posted task is only flagged, not removed from the queue; dropping the reference
            // lets the next schedule create a fresh one.
            hideTask.cancelled = true;
            hideTask = null;
        }
    }

    /**
     * Posts the 4-second auto-hide again, unless the bar was shown to stay.
     */
    final void scheduleHide() {
        if (!hideScheduled) {
            cancelAutoHide();
            hideTask = new AutoHideRunnable(this);
            postDelayed(hideTask, 4000);
        }
    }

    // Detaches the listeners from both animations and stops any running animation
    final void cancelAnimations() {
        if (showAnimation != null) {
            showAnimation.setAnimationListener(null);
            showAnimation.reset();
        }
        if (hideAnimation != null) {
            hideAnimation.setAnimationListener(null);
            hideAnimation.reset();
        }
        clearAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Flags any pending auto-hide cancelled when the view leaves the window; shown and
        // hideScheduled are kept for the next attach.
        cancelAutoHide();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!shown) {
            // If it is supposed to be hidden, we just hide it without animation.
            setVisibility(View.INVISIBLE);
        } else {
            // If it is supposed to be shown, we show with animation.
            show(hideScheduled);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Works on a copy so the caller's Rect stays intact. For example, with insets top 24 and
        // bottom 48, gravity 1 passes top 0 and bottom 48, while any other gravity passes top 24
        // and bottom 0. Returning false leaves the insets unconsumed.
        Rect reasonableInsets = new Rect(insets);

        if(this.gravity == 1) {
            reasonableInsets.top = 0;
        } else {
            reasonableInsets.bottom = 0;
        }
        super.fitSystemWindows(reasonableInsets);
        return false;
    }

}
