/*
 * Shows a toast with the given message and duration, centred on screen and shifted by the given
 * margins. setMargin takes fractions of the screen size, so an offsetX of 0.1 moves the toast by a
 * tenth of the width.
 */
package com.torletro.layout;

import android.view.Gravity;
import android.widget.Toast;

final class VideoPlayerController$44 implements Runnable
{
	final VideoPlayerController controller;
	final String msg;
	final int duration;
	final float offsetX;
	final float offsetY;

	VideoPlayerController$44(VideoPlayerController controller, String msg, int duration, float offsetX, float offsetY)
	{
		this.controller = controller;
		this.msg = msg;
		this.duration = duration;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final void run()
	{
		Toast toast = Toast.makeText(this.controller.getApplicationContext(), this.msg, this.duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setMargin(this.offsetX, this.offsetY);
		toast.show();
	}
}
