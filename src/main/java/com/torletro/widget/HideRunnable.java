/*
 * Hides the control bar. It always cancels the pending auto-hide and clears hideScheduled. Only if
 * the bar is marked shown does it clear that mark and stop running animations. It then either
 * plays hideAnimation with hideListener attached or, when there is no animation, sets the view
 * GONE and calls barListener.onHide directly.
 */
package com.torletro.widget;

import android.view.View;

final class HideRunnable implements Runnable {
    final ControlBar controlBar;

    HideRunnable(ControlBar controlBar){
        this.controlBar = controlBar;
    }

    HideRunnable(ControlBar controlBar, byte listenerType){
        this(controlBar);
    }

    @Override
    public final void run() {
        controlBar.cancelAutoHide();
        controlBar.hideScheduled = false;
        if (controlBar.shown) {
            controlBar.shown = false;
            controlBar.cancelAnimations();
            if (controlBar.hideAnimation != null) {
                controlBar.hideAnimation.setAnimationListener(controlBar.hideListener);
                controlBar.startAnimation(controlBar.hideAnimation);
            } else {
                controlBar.setVisibility(View.GONE);
                if (controlBar.barListener != null)
                    controlBar.barListener.onHide();
            }
        }
    }
}
