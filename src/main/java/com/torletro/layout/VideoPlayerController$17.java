/*
 * Enables the next and previous buttons only when the controller holds more than one video, so a
 * videoCount of 1 disables both. It does nothing before the player UI view exists.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$17 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$17(VideoPlayerController videoplayercontroller)
	{
		controller = videoplayercontroller;
	}

	@Override
	public final void run()
	{
		if (controller.playerUiView == null)
			return;

		View imagebutton = controller.playerUiView.findViewById(R.id.ImageButtonNext);
		View view;
		boolean flag;
		if (controller.videoCount > 1)
			flag = true;
		else
			flag = false;
		imagebutton.setEnabled(flag);

		view = this.controller.playerUiView.findViewById(R.id.ImageButtonPrevious);
		if(controller.videoCount > 1)
			flag = true;
		else 
			flag = false;
		view.setEnabled(flag);
	}
}
