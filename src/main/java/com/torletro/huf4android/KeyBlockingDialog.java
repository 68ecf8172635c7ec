/*
 * Dialog using the app's Dialog style that closes on back and swallows menu and search key
 * presses.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import com.torletro.powerdvd.PDA111031_01.R;

public final class KeyBlockingDialog extends Dialog
{
	Button buttonOne;
	Button buttonTwo;

	public KeyBlockingDialog(Context context)
	{
		super(context, R.style.Dialog);
	}

	@Override
	public final void onBackPressed()
	{
		dismiss();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only a first, non-repeated menu or search press is consumed; repeats and other keys go
		// to the default Dialog handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
			return true;
		else return super.onKeyDown(keyCode, event);
	}
}
