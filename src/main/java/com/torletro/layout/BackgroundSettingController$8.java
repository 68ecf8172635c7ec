/*
 * Handles the golden-wheat option in the background group. Once checked, it writes
 * R.drawable.bg_golden_wheat to the application preferences and has the layout manager reload the
 * background. Unchecking is ignored, so only the option that gains the selection stores its id.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

final class BackgroundSettingController$8 implements CompoundButton.OnCheckedChangeListener {

	BackgroundSettingController$8(BackgroundSettingController controller, ApplicationPreferences appPrefs) {
		this.controller = controller;
		this.appPrefs = appPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && appPrefs != null) {
            appPrefs.setBackgroundID(R.drawable.bg_golden_wheat);
            // When the host has been released or has no layout manager, the reload is skipped. The
            // new id is then applied the next time the background is loaded.
            if (controller.mHufHost != null && controller.mHufHost.getLayoutManager() != null)
                controller.mHufHost.getLayoutManager().reloadBG();
        }
	}

	final BackgroundSettingController controller;
	final ApplicationPreferences appPrefs;
}
