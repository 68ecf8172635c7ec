/*
 * Dialog button listener reached through the ad dialog runnable. It dismisses the dialog first and
 * then asks the controller to close the player.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class VideoPlayerController$2$1 implements
		android.content.DialogInterface.OnClickListener {
	final VideoPlayerController$2 owner;

	VideoPlayerController$2$1(VideoPlayerController$2 videoplayercontroller2) {
		owner = videoplayercontroller2;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
		owner.controller.closePlayer();
	}
}
