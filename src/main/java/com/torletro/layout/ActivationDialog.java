/*
 * Shows an activation-code dialog and checks what the user typed. On confirm, the text of every
 * field in the dialog's input row is joined into one string and passed to
 * ProductActivation.validateCode. A non-negative result marks the product activated and calls the
 * listener. Any other result opens a fresh dialog with an error message. This repeats until a code
 * passes or the user cancels.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.huf4android.ActivateDialogBuilder;
import com.torletro.huf4android.App;
import com.torletro.huf4android.KeyBlockingDialog;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ProductActivation;

public class ActivationDialog {

	static final String TAG = ActivationDialog.class.getSimpleName();

	/**
	 * A null context shows nothing and returns quietly. A null listener throws
	 * IllegalArgumentException before any dialog is built.
	 */
	public static void showActivationDialog(final Context context, final ActivationListener l, String msg, boolean isError) {
		if (context == null)
			return;
		if (l == null)
			throw new IllegalArgumentException("Argument is missed");

		final ActivateDialogBuilder builder = new ActivateDialogBuilder(context);
		builder.message = msg;
		builder.messageIsError = isError;
		builder.negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		builder.positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The cast assumes the builder's createDialog returns a KeyBlockingDialog. The
				// fields are read from that dialog's own view tree after dismiss.
				KeyBlockingDialog kbDialog = (KeyBlockingDialog) dialog;
				LinearLayout parentView = (LinearLayout) kbDialog.findViewById(R.id.linearLayoutEditText);
				int childNum = parentView.getChildCount();
				String result = "";
				// Fields are joined in child order. For example, "AB12", "CD34" and "EF56" give
				// "AB12CD34EF56". Every child is cast to EditText, so the container may hold only
				// EditText views.
				for (int i = 0; i < childNum; ++i) {
					EditText v = (EditText) parentView.getChildAt(i);
					CharSequence c = v.getEditableText();
					result += c.toString();
				}
				Log.d(TAG, "close AD value length = " + result.length());
				int errorCode = ProductActivation.validateCode(result);
				// Any result of zero or more counts as valid. Only negative codes reach the retry
				// branch.
				if (errorCode >= 0) {
					Log.d(TAG, "close AD result = " + errorCode);
					ProductActivation.setActivated(true);
					l.onActivated();
				} else {
					// The retry reuses the same context and listener and flags the message as an
					// error.
					showActivationDialog(context, l, App.getResString(R.string.You_did_not_enter_a_valid_serial_number_Please_re_enter_the_number), true);
				}
			}
		};
		builder.createDialog().show();
	}

}
