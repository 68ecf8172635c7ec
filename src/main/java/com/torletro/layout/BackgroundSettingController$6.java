/*
 * Handles the wood option of the background group. When checked, it stores -1 as the background
 * id, which BackgroundSettingController.getBGDrawable turns into R.drawable.medialocation_bg.
 * Because the id is -1, loadBaс
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.ApplicationPreferences;

final class BackgroundSettingController$6 implements CompoundButton.OnCheckedChangeListener {

	BackgroundSettingController$6(BackgroundSettingController controller, ApplicationPreferences appPrefs) {
		this.controller = controller;
		this.appPrefs = appPrefs;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && appPrefs != null) {
			// A value of -1 also makes BaseController.loadBackground hide the dark mask on the
			// setting pages, so this reload removes the mask.
			appPrefs.setBackgroundID(-1);
	        if (controller.mHufHost != null && controller.mHufHost.getLayoutManager() != null)
	        	controller.mHufHost.getLayoutManager().reloadBG();
	    }
	}

	final BackgroundSettingController controller;
	final ApplicationPreferences appPrefs;
}
