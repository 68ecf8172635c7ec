/*
 * Seek bar listener that turns user drags into player seeks and reports each drag phase to
 * JavaScript. Drag start shows the controls and clears pendingPlay. Each user move seeks, or
 * defers a seek, and updates the current time label. Drag end restarts playback or leaves it
 * paused. For streaming URLs the bar only reports to JavaScript and no local seek happens.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_01.R;

final class VideoPlayerController$18
	implements android.widget.SeekBar.OnSeekBarChangeListener
{
	final VideoPlayerController controller;

	VideoPlayerController$18(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int paramInt, boolean flag)
	{
		// flag is the SeekBar fromUser argument, so progress changes made by code are ignored.
		if (flag)
		{
			double d = paramInt / controller.maxSeekProgress;
			String as[] = new String[2];
			as[0] = String.valueOf(d);
			if (controller.streamingUrl)
					as[1] = "true";
			else
					as[1] = "false";

			controller.CallJSFunction("huf.pal.VideoPlayer.isSeeking", as);
			if (!controller.streamingUrl)
			{
				int j = controller.getDuration();
				// The ratio is scaled by the duration and clamped to 0..duration; e.g. a ratio of
				// 0.25 with a 120000 ms duration gives k = 30000.
				int k = Math.max(0, Math.min(j, (int)(d * (double)j)));
				if (controller.seekDeferred)
				{
					// While seeks are deferred, the target is only remembered and not applied.
					controller.deferredSeekPosition = k;
				} else
				{
					if (controller.getCurState() == PlayerState.PLAYING)
					{
						// A playing video is paused before the seek; changePlayBtnStatus is
						// cleared first and is set back in onStopTrackingTouch.
						controller.changePlayBtnStatus = false;
						controller.pauseVideo(false, true);
					}
					controller.seekTo(k, true);
				}
				TextView textview = (TextView)controller.playerUiView.findViewById(R.id.textViewCurrent);
				if (textview != null)
				{
					// Formats k as m:ss under an hour and h:mm:ss otherwise; e.g. 65000 ms gives
					// 1:05 and 3725000 ms gives 1:02:05.
					int l = k / 1000 / 60;
					int j1 = l / 60;
					int k1 = l % 60;
					int l1 = k / 1000 % 60;
					String s1;
					if (j1 == 0)
					{
						StringBuilder stringbuilder = (new StringBuilder()).append(k1).append(":");
						String s2;
						if (l1 > 9)
							s2 = Integer.valueOf(l1).toString();
						else
							s2 = (new StringBuilder()).append("0").append(l1).toString();
						s1 = stringbuilder.append(s2).toString();
					} else
					{
						StringBuilder stringbuilder1 = (new StringBuilder()).append(j1).append(":");
						String s3;
						if (k1 > 9)
							s3 = Integer.valueOf(k1).toString();
						else
							s3 = (new StringBuilder()).append("0").append(k1).toString();
						StringBuilder stringbuilder2 = stringbuilder1.append(s3).append(":");
						String s4;
						if (l1 > 9)
							s4 = Integer.valueOf(l1).toString();
						else
							s4 = (new StringBuilder()).append("0").append(l1).toString();
						s1 = stringbuilder2.append(s4).toString();
					}
					textview.setText(s1);
				}
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
		controller.seekDone = false;
		controller.pendingPlay = false;
		String as[] = new String[2];
		as[0] = String.valueOf(seekbar.getProgress() / controller.maxSeekProgress);
		as[1] = "false";

		controller.CallJSFunction("huf.pal.VideoPlayer.startSeeking", as);
		controller.setControlsVisible(true);
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
		String as[] = new String[1];
		if (controller.streamingUrl)
			as[0] = "true";
		else
			as[0] = "false";
		controller.CallJSFunction("huf.pal.VideoPlayer.endSeeking", as);
		if (!controller.streamingUrl)
		{
			boolean flag;
			if (controller.getCurState() == PlayerState.PLAYBACK_COMPLETED)
				flag = true;
			else
				flag = false;
			if (flag)
				controller.togglePlayPause(true);

			// A paused video whose pause button is still visible is resumed, unless playback had
			// completed, a case togglePlayPause has already handled.
			if ((controller.getCurState() == PlayerState.PAUSED) && (((ImageButton)controller.playerUiView.findViewById(R.id.ImageButtonPause)).getVisibility() == View.VISIBLE) && !flag)
			{
				controller.pendingPlay = true;
				controller.playPauseVideo(false);
			}
			controller.changePlayBtnStatus = true;
			if (controller.isControlBarShowUp())
				controller.setControlsVisible(false);
		} else
		{
			controller.showControlsOrAd();
		}
	}
}
