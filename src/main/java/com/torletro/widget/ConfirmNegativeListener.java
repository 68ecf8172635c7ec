/*
 * Wraps the caller's Cancel listener for confirm dialogs. It runs that listener first when it is
 * non-null, then always closes the bridge's dialog, so the dialog is still open while the callback
 * runs.
 */
package com.torletro.widget;

import android.view.View;

final class ConfirmNegativeListener implements View.OnClickListener {
    
    final DialogBridge owner;
    final View.OnClickListener listener;
    
    ConfirmNegativeListener(DialogBridge owner, View.OnClickListener listener) {
        this.owner    = owner;
        this.listener = listener;
    }
    
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
        owner.dismissDialog();
    }
}
