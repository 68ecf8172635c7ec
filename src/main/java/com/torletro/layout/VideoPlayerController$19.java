/*
 * Volume button listener that asks the AudioManager to adjust the music stream by ADJUST_SAME with
 * FLAG_SHOW_UI. This shows the system volume panel without changing the level.
 */
package com.torletro.layout;

import android.media.AudioManager;
import android.view.View;

final class VideoPlayerController$19 implements View.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$19(VideoPlayerController videoplayercontroller)
	{
		controller = videoplayercontroller;
	}

	@Override
	public final void onClick(View paramView)
	{
		AudioManager audiomanager = (AudioManager)controller.getSystemService("audio");
		audiomanager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	}
}
