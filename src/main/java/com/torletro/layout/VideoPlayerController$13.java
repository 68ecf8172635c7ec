/*
 * Subtitle checkbox listener bound to one list position. When checked, it turns off the previously
 * selected timed text track, turns on the new one, and adjusts the video overlay for that subtitle
 * kind.
 */
package com.torletro.layout;

import android.util.Log;
import android.widget.CompoundButton;

import com.torletro.player.SubtitleInfo;

final class VideoPlayerController$13
	implements CompoundButton.OnCheckedChangeListener
{
	final VideoPlayerController controller;
	final int index;

	VideoPlayerController$13(VideoPlayerController paramVideoPlayerController, int paramInt)
	{
		this.controller = paramVideoPlayerController;
		this.index = paramInt;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		if (isChecked) 
		{
			Log.d(VideoPlayerController.TAG3, "setOnSubtitleSelected index = " + this.index);
			// Only positions below size minus one are passed to the player; e.g. with four
			// entries, positions 0 to 2 are tracks and position 3 is not.
			if (this.controller.subtitleList != null && this.controller.subtitleList.size() - 1 > this.controller.selectedSubtitleIndex)
				this.controller.player.selectTimedTextTrack2(((SubtitleInfo)this.controller.subtitleList.get(this.controller.selectedSubtitleIndex)).trackId, false);

			if (this.controller.subtitleList != null && this.controller.subtitleList.size() - 1 > this.index)
			{
				this.controller.selectedSubtitleIndex = this.index;
				this.controller.player.selectTimedTextTrack2(((SubtitleInfo)this.controller.subtitleList.get(this.controller.selectedSubtitleIndex)).trackId, true);


				if(this.controller.videoView != null)
				{
					// A true result leaves the overlay unstretched with zero bottom padding;
					// otherwise the overlay is stretched and the normal padding is applied.
					boolean stretch = this.controller.isSubStationAlphaSubtitle(this.index);
					if(stretch)
					{
						this.controller.videoView.setOverlayStretched(false);
						this.controller.setSubtitlePaddingBottom(0f);
					}
					else
					{
						this.controller.videoView.setOverlayStretched(true);
						this.controller.updateSubtitlePadding();
					}
				}
			}
			
			// Recorded even for the last position, which only switches the previous track off.
			this.controller.subtitleIndex = this.index;
		}
	}
}
