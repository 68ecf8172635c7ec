/*
 * Click handler for the cloud button that asks the cloud manager to verify sign-in, passing true,
 * and hands the captured layout manager to the result callback; it does nothing without a layout
 * manager.
 */
package com.torletro.layout;

import android.view.View;

final class AboutPageController$13 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$13(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        LayoutManager layoutmanager = outer.getLayoutManager();
        if (layoutmanager != null) {
            outer.cloudManager.verifySignIn(true, new AboutPageController$13$1(this, layoutmanager));
        }
    }
}
