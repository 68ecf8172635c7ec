/*
 * Forwards a view click to the builder's negative listener as a BUTTON_NEGATIVE click on
 * BlockingDialog.current, which is null once that dialog has stopped.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class AlertBuilder$2 implements View.OnClickListener {
	final AlertBuilder owner;

	AlertBuilder$2(AlertBuilder alertBuilder) {
		owner = alertBuilder;
	}

	@Override
	public final void onClick(View v) {
		owner.negativeListener.onClick(BlockingDialog.current, DialogInterface.BUTTON_NEGATIVE);
	}
}
