/*
 * Click listener for the resume overlay whose click handler does nothing, so a click there has no
 * effect.
 */
package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$27$2 implements View.OnClickListener
{
	final VideoPlayerController$27 this$1;

	VideoPlayerController$27$2(VideoPlayerController$27 outer)
	{
		this.this$1 = outer;
	}

	public final void onClick(View v) {}
}
