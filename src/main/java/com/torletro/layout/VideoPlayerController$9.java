/*
 * Fades in the unlock button, makes it visible, sets its width to the controller's equalizer
 * dialog width and schedules the lock-hide task.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$9
    implements Runnable {

    final VideoPlayerController controller;

    VideoPlayerController$9(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    public final void run() {
        View v = controller.findViewById(R.id.btn_unlock);
        VideoPlayerController.startFadeAnimation(v, new AlphaAnimation(0.0F, 1.0F));
        v.setVisibility(View.VISIBLE);
        v.getLayoutParams().width = controller.getEqualizerDialogWidth();
        // The delay of 2000L is in milliseconds, so the lock-hide task runs two seconds after the
        // button appears.
        controller.mHandler.postDelayed(controller.lockHideRunnable, 2000L);
    }
}
