/*
 * Click listener that passes the clicked view straight to the controller's clickLockButton, where
 * all lock handling happens.
 */
package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$11 implements View.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$11(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void onClick(View paramView)
	{
		
		this.controller.clickLockButton(paramView);
	}
}
