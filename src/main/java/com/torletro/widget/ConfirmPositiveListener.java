/*
 * Wraps the caller's OK listener for confirm dialogs. It runs that listener first when it is
 * non-null, then always closes the bridge's dialog, so the dialog stays open during the callback.
 */
package com.torletro.widget;

import android.view.View;

final class ConfirmPositiveListener implements View.OnClickListener {
    final DialogBridge owner;
    final View.OnClickListener listener;
    
    ConfirmPositiveListener(DialogBridge owner, View.OnClickListener listener) {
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
