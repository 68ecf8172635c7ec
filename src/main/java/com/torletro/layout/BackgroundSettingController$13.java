/*
 * Reacts to one background radio button becoming checked. It saves
 * R.drawable.bg_above_the_atmosphere as the preferred background, then asks the layout manager to
 * redraw the background. Events with isChecked false are ignored, which keeps the button that
 * loses the selection from overwriting the new choice.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

final class BackgroundSettingController$13 implements CompoundButton.OnCheckedChangeListener {

	BackgroundSettingController$13(BackgroundSettingController controller, ApplicationPreferences appPrefs) {
		this.controller = controller;
		this.appPrefs = appPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && appPrefs != null) {
            appPrefs.setBackgroundID(R.drawable.bg_above_the_atmosphere);
            // The null checks cover a released controller, whose host is null, and a host with no
            // layout manager. In either case the preference is still saved above.
            if (controller.mHufHost != null && controller.mHufHost.getLayoutManager() != null)
                controller.mHufHost.getLayoutManager().reloadBG();
        }
	}

	final BackgroundSettingController controller;
	final ApplicationPreferences appPrefs;
}
