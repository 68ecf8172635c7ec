/*
 * Switches which of the play and pause buttons is visible. With isPlay true the play button shows
 * and the pause button is gone; with false it is the reverse. Nothing happens when the player UI
 * view is null.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$37 implements Runnable
{
	final VideoPlayerController controller;
	final boolean isPlay;

	VideoPlayerController$37(VideoPlayerController controller, boolean isPlay)
	{
		this.controller = controller;
		this.isPlay = isPlay;
	}

	public final void run()
	{
		if (this.controller.playerUiView != null)
		{
			Log.v(VideoPlayerController.TAG3, "togglePlayPause: isPlay: " + this.isPlay);
			this.controller.playerUiView.findViewById(R.id.ImageButtonPause).setVisibility(this.isPlay ? View.GONE : View.VISIBLE);
			this.controller.playerUiView.findViewById(R.id.ImageButtonPlay).setVisibility(this.isPlay ? View.VISIBLE : View.GONE);
		}
	}
}
