/*
 * Runnable that only logs "resetUI" under the controller's log tag and changes no UI or state.
 */
package com.torletro.layout;

import android.util.Log;

final class VideoPlayerController$28 implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$28(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		Log.i(VideoPlayerController.TAG3, "resetUI");
	}
}
