/*
 * Activation listener whose onActivated callback does nothing; it only keeps a reference to the
 * controller.
 */
package com.torletro.layout;

final class VideoPlayerController$33 implements ActivationListener
{
	final VideoPlayerController outer;

	VideoPlayerController$33(VideoPlayerController controller)
	{
		super();
		this.outer = controller;
	}

	public final void onActivated() {}
}
