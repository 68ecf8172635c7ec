/*
 * Timer task that, when its delay expires on the timer's own thread, passes view removal to the
 * activity's UI thread through RemoveViewRunnable, because views must be changed on that thread.
 */
package com.torletro.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.TimerTask;

final class RemoveViewTask extends TimerTask {
    
    final Activity activity;
    final ViewGroup group;
    final View view;

    RemoveViewTask(Activity activity, ViewGroup group, View view) {
        this.activity = activity;
        this.group = group;
        this.view = view;
    }
    
    @Override
    public void run() {
        activity.runOnUiThread(new RemoveViewRunnable(this));
    }
}
