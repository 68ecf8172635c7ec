/*
 * Mutes or unmutes audio stream 3, which is AudioManager.STREAM_MUSIC, when run. In both cases it
 * sets the volume button's image level to 0. Nothing happens when there is no player.
 */
package com.torletro.layout;

import com.torletro.player.VideoPlayer;

final class VideoPlayerController$50 implements Runnable
{
	final boolean mute;
	final VideoPlayerController controller;

	VideoPlayerController$50(VideoPlayerController controller, boolean mute)
	{
		this.controller = controller;
		this.mute = mute;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			VideoPlayer videoPlayer = this.controller.player;
			boolean mute = this.mute;
			videoPlayer.audioManager.setStreamMute(3, mute);
			this.controller.volumeButton.setImageLevel(0);
		}
	}
}
