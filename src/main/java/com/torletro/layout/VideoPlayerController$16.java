/*
 * Click listener whose only action is asking the controller to hide its menu.
 */
package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$16 implements View.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$16(VideoPlayerController videoplayercontroller)
	{
		this.controller = videoplayercontroller;
	}

	@Override
	public final void onClick(View paramView)
	{
		this.controller.hideMenu();
	}
}
