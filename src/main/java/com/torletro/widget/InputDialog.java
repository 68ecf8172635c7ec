/*
 * Dialog themed with R.style.Dialog that reports a back press to its host and to an optional
 * DismissListener before closing itself, and that swallows the first press of the Menu and Search
 * keys.
 */
package com.torletro.widget;

import android.app.Dialog;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;

public final class InputDialog extends Dialog {
    private HufHost host;
    private boolean editable;
    DismissListener dismissListener;
    
    public InputDialog(HufHost host)
    {
        super(host, R.style.Dialog);
        this.host = host;
    }
    
    @Override
    public final void onBackPressed()
    {
        // When editable, the text of every EditText in linearLayoutEditText is joined in child
        // order with no separator and sent as the single argument to the JS cancel callback; for
        // example "ab" and "cd" give "abcd". Every child must be an EditText for the cast to hold.
        if(editable) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutEditText);
            final int n = layout.getChildCount();
            
            String args = "";
            
            for(int idx =0; idx < n; idx++)
            {
                EditText edit = (EditText)layout.getChildAt(idx);
                Editable and = edit.getEditableText();
                args += and.toString();
            }
            
            String jsFuncParameter[] = {args};
            
            HufHost.callJSFunction(host, "huf.pal.onDlgCancelCallback", jsFuncParameter);
        }

        if(dismissListener != null)
            dismissListener.onDismiss();

        dismiss();
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                // Only the first event of a press is consumed; repeated events fall through to the
                // default handling.
                if(event.getRepeatCount() == 0)
                    return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
