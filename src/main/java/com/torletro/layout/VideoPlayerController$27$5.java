/*
 * Handles the Restart button on the resume overlay. It hides the overlay and detaches its listener
 * from the button, then reports the choice to the JavaScript side and reapplies immersive mode.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.Button;

final class VideoPlayerController$27$5
	implements View.OnClickListener
{
	final VideoPlayerController$27 this$1;
	final View paramResumeView;
	final Button paramRestartButton;

	VideoPlayerController$27$5(VideoPlayerController$27 outer, View resumeView, Button restartButton)
	{
		this.this$1 = outer;
		this.paramResumeView = resumeView;
		this.paramRestartButton = restartButton;
	}

	public final void onClick(View v)
	{
		this.paramResumeView.setVisibility(View.GONE);
		this.paramRestartButton.setOnClickListener(null);
		// The single "false" argument marks the restart choice; the Resume handler sends "true" to
		// the same callback.
		String[] paramList = { "false" };
		this.this$1.controller.CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", paramList);
		this.this$1.controller.applyImmersiveMode();
	}
}
