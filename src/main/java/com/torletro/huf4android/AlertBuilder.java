/*
 * A plain holder whose package-visible fields are set directly. The AlertBuilder$1 and
 * AlertBuilder$2 click forwarders read positiveListener and negativeListener from it.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Holds the settings used to build an alert dialog.
 */
public final class AlertBuilder {

	String title = null;
	String message = null;
	/**
	 * Button texts default to empty strings, while title and message default to null.
	 */
	String positiveText = "";
	String negativeText = "";
	String neutralText = "";
	int iconId = 0;

	Context context = null;
	DialogInterface.OnClickListener positiveListener = null;
	DialogInterface.OnClickListener negativeListener = null;

	public AlertBuilder(Context context) {
		this.context = context;
	}
}
