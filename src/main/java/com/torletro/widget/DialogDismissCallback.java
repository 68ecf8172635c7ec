/*
 * Dismiss hook that ShowDialogTask attaches only when a Cancel button exists. It sends that
 * button's index to the JavaScript callback huf.pal.onDlgJAVACallback and clears the bridge's
 * dialog field.
 */
package com.torletro.widget;

import com.torletro.huf4android.HufHost;

final class DialogDismissCallback implements DismissListener {

    final DialogBridge owner;
    DialogDismissCallback(DialogBridge owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onDismiss() {
        if (owner.cancelIndex >= 0) {
            String[] args = { String.valueOf(owner.cancelIndex) };
            HufHost.callJSFunction(owner.host, "huf.pal.onDlgJAVACallback", args);
            owner.dialog = null;
        }
    }
}
