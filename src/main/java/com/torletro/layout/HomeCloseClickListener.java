/*
 * Forwards a close-button click to home.adCloseListener as onClose(true); when no listener is set,
 * the click does nothing.
 */
package com.torletro.layout;

import android.view.View;

final class HomeCloseClickListener implements View.OnClickListener {
    final TabPage home;

    HomeCloseClickListener(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onClick(View v) {
        if (null != home.adCloseListener) {
            home.adCloseListener.onClose(true);
        }
    }
}
