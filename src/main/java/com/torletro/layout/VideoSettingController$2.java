package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

/**
 * Listens on the no-save-resume option. When it becomes checked, it stores -1 as the resume video
 * minimum duration. VideoSettingController$6 maps any negative value back to this option.
 * Unchecking is ignored.
 */
final class VideoSettingController$2 implements CompoundButton.OnCheckedChangeListener {

	VideoSettingController$2(VideoSettingController controller, VideoPositionPreferences videoPrefs) {
		this.controller = controller;
		this.videoPrefs = videoPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			videoPrefs.setResumeVideoMinimumDuration(-1L);
		}
	}

	final VideoSettingController controller;
	final VideoPositionPreferences videoPrefs;
}
