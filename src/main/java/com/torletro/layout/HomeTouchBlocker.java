package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that swallows every touch on the view it is attached to.
 */
final class HomeTouchBlocker implements View.OnTouchListener {
    final TabPage home;

    HomeTouchBlocker(TabPage home) {
        this.home = home;
    }

    // Consumes every touch so it does not reach the views underneath.
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
