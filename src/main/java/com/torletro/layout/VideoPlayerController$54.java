/*
 * Clears the percent text view in the controller's layout when run. If the layout has no such
 * view, nothing happens.
 */
package com.torletro.layout;

import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$54 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$54(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		TextView textPercent = (TextView)this.controller.findViewById(R.id.textPercent);
		if (textPercent != null)
		{
			textPercent.setText("");
		}
	}
}
