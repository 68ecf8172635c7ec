/*
 * Forwards a click on the video settings back button to exitPage, which pops the page.
 */
package com.torletro.layout;

import android.view.View;

final class VideoSettingController$1 implements View.OnClickListener {

	VideoSettingController$1(VideoSettingController controller) {
		this.controller = controller;
	}

	public final void onClick(View arg0) {
		controller.exitPage();
	}

	final VideoSettingController controller;
}
