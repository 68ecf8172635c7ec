/*
 * Stops the player when run, passing closeInMainThread through to stopVideo. Nothing happens when
 * the controller has no player.
 */
package com.torletro.layout;

final class VideoPlayerController$46 implements Runnable
{
	final VideoPlayerController controller;
	final boolean closeInMainThread;

	VideoPlayerController$46(VideoPlayerController controller, boolean closeInMainThread)
	{
		this.controller = controller;
		this.closeInMainThread = closeInMainThread;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			this.controller.player.stopVideo(this.closeInMainThread);
			return;
		}
	}
}
