/*
 * Fast-seeks the player to msec, unless a seek is already running; then msec is stored as the
 * pending seek position instead. A newer request overwrites an older pending one.
 */
package com.torletro.layout;

final class VideoPlayerController$48 implements Runnable
{
	final int msec;
	final VideoPlayerController controller;

	VideoPlayerController$48(VideoPlayerController controller, int msec)
	{
		this.controller = controller;
		this.msec = msec;
	}

	public final void run()
	{
		if (this.controller.player != null)
		{
			// a seek is still running: remember the latest target for later
			if (this.controller.seeking)
			{
				this.controller.pendingSeekPosition = this.msec;
				return;
			}
			this.controller.seeking = true;
			this.controller.player.fastSeekTo(this.msec);
			// -1 marks that no seek target is waiting.
			this.controller.pendingSeekPosition = -1;
		}
	}
}
