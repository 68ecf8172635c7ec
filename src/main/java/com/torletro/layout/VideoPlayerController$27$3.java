/*
 * Click listener for the resume overlay's top back button. It calls the JavaScript function
 * huf.pal.VideoPlayer.Stop through the controller, with no arguments.
 */
package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$27$3
	implements View.OnClickListener
{
	final VideoPlayerController$27 this$1;

	VideoPlayerController$27$3(VideoPlayerController$27 outer)
	{
		this.this$1 = outer;
	}

	public final void onClick(View v)
	{
		this.this$1.controller.CallJSFunction("huf.pal.VideoPlayer.Stop", null);
	}
}
