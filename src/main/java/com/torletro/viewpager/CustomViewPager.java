/*
 * Swaps ViewPager's internal scroller, through reflection, for a DurationScroller so each page
 * change runs for a chosen duration, and ignores touch input while a programmatic page change
 * runs. setCurrentItem picks a ScrollSpeed before delegating to ViewPager. The two-argument form
 * also raises scrolling, which both touch handlers check. If the reflective install fails,
 * scroller stays null and page changes keep ViewPager's own animation.
 */
package com.torletro.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 *
 * Replaces the ViewPager scroller with a DurationScroller so page changes
 * scroll with a fixed duration, and blocks touch input while a page change runs.
 *
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    /**
     * Null when the reflective install failed; each setCurrentItem path tests it before setting a
     * duration.
     */
    private DurationScroller scroller = null;
    boolean scrolling = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
        try {
            // The private field named e receives the new scroller, and the static field named b is
            // read with get(null) and cast to Interpolator; any missing field or access error
            // lands in the catch.
            Field scroller = ViewPager.class.getDeclaredField("e");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("b");
            interpolator.setAccessible(true);
            this.scroller = new DurationScroller(getContext(), (Interpolator)interpolator.get(null));
            scroller.set(this, this.scroller);
        } catch (Exception e) {
            this.scroller = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // While paging is disabled or a page change is running, the event is dropped and false is
        // returned; exceptions from ViewPager are also swallowed as false.
        if (pagingEnabled && !scrolling) {
            try {
                result = super.onTouchEvent(event);
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && !scrolling ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public void setCurrentItem(int item) {
        if (this.scroller != null) {
            this.scroller.setDuration(ScrollSpeed.SHORT);
            // Unlike the two-argument form, this path leaves scrolling untouched, so touch input
            // is not blocked during the short scroll.
            super.setCurrentItem(item, true);
        } else {
            super.setCurrentItem(item);
        }
    }

    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
        scrolling = true;
        if (this.scroller != null) {
            this.scroller.setDuration(smoothScroll ? ScrollSpeed.NORMAL : ScrollSpeed.SHORT);
            super.setCurrentItem(item, true);
        } else {
            super.setCurrentItem(item, smoothScroll);
        }

        // stop user input 0.8 second for scrolling page
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ignore) {
                } finally {
                    scrolling = false;
                }
            }
        }).start();
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}
