/*
 * Starts casting the current video. It resolves a play-to URL for the media path and, if one is
 * found, pauses local playback and launches CastMainActivity with the file's details and current
 * position.
 */
package com.torletro.layout;

import android.content.Intent;
import android.view.View;

import com.torletro.mediacloud.model.MediaType;
import com.torletro.util.cast.CastHelper;
import com.torletro.util.cast.CastMainActivity;

final class VideoPlayerController$4 implements View.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$4(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void onClick(View view)
	{
		String playToUrl = CastHelper.getLocalPlayToUrlFromDMS(this.controller, this.controller.mediaPath, MediaType.Video);
		// A null or empty URL means there is nothing to cast, so the click is ignored.
		if (playToUrl != null && playToUrl.length() != 0)
		{
			this.controller.seekFromDialog = true;
			this.controller.pauseVideo(false, true);
			Intent intent = new Intent(this.controller, CastMainActivity.class);
			intent.putExtra("mediaType", MediaType.Video.value);
			intent.putExtra("playToUrl", playToUrl);
			intent.putExtra("filePath", this.controller.mediaPath);
			intent.putExtra("title", this.controller.fileNameText.getText());
			intent.putExtra("duration", this.controller.getDuration());
			// progress is the seek bar position, not a time in milliseconds.
			intent.putExtra("progress", this.controller.seekBar.getProgress());
			// Request code 110 identifies this launch when its result comes back to the
			// controller's onActivityResult.
			this.controller.startActivityForResult(intent, 110);
		}
	}
}
