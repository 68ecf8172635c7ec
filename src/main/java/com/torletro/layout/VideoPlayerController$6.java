/*
 * Delayed task that fades the volume message from opaque to transparent and sets it INVISIBLE; it
 * does nothing while a volume gesture is still in progress.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class VideoPlayerController$6
    implements Runnable {

    final VideoPlayerController controller;

    VideoPlayerController$6(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    public final void run() {
        if (!controller.gestureVolume) {
            VideoPlayerController.startFadeAnimation(controller.volumeMsgLayout, new AlphaAnimation(1.0F, 0.0F));
            // INVISIBLE keeps the layout space reserved.
            controller.volumeMsgLayout.setVisibility(View.INVISIBLE);
        }
    }
}
