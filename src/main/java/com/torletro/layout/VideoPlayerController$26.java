/*
 * Hides the resume view and clears the click listeners on its back and resume buttons, so taps on
 * them do nothing until listeners are set again.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.Button;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$26
	implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$26(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void run()
	{
		View view = this.controller.playerUiView.findViewById(R.id.view_resume);
		// Nothing to hide or detach when the view is absent.
		if (view == null)
			return;
		view.setVisibility(View.GONE);
		((Button)view.findViewById(R.id.resume_top_back_button)).setOnClickListener(null);
		((Button)view.findViewById(R.id.btn_resume)).setOnClickListener(null);
	}
}
