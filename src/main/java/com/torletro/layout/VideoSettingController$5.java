package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

/**
 * Listens on the over-30-minutes option. When checked, it writes 1800 as the resume minimum
 * duration, equal to the 30*60 that VideoSettingController$6 compares against. Unchecking leaves
 * the preference unchanged.
 */
final class VideoSettingController$5 implements CompoundButton.OnCheckedChangeListener {
	
	VideoSettingController$5(VideoSettingController controller, VideoPositionPreferences videoPrefs) {
		this.controller = controller;
		this.videoPrefs = videoPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			videoPrefs.setResumeVideoMinimumDuration(1800L);
		}
	}

	final VideoSettingController controller;
	final VideoPositionPreferences videoPrefs;
}
