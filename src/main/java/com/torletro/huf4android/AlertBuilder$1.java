/*
 * Forwards a view click to the builder's positive listener as a BUTTON_POSITIVE click on
 * BlockingDialog.current, which is null once that dialog has stopped.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class AlertBuilder$1 implements View.OnClickListener {
	final AlertBuilder owner;

	AlertBuilder$1(AlertBuilder alertBuilder) {
		owner = alertBuilder;
	}

	@Override
	public final void onClick(View v) {
		owner.positiveListener.onClick(BlockingDialog.current, DialogInterface.BUTTON_POSITIVE);
	}
}
