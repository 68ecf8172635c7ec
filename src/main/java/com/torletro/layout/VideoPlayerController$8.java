/*
 * Hides the seek message and control bar with a fade-out and sets both INVISIBLE, but only when no
 * seek gesture is in progress, so an ongoing seek keeps them on screen.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class VideoPlayerController$8
    implements Runnable {

    final VideoPlayerController controller;

    VideoPlayerController$8(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    public final void run() {
        if (!controller.gestureSeeking) {
            VideoPlayerController.startFadeAnimation(controller.seekMsgLayout, new AlphaAnimation(1.0F, 0.0F));
            VideoPlayerController.startFadeAnimation(controller.controlBar, new AlphaAnimation(1.0F, 0.0F));
            controller.seekMsgLayout.setVisibility(View.INVISIBLE);
            controller.controlBar.setVisibility(View.INVISIBLE);
        }
    }
}
