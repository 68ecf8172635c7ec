/*
 * Click handler that pushes the DMS settings page through the controller's layout manager; a click
 * does nothing while the controller has no layout manager.
 */
package com.torletro.layout;

import android.view.View;

final class AboutPageController$11 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$11(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        LayoutManager layoutmanager = outer.getLayoutManager();
        if (layoutmanager != null) {
            layoutmanager.pushView(PageType.DMSSetting.label);
        }
    }
}
