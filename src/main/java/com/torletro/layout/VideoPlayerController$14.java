/*
 * Audio track radio listener for one list position. It records the choice and switches the player
 * to the matching track id from audioTrackList.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.player.PlayerState;

final class VideoPlayerController$14
	implements CompoundButton.OnCheckedChangeListener
{
	final VideoPlayerController controller;
	final int index;

	VideoPlayerController$14(VideoPlayerController paramVideoPlayerController, int paramInt)
	{
		this.controller = paramVideoPlayerController;
		this.index = paramInt;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		if (flag)
		{
			controller.selectedAudioIndex = index;
			// With no player, or after playback has completed, the choice is only stored as
			// audioTrackIndex; otherwise it is stored only if the player accepts the switch.
			if (controller.player == null || PlayerState.PLAYBACK_COMPLETED == controller.player.getState())
			{
				controller.audioTrackIndex = controller.selectedAudioIndex;
			} else
			if (controller.player.selectAudioTrack(((Integer)controller.audioTrackList.get(controller.selectedAudioIndex)).intValue()))
			{
				controller.audioTrackIndex = controller.selectedAudioIndex;
			}
		}
	}

}
