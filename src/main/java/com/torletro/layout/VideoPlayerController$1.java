/*
 * Pauses playback when run, if a player exists: it sends the pause broadcast, sets pendingPlay,
 * then pauses the player. With no player it does nothing.
 */
package com.torletro.layout;

final class VideoPlayerController$1
	implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$1(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void run()
	{
		if (this.controller.player == null)
			return;

		this.controller.sendPauseBroadcast();
		this.controller.pendingPlay = true;
		this.controller.player.pause();
	}
}
