/*
 * Shows the control bar. It cancels the pending auto-hide and copies targetVisible into
 * hideScheduled; while that flag is true, AutoHideRunnable skips hiding. If the bar is already
 * shown it only calls scheduleHide. Otherwise it marks the bar shown, stops animations, and either
 * plays showAnimation with showListener or sets the bar VISIBLE and calls barListener.onShow
 * directly.
 */
package com.torletro.widget;

import android.view.View;

final class ShowRunnable implements Runnable {
    final ControlBar controlBar;
    private final boolean targetVisible;

    ShowRunnable(ControlBar controlBar, boolean targetVisible, byte listenerType){
        this(controlBar, targetVisible);
    }

    ShowRunnable(ControlBar controlBar, boolean targetVisible) {
        this.controlBar = controlBar;
        this.targetVisible = targetVisible;
    }

    @Override
    public final void run() {
        controlBar.cancelAutoHide();
        controlBar.hideScheduled = this.targetVisible;
        if (controlBar.shown) {
            controlBar.scheduleHide();
        } else {
            controlBar.shown = true;
            controlBar.cancelAnimations();
            if (controlBar.showAnimation != null) {
                controlBar.showAnimation.setAnimationListener(controlBar.showListener);
                controlBar.startAnimation(controlBar.showAnimation);
            } else {
                controlBar.setVisibility(View.VISIBLE);
                if (controlBar.barListener != null)
                    controlBar.barListener.onShow();
            }
        }
    }
}
