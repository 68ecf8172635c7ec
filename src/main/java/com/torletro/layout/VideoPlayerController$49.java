/*
 * Sets the music stream volume to a fraction of its maximum by stepping it one unit at a time.
 * Nothing happens when there is no player.
 */
package com.torletro.layout;

import android.media.AudioManager;

import com.torletro.player.VideoPlayer;

final class VideoPlayerController$49 implements Runnable
{
	final float val$level;
	final VideoPlayerController controller;

	VideoPlayerController$49(VideoPlayerController controller, float level)
	{
		this.controller = controller;
		this.val$level = level;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			VideoPlayer videoPlayer = this.controller.player;
			float level = this.val$level;
			// level is clamped to 0..1 before scaling. For example, 0.5 with a maximum of 15 gives
			// (int)7.5, which is 7.
			int targetVolume = (int)((level < 0.0F ? 0.0F : level > 1.0F ? 1.0F : level) * videoPlayer.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			int deltaVolume = targetVolume - videoPlayer.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// A delta of 0 runs the loop zero times, so the -1 direction has no effect. A target
			// of 7 with a current volume of 10 gives three steps down.
			int direction = deltaVolume > 0 ? 1 : -1;
			for (int i = 0; i < Math.abs(deltaVolume); i++)
			{
				videoPlayer.audioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
			}
		}
	}
}
