/*
 * Fades in the volume message layout from transparent to opaque and makes it visible. It then
 * schedules the controller's volumeHideRunnable to run 200 ms later on its handler.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class VideoPlayerController$5 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$5(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		VideoPlayerController.startFadeAnimation(this.controller.volumeMsgLayout, animation);
		this.controller.volumeMsgLayout.setVisibility(View.VISIBLE);
		this.controller.mHandler.postDelayed(this.controller.volumeHideRunnable, 200L);
	}
}
