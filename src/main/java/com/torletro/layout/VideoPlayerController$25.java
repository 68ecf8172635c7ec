/*
 * Listens for the overlay view being drawn and posts a player UI refresh to the UI thread through
 * runOnUiThread.
 */
package com.torletro.layout;

import com.torletro.media.video.VideoOverlayView;

final class VideoPlayerController$25
	implements VideoOverlayView.OnDrawnListener
{
	final VideoPlayerController controller;

	VideoPlayerController$25(VideoPlayerController videoplayercontroller)
	{
		controller = videoplayercontroller;
	}

	@Override
	public final void OnDrawn(VideoOverlayView videooverlayview)
	{
		controller.runOnUiThread(new VideoPlayerController$25$1(this));
	}
}
