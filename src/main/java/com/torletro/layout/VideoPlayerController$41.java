/*
 * Permission callback that starts playback of a given file once the storage permission request is
 * settled. Both callbacks build a PlaybackStarter from the file path, title, URL, media type,
 * subtitle and extra captured at construction. They post that starter to the controller's handler
 * rather than running it directly.
 */
package com.torletro.layout;

import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;

final class VideoPlayerController$41
	implements PermissionCallback
{
	final VideoPlayerController controller;
	final String val$filePath;
	final String val$title;
	final String val$playUrl;
	final int val$mediaType;
	final String val$subtitle;
	final String val$extra;

	VideoPlayerController$41(VideoPlayerController controller, String filePath, String title, String playUrl, int mediaType, String subtitle, String extra)
	{
		this.controller = controller;
		this.val$filePath = filePath;
		this.val$title = title;
		this.val$playUrl = playUrl;
		this.val$mediaType = mediaType;
		this.val$subtitle = subtitle;
		this.val$extra = extra;
	}

	public final void onPermissionGranted()
	{
		this.controller.mHandler.post(new PlaybackStarter(controller, this.val$filePath, this.val$title, this.val$playUrl, this.val$mediaType, this.val$subtitle, this.val$extra));
	}

	/**
	 * Playback is posted right away unless the user must go to settings, which is when a rationale
	 * is requested and storage permission is still missing.
	 */
	public final void onPermissionResult(boolean shouldShowRationale)
	{
		final PlaybackStarter playbackStarter = new PlaybackStarter(controller, this.val$filePath, this.val$title, this.val$playUrl, this.val$mediaType, this.val$subtitle, this.val$extra);
		boolean hasRequiredPermission = PermissionHelper.hasPermission(PermissionType.STORAGE, this.controller);
		if (shouldShowRationale && !hasRequiredPermission)
		{
			// In that case the controller waits for an activity result with the starter registered
			// as its result listener. The settings dialog also gets a runnable that posts the same
			// starter.
			this.controller.awaitingActivityResult = true;
			this.controller.setOnActivityResultListener(playbackStarter);
			this.controller.showGoToSettingsDialog(PermissionType.STORAGE, new VideoPlayerController$41$1(this, playbackStarter));
		}
		else
		{
			this.controller.mHandler.post(playbackStarter);
		}
	}
}
