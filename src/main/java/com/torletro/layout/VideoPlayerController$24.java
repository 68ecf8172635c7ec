/*
 * Subtitle dialog listener. The last item turns off the first subtitle track, any other item
 * selects its own track when it differs from the current one, and each item click dismisses the
 * dialog.
 */
package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.player.SubtitleInfo;

final class VideoPlayerController$24
	implements android.content.DialogInterface.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$24(VideoPlayerController videoplayercontroller)
	{
		controller = videoplayercontroller;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		boolean flag = true;
		if (i < 0)
			return;
		// The last entry is not a track; e.g. with four entries, position 3 disables track 0 and
		// records 3 as subtitleIndex.
		if (i == -1 + controller.subtitleList.size())
		{
			controller.player.selectTimedTextTrack2(((SubtitleInfo)controller.subtitleList.get(0)).trackId, false);
			controller.subtitleIndex = i;
		} else
		{
			controller.selectedSubtitleIndex = i;
			if (i >= controller.subtitleList.size())
				flag = false;
			if (controller.subtitleIndex != controller.selectedSubtitleIndex && controller.player.selectTimedTextTrack2(((SubtitleInfo)controller.subtitleList.get(controller.selectedSubtitleIndex)).trackId, flag))
				controller.subtitleIndex = controller.selectedSubtitleIndex;
		}
		dialoginterface.dismiss();
	}
}
