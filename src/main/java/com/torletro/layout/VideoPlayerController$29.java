/*
 * Applies a volume change when run. It logs the new position, notifies the JavaScript side through
 * onVolumeChange, and updates the volume button icon.
 */
package com.torletro.layout;

import android.util.Log;

final class VideoPlayerController$29 implements Runnable
{
	final VideoPlayerController controller;
	final String position;

	VideoPlayerController$29(VideoPlayerController controller, String position)
	{
		this.controller = controller;
		this.position = position;
	}

	public final void run()
	{
		Log.v(VideoPlayerController.TAG3, "setVolume: position: " + this.position);
		this.controller.CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);
		// position must be a decimal integer string; otherwise parseInt throws
		// NumberFormatException out of run.
		this.controller.setVolumeIcon(this.controller.volumeButton, Integer.parseInt(this.position));
	}
}
