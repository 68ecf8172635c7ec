/*
 * Scroll durations in milliseconds, as passed to Scroller.startScroll by DurationScroller.
 */
package com.torletro.viewpager;

enum ScrollSpeed {

    SHORT(10),
    NORMAL(600),
    LONG(1000);

    int duration;

    private ScrollSpeed(int dur) {
        this.duration = dur;
    }

}
