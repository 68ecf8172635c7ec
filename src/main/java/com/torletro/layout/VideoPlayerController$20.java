/*
 * Touch listener that shows the controls on ACTION_DOWN (0) and calls showControlsOrAd on
 * ACTION_UP (1) or ACTION_CANCEL (3). Returning true consumes every event.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

final class VideoPlayerController$20 implements View.OnTouchListener
{
	final VideoPlayerController controller;

	VideoPlayerController$20(VideoPlayerController videoplayercontroller)
	{
		this.controller = videoplayercontroller;
	}

	@Override
	public final boolean onTouch(View paramView, MotionEvent motionevent)
	{
		switch (motionevent.getAction())
		{
		case 0:
		{
			controller.setControlsVisible(true);
		} break;
		case 1:
		case 3:
		{	
			controller.showControlsOrAd();
		} break;
		default:
			break;
		}

		return true;
	}
}
