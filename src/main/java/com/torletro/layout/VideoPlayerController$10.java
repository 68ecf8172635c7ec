/*
 * Hides the unlock button by fading it from full to zero opacity and then making it invisible.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$10
	implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$10(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void run()
	{

		View v = controller.findViewById(R.id.btn_unlock);
		VideoPlayerController.startFadeAnimation(v, new AlphaAnimation(1.0F, 0.0F));
		// INVISIBLE rather than GONE keeps the button's layout space, so the surrounding views do
		// not shift.
		v.setVisibility(View.INVISIBLE);
	}
}
