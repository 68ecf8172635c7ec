/*
 * Selects the radio button that matches a stored resume minimum duration, so the video settings
 * page opens showing the saved choice. The value is captured at construction, and the runnable is
 * posted to the UI thread by activate.
 */
package com.torletro.layout;

import android.widget.RadioButton;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoSettingController$6 implements Runnable {
	VideoSettingController$6(VideoSettingController controller, long param) {
		this.controller = controller;
		resumeMinimumDuration = param;
	}

	public final void run() {
		// Any negative value selects the no-save option, not only the -1 written by
		// VideoSettingController$2.
		if (resumeMinimumDuration < 0) {
			RadioButton radioOption = (RadioButton) controller.getRootView().findViewById(R.id.OptionNoSaveResume);
            if (radioOption != null)
                radioOption.setChecked(true);
		}
		else if (resumeMinimumDuration == 5*60) {
			RadioButton radioOption = (RadioButton) controller.getRootView().findViewById(R.id.OptionOver5Minutes);
            if (radioOption != null)
                radioOption.setChecked(true);
		}
		else if (resumeMinimumDuration == 15*60) {
			RadioButton radioOption = (RadioButton) controller.getRootView().findViewById(R.id.OptionOver15Minutes);
            if (radioOption != null)
                radioOption.setChecked(true);
		}
		else if (resumeMinimumDuration == 30*60) {
			RadioButton radioOption = (RadioButton) controller.getRootView().findViewById(R.id.OptionOver30Minutes);
            if (radioOption != null)
                radioOption.setChecked(true);
		}
	}

	final VideoSettingController controller;
	final long resumeMinimumDuration;

}
