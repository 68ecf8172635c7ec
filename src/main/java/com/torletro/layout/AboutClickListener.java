/*
 * Opens the About page through TabPage.openPage when the About button is tapped.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

final class AboutClickListener implements View.OnClickListener {
    final TabPage home;

    AboutClickListener(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onClick(View v) {
        // The button's listener is cleared while openPage runs and then set back to
        // home.aboutClickListener, so no click reaches this listener until openPage returns.
        home.getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(null);
        TabPage.openPage(home, PageType.About);
        home.getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(home.aboutClickListener);
    }
}
