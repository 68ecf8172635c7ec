/*
 * Click handler that pushes the background settings page and then records background version 1 in
 * the application preferences.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.wonton.ApplicationPreferences;

final class AboutPageController$4 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$4(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        LayoutManager layoutmanager = outer.getLayoutManager();
        if (layoutmanager != null) {
            layoutmanager.pushView(PageType.BackgroundSetting.label);
            // The version is written only after the push, and only when a layout manager exists
            // and a preferences instance is returned.
            ApplicationPreferences preferences = ApplicationPreferences.getInstance(App.getAppContext());
            if (preferences != null) {
                preferences.setBackgroundVersion(1);
            }
        }
    }
}
