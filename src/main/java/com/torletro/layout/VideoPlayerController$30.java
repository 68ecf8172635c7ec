/*
 * Updates the playback time display when run. The current-position and duration texts are set from
 * preformatted strings, and both seek bars are moved to match a progress fraction. Nothing happens
 * when the player UI view is null.
 */
package com.torletro.layout;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$30 implements Runnable
{
	final VideoPlayerController controller;
	final String posString;
	final String durationString;
	final String progressString;

	VideoPlayerController$30(VideoPlayerController controller, String posString, String durationString, String progressString)
	{
		this.controller = controller;
		this.posString = posString;
		this.durationString = durationString;
		this.progressString = progressString;
	}

	public final void run()
	{
		if (this.controller.playerUiView != null)
		{
			// timeUpdated is set even while the user is seeking, so the controller records that an
			// update arrived though the display stays unchanged.
			controller.timeUpdated = true;
			// Skipping the update while the user seeks keeps the texts and seek bars from being
			// moved under the user's drag.
			if (!controller.userSeeking)
			{
				TextView textViewProgress = (TextView)controller.playerUiView.findViewById(R.id.textViewCurrent);
				if (textViewProgress != null)
				{
					textViewProgress.setText(this.posString);
				}
				TextView textViewDuration = (TextView)controller.playerUiView.findViewById(R.id.textViewDuration);
				if (textViewDuration != null)
				{
					textViewDuration.setText(this.durationString);
				}
				try
				{
					// progressString is a fraction of the duration: 0.25 with a seek bar max of
					// 1000 gives setProgress(250). A non-numeric string or a missing seek bar view
					// ends in the catch, which only logs.
					double progress = (Double.valueOf(this.progressString)).doubleValue();
					controller.seekBar = ((SeekBar)controller.playerUiView.findViewById(R.id.seekBar));
					controller.seekBar.setProgress((int)(progress * controller.seekBar.getMax()));
					controller.simpleSeekBar = ((SeekBar)controller.playerUiView.findViewById(R.id.simpleSeekBar));
					controller.simpleSeekBar.setProgress((int)(progress * controller.simpleSeekBar.getMax()));
				}
				catch (Exception e)
				{
					Log.e(VideoPlayerController.TAG3, "Cannot setTime", e);
				}
			}
		}
	}
}
