package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

/**
 * Listens on the over-15-minutes option. Once checked, it saves 900, the 15*60 that
 * VideoSettingController$6 matches to restore this selection. An unchecking event is ignored.
 */
final class VideoSettingController$4 implements CompoundButton.OnCheckedChangeListener {
	
	VideoSettingController$4(VideoSettingController controller, VideoPositionPreferences videoPrefs) {
		this.controller = controller;
		this.videoPrefs = videoPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			videoPrefs.setResumeVideoMinimumDuration(900L);
		}
	}

	final VideoSettingController controller;
	final VideoPositionPreferences videoPrefs;
}
