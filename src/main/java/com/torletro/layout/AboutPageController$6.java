/*
 * Task that switches the about page's notice button icon to its new-badge image and logs an info
 * line; it does nothing when the root view or the icon view is missing.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.torletro.powerdvd.PDA111031_01.R;

final class AboutPageController$6 implements Runnable {

    final AboutPageController outer;

    AboutPageController$6(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void run() {
        View view = outer.getRootView();
        if (view != null) {
            // findViewById returns null when the current layout has no view with this id, which is
            // why the result is checked.
            ImageView icon = (ImageView)view.findViewById(R.id.AboutPageNoticeButtonIcon);
            if (icon != null) {
                Log.i(AboutPageController.TAG, "AboutController onNewBadgeAdded");
                icon.setImageResource(R.drawable.ico_notice_new);
            }
        }
    }
}
