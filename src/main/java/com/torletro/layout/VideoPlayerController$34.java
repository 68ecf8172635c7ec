/*
 * Runnable whose run method checks whether the controller's player UI view is null and takes no
 * action.
 */
package com.torletro.layout;

final class VideoPlayerController$34 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$34(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		if (this.controller.playerUiView == null)
		{
			;
		}
	}
}
