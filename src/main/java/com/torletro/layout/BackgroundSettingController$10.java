/*
 * Listens on one background radio button and reacts only when the button becomes checked. When
 * that happens, it saves R.drawable.bg_silver_and_gold as the background preference and asks the
 * host's layout manager to reload the background. An unchecking event, which the previously
 * selected button of the group receives, is ignored.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

final class BackgroundSettingController$10 implements CompoundButton.OnCheckedChangeListener {

	BackgroundSettingController$10(BackgroundSettingController controller, ApplicationPreferences appPrefs) {
		this.controller = controller;
		this.appPrefs = appPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && appPrefs != null) {
			appPrefs.setBackgroundID(R.drawable.bg_silver_and_gold);
		    // The host is null after release and the layout manager may be absent, so the reload
		    // is skipped then; the saved id still takes effect on the next loadBackground.
		    if (controller.mHufHost != null && controller.mHufHost.getLayoutManager() != null)
		        controller.mHufHost.getLayoutManager().reloadBG();
        }
	}

	final BackgroundSettingController controller;
	final ApplicationPreferences appPrefs;
}
