/*
 * Raises the player UI view above its siblings, then requests a new layout so the new order takes
 * effect. Throws if playerUiView is null.
 */
package com.torletro.layout;

final class VideoPlayerController$39 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$39(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		this.controller.playerUiView.bringToFront();
		this.controller.playerUiView.requestLayout();
	}
}
