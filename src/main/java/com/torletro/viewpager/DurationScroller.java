/*
 * Scroller whose scrolls last the duration most recently given to setDuration, whatever duration
 * the caller passes; it starts at ScrollSpeed.SHORT.
 */
package com.torletro.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

final class DurationScroller extends Scroller {

    private int duration = ScrollSpeed.SHORT.duration;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public final void setDuration(ScrollSpeed speed) {
        if (speed != null) {
            duration = speed.duration;
        }
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored in favor of the stored field, so durations computed by
        // ViewPager have no effect.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

}
