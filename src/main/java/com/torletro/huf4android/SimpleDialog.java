/*
 * One-button dialog whose okButton is set from outside. The back key always dismisses it and calls
 * no listener.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import com.torletro.powerdvd.PDA111031_01.R;

public final class SimpleDialog extends Dialog{
    Button okButton;
    
    public SimpleDialog(Context context) {
        super(context, R.style.Dialog);
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // Swallow the first press of the search and menu keys.
      if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
          && event.getRepeatCount() == 0) {
              return true;
      }
      return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onBackPressed() {
        // No activity check or callback comes before this, unlike the other dialogs.
        dismiss();
    }
}
