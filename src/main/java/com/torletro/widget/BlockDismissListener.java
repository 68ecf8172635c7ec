/*
 * Click handler that closes the bridge's current dialog; it serves as the OK action of the titled
 * blocking dialog.
 */
package com.torletro.widget;

import android.view.View;

final class BlockDismissListener implements View.OnClickListener {
    
    final DialogBridge owner;
    
    BlockDismissListener(DialogBridge owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View view) {
        owner.dismissDialog();
    }
}
