/*
 * Closes the menu view if it is showing and then shows the controls or ad. A missing menu view
 * still triggers showControlsOrAd, while a menu that is already GONE leaves everything unchanged.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$15
	implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$15(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void run()
	{
		if (this.controller.playerUiView == null)
			return;
	
		View view = controller.playerUiView.findViewById(R.id.view_menu);
		if(view == null)
			controller.showControlsOrAd();
		else if(view.getVisibility() != View.GONE)
		{
			view.setVisibility(View.GONE);
			this.controller.showControlsOrAd();
		}
	}
}
