/*
 * Pauses the player when run and, if needControlBar is set, shows the controls or an ad through
 * showControlsOrAd. Does nothing when there is no player.
 */
package com.torletro.layout;

final class VideoPlayerController$42 implements Runnable
{
	final VideoPlayerController controller;
	final boolean needControlBar;

	VideoPlayerController$42(VideoPlayerController controller, boolean needControlBar)
	{
		this.controller = controller;
		this.needControlBar = needControlBar;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			this.controller.player.pauseVideo();
			if (this.needControlBar) {
				this.controller.showControlsOrAd();
			}
		}
	}
}
