/*
 * Handles the Resume button on the resume overlay. It hides the overlay and detaches its own
 * listener from the button, then reports the choice to the JavaScript side and reapplies immersive
 * mode.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.Button;

final class VideoPlayerController$27$4 implements View.OnClickListener
{
	final VideoPlayerController$27 this$1;
	final View paramResumeView;
	final Button paramResumeButton;

	VideoPlayerController$27$4(VideoPlayerController$27 outer, View resumeView, Button resumeButton)
	{
		this.this$1 = outer;
		this.paramResumeView = resumeView;
		this.paramResumeButton = resumeButton;
	}

	public final void onClick(View v)
	{
		this.paramResumeView.setVisibility(View.GONE);
		this.paramResumeButton.setOnClickListener(null);
		// The single "true" argument marks the resume choice; the Restart handler sends "false" to
		// the same callback.
		String[] paramList = { "true" };
		this.this$1.controller.CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", paramList);
		this.this$1.controller.applyImmersiveMode();
	}
}
