/*
 * Dialog that reports being closed through the builder's negative listener: cancel() and the back
 * key both call negativeListener with BUTTON_NEGATIVE before the dialog closes. The back key does
 * nothing until a caller assigns the public activity field. The first press of the search or menu
 * key is consumed.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.torletro.powerdvd.PDA111031_01.R;

final public class CustomDialog extends Dialog {
    public boolean canDismiss;
    public Activity activity;
    
    private DialogBuilder builder;
    
    public CustomDialog(Context context, DialogBuilder builder) {
        super(context, R.style.Dialog);
        this.builder = builder;
    }

    @Override
    public final void cancel() {
        // The listener runs first; if the builder has none set, this throws before super.cancel()
        // is reached.
        builder.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        super.cancel();
    }
    
    @Override
    public final void onBackPressed() {
        // With no activity set, the back key is ignored and the dialog stays shown.
        if(activity != null) {
            builder.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            dismiss();
        }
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
}
