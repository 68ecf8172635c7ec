/*
 * Forwards a click on the view it is attached to into the controller's exitPage, which pops the
 * current page.
 */
package com.torletro.layout;

import android.view.View;

final class BackgroundSettingController$1 implements View.OnClickListener {

	BackgroundSettingController$1(BackgroundSettingController controller) {
		this.controller = controller;
	}

	public final void onClick(View arg0) {
		controller.exitPage();
	}

	final BackgroundSettingController controller;
}
