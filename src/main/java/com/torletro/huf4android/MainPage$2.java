package com.torletro.huf4android;

import android.content.DialogInterface;

import com.torletro.powerdvd.PDA111031_01.R;

/**
 * "No" on the welcome dialog: shows a follow-up welcome with only an OK button, then closes the
 * first dialog.
 */
final class MainPage$2 implements DialogInterface.OnClickListener {
	final MainPage page;

	MainPage$2(MainPage page) {
		this.page = page;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String okStr = this.page.getString(R.string.OK);
		this.page.getHufPalCore().showWelcomeNativeDialogJAVA(this.page.getString(R.string.Welcome_to_PowerDVD_Mobile),
				this.page.getString(R.string.KeepUsing), "true", "false", okStr, null, true);
		dialog.dismiss();
	}
}
