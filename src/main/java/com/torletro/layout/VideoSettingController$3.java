package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

/**
 * Listens on the over-5-minutes option. When it becomes checked, it stores 300, which equals the
 * 5*60 that VideoSettingController$6 maps back to this option. Unchecking writes nothing.
 */
final class VideoSettingController$3 implements CompoundButton.OnCheckedChangeListener {

	VideoSettingController$3(VideoSettingController controller, VideoPositionPreferences videoPrefs) {
		this.controller = controller;
		this.videoPrefs = videoPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			videoPrefs.setResumeVideoMinimumDuration(300L);
		}
	}

	final VideoSettingController controller;
	final VideoPositionPreferences videoPrefs;
}
