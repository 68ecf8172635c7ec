/*
 * Resumes playback when run. With release set, the controls and ad are hidden first. Then, if a
 * player exists, a pause broadcast is sent before playVideo is called.
 */
package com.torletro.layout;

final class VideoPlayerController$43 implements Runnable
{
	final VideoPlayerController controller;
	final boolean release;

	VideoPlayerController$43(VideoPlayerController controller, boolean release)
	{
		this.controller = controller;
		this.release = release;
	}

	public final void run()
	{
		if (this.release) {
			this.controller.hideControlsWithAd();
		}
		if (this.controller.player != null)
		{
			this.controller.sendPauseBroadcast();
			this.controller.player.playVideo();
		}
	}
}
