/*
 * A dialog using R.style.Dialog that closes on back and swallows the first press of the search and
 * menu keys.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.torletro.powerdvd.PDA111031_01.R;

/**
 * Keeps a static reference to the current dialog, cleared when the dialog
 * gets stopped.
 */
public class BlockingDialog extends Dialog {
	static final String TAG = BlockingDialog.class.getSimpleName();
	static BlockingDialog current = null;

	public BlockingDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	public void onBackPressed() {
		this.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs after super.onStop(), so later dismissCurrent calls and click forwarders find no
		// dialog.
		current = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of either key is consumed; auto-repeats, where getRepeatCount() >
		// 0, go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public static void dismissCurrent() {
		if (current != null) {
			current.dismiss();
		}
	}
}
