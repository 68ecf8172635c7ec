/*
 * System UI visibility listener whose callback does nothing with the new visibility flags.
 */
package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$53 implements View.OnSystemUiVisibilityChangeListener
{
	final VideoPlayerController controller;

	VideoPlayerController$53(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void onSystemUiVisibilityChange(int visibility) {}
}
