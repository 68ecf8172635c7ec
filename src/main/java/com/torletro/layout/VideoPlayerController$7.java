/*
 * Fades in the seek message and control bar, makes both VISIBLE and then schedules the
 * controller's seek-hide task 200 ms later on its handler.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class VideoPlayerController$7
    implements Runnable {

    final VideoPlayerController controller;

    VideoPlayerController$7(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    public final void run() {
        VideoPlayerController.startFadeAnimation(controller.seekMsgLayout, new AlphaAnimation(0.0F, 1.0F));
        VideoPlayerController.startFadeAnimation(controller.controlBar, new AlphaAnimation(0.0F, 1.0F));
        controller.seekMsgLayout.setVisibility(View.VISIBLE);
        controller.controlBar.setVisibility(View.VISIBLE);
        // Each run posts another hide after 200 ms, and earlier posts are not removed here, so
        // rapid repeats queue several hides.
        controller.mHandler.postDelayed(controller.seekHideRunnable, 200L);
    }
}
