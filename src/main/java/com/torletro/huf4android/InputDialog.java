/*
 * Text-entry dialog whose buttons, field and activity are set from outside the class. The back key
 * closes it only once an activity is set. When sendCancelCallback is true, it first passes the
 * current text to the host's script function huf.pal.onDlgCancelCallback. The first press of the
 * search or menu key is consumed.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.torletro.powerdvd.PDA111031_01.R;

final public class InputDialog extends Dialog {
    Button cancelButton;
    Button okButton;
    EditText inputField;
    Activity activity;
    boolean sendCancelCallback;
    
    public InputDialog(Context context) {
        super(context, R.style.Dialog);
    }
    
    public final String getInputText() {
        return inputField.getText().toString();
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
        if(activity != null) {
            if(sendCancelCallback) {
                // The cast needs the activity to implement HufHost; the typed text is sent as the
                // only argument.
                String[] params = {getInputText()};
                ((HufHost)activity).CallJSFunction("huf.pal.onDlgCancelCallback", params);
            }
            dismiss();
        }
    }
}
