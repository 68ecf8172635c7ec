package com.torletro.huf4android;

import android.content.DialogInterface;

import com.torletro.layout.ActivationDialog;
import com.torletro.powerdvd.PDA111031_01.R;

/**
 * "Yes" on the welcome dialog: opens the serial number activation dialog with no follow-up action
 * on success.
 */
final class MainPage$3 implements DialogInterface.OnClickListener {
	final MainPage page;

	MainPage$3(MainPage page) {
		this.page = page;
	}

	@Override
	public final void onClick(DialogInterface arg0, int which) {
		ActivationDialog.showActivationDialog(this.page, this.page.noOpCallback,
				App.getResString(R.string.Please_enter_your_serial_number), false);
		arg0.dismiss();
	}
}
