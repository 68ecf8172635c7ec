/*
 * Click handler for buttons built by ShowDialogTask. It closes the dialog, then sends the button's
 * zero-based index, as a string, to the JavaScript callback huf.pal.onDlgJAVACallback.
 */
package com.torletro.widget;

import android.view.View;

final class ShowDialogButtonListener implements View.OnClickListener {

    final ShowDialogTask task;
    final String index;
    
    ShowDialogButtonListener(ShowDialogTask task, String index) {
        this.task  = task;
        this.index = index;
    }
    
    @Override
    public void onClick(View v) {
        task.owner.dismissDialog();
        String[] args = { index };
        task.owner.host.CallJSFunction("huf.pal.onDlgJAVACallback", args);
    }
}
