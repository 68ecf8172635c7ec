/*
 * Broadcast receiver that, on any intent it receives, reads the current volume level from the
 * controller and redraws the volume button icon to match. The intent's contents are not read.
 */
package com.torletro.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class VideoPlayerController$3 extends BroadcastReceiver
{
	final VideoPlayerController controller;

	VideoPlayerController$3(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void onReceive(Context context, Intent intent)
	{
		this.controller.setVolumeIcon(this.controller.volumeButton, this.controller.getVolumeLevel());
	}
}
