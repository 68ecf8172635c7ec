/*
 * Seeks the player to msec if no seek is in progress, marks a seek as running and clears the
 * pending seek position. If a seek is already running, this request is dropped rather than stored.
 */
package com.torletro.layout;

final class VideoPlayerController$47 implements Runnable
{
	final boolean fastSeek;
	final int msec;
	final VideoPlayerController controller;

	VideoPlayerController$47(VideoPlayerController controller, int msec, boolean fastSeek)
	{
		this.controller = controller;
		this.msec = msec;
		this.fastSeek = fastSeek;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			if (!this.controller.seeking)
			{
				this.controller.seeking = true;
				this.controller.player.seekTo(this.msec, this.fastSeek);
				this.controller.pendingSeekPosition = -1;
			}
		}
	}
}
