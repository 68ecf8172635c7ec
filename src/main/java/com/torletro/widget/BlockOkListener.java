/*
 * Click handler for the OK button of a blocking dialog built from a message resource; clicking it
 * only closes the bridge's dialog.
 */
package com.torletro.widget;

import android.view.View;

final class BlockOkListener implements View.OnClickListener {
    
    final DialogBridge owner;
    BlockOkListener(DialogBridge owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View view) {
        owner.dismissDialog();
    }
}
