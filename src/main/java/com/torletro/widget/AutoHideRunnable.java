/*
 * Delayed task that hides the control bar. It does nothing if this task was cancelled or the bar's
 * hideScheduled flag is set, which ShowRunnable copies from targetVisible.
 */
package com.torletro.widget;

final class AutoHideRunnable implements Runnable {
    final ControlBar controlBar;

    boolean cancelled;

    AutoHideRunnable(ControlBar controlBar){
        this.controlBar = controlBar;
        cancelled = false;
    }

    AutoHideRunnable(ControlBar controlBar, byte listenerType){
        this(controlBar);
    }

    @Override
    public final void run() {
        if (!cancelled && !controlBar.hideScheduled)
            controlBar.hide();
    }
}
