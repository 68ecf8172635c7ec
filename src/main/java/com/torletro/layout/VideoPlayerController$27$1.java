/*
 * Touch listener that returns false for every event, so it never consumes touches and they pass on
 * to normal handling.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

final class VideoPlayerController$27$1
	implements View.OnTouchListener
{
	final VideoPlayerController$27 owner;

	VideoPlayerController$27$1(VideoPlayerController$27 paramResumeRunnable)
	{
		owner = paramResumeRunnable;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent)
	{
		return false;
	}
}
