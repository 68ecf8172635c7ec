/*
 * Shows or hides the loading layer when run, according to the flag given at construction. The
 * layer is looked up in the controller's own layout rather than in playerUiView.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$32 implements Runnable
{
	final VideoPlayerController controller;
	final boolean show;

	VideoPlayerController$32(VideoPlayerController controller, boolean show)
	{
		this.controller = controller;
		this.show = show;
	}

	public final void run()
	{
		Log.v(VideoPlayerController.TAG3, "toggleLoading: show: " + this.show);
		if (this.show)
		{
			controller.findViewById(R.id.layerLoading).setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE, not INVISIBLE, so the hidden layer takes no layout space.
			controller.findViewById(R.id.layerLoading).setVisibility(View.GONE);
		}
	}
}
