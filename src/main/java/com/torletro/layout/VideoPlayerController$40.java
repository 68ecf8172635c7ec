/*
 * Applies the system UI visibility flags captured at construction to the decor view of the
 * controller's window when run.
 */
package com.torletro.layout;

final class VideoPlayerController$40 implements Runnable
{
	final int finalUiFlag;
	final VideoPlayerController controller;

	VideoPlayerController$40(VideoPlayerController controller, int uiFlag)
	{
		this.controller = controller;
		this.finalUiFlag = uiFlag;
	}

	public final void run()
	{
		controller.getWindow().getDecorView().setSystemUiVisibility(this.finalUiFlag);
	}
}
