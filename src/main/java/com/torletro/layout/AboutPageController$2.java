/*
 * Click handler that opens the app rating page through RateAppUtils; neither the clicked view nor
 * the enclosing controller is read.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.util.RateAppUtils;

final class AboutPageController$2 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$2(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        RateAppUtils.openRateAppPage();
    }
}
