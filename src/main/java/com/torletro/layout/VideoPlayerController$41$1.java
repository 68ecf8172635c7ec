/*
 * Runnable given to the go-to-settings dialog. When run, it posts the same PlaybackStarter to the
 * controller's handler, so playback still starts through the handler when the dialog path is
 * taken.
 */
package com.torletro.layout;

final class VideoPlayerController$41$1 implements Runnable
{
	final VideoPlayerController$41 this$1;
	final PlaybackStarter paramPlaybackStarter;

	VideoPlayerController$41$1(VideoPlayerController$41 outer, PlaybackStarter playbackStarter)
	{
		this.this$1 = outer;
		this.paramPlaybackStarter = playbackStarter;
	}

	public final void run()
	{
		this.this$1.controller.mHandler.post(this.paramPlaybackStarter);
	}
}
