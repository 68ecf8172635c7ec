/*
 * Click handler that leaves the about page by calling the controller's exitPage.
 */
package com.torletro.layout;

import android.view.View;

final class AboutPageController$7 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$7(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        outer.exitPage();
    }
}
