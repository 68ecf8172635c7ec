/*
 * Click handler that hides the menu first. If the isIAPAdClose preference is set, it notifies the
 * controller of a purchase with true. Otherwise, if the product is not activated, it shows the
 * activation dialog asking for a serial number, passing the controller's seekHandler. If neither
 * condition holds, only the menu is hidden.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;

final class VideoPlayerController$51 implements View.OnClickListener
{
	final VideoPlayerController controller;

	VideoPlayerController$51(VideoPlayerController controller)
	{
		this.controller = controller;
	}

	public final void onClick(View v)
	{
		this.controller.hideMenu();
		if (ApplicationPreferences.getInstance(this.controller).isIAPAdClose())
			this.controller.notifyDtsPurchase(true);
		else if (!ProductActivation.isActivated()) {
			ActivationDialog.showActivationDialog(this.controller, this.controller.seekHandler, App.getResString(R.string.Please_enter_your_serial_number), false);
		}
	}
}
