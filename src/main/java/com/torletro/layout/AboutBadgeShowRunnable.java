/*
 * Marks the About button on the home page as having something new by swapping in a different
 * background drawable, written to run as a posted Runnable.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.torletro.powerdvd.PDA111031_01.R;

final class AboutBadgeShowRunnable implements Runnable {
    final TabPage home;

    AboutBadgeShowRunnable(TabPage home) {
        this.home = home;
    }

    @Override
    public final void run() {
        View root = home.getRootView();
        // Both lookups are null-checked, so running this before the root view or the About button
        // exists does nothing instead of throwing.
        if (root != null) {
            ImageButton aboutButton = (ImageButton) root.findViewById(R.id.imageButtonAbout);
            if (aboutButton != null) {
                Log.i(TabPage.LOG_TAG, "HomeController onNewBadgeAdded");
                aboutButton.setBackgroundResource(R.drawable.state_btn_about_new);
            }
        }
    }
}
