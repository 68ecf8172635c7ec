/*
 * Stops the player with stopVideo(false) when run, if the controller has a player.
 */
package com.torletro.layout;

final class VideoPlayerController$55 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$55(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			this.controller.player.stopVideo(false);
		}
	}
}
