/*
 * Stops the player with stopVideo(false), then calls the player's listener onPrepared directly if
 * a listener is set. Nothing runs when the controller has no player.
 */
package com.torletro.layout;

import com.torletro.player.VideoPlayer;

final class VideoPlayerController$45 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$45(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			VideoPlayer videoPlayer = this.controller.player;
			videoPlayer.stopVideo(false);
			if (videoPlayer.listener != null)
			{
				videoPlayer.listener.onPrepared();
			}
		}
	}
}
