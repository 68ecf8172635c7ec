/*
 * Audio track dialog listener. Item clicks record the choice, switch the player only if it differs
 * from the current track, and dismiss the dialog.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class VideoPlayerController$23
	implements android.content.DialogInterface.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$23(VideoPlayerController videoplayercontroller)
	{
		this.controller = videoplayercontroller;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Negative values are dialog buttons; they are ignored here and leave the dialog open.
		if (i >= 0)
		{
			controller.selectedAudioIndex = i;
			if (controller.audioTrackIndex != controller.selectedAudioIndex && controller.player.selectAudioTrack(((Integer)controller.audioTrackList.get(controller.selectedAudioIndex)).intValue()))
			{
				controller.audioTrackIndex = controller.selectedAudioIndex;
			}
			dialoginterface.dismiss();
		}
	}
}
