/*
 * Click handler that pushes the video settings page through the controller's layout manager; a
 * click does nothing while the controller has no layout manager.
 */
package com.torletro.layout;

import android.view.View;

final class AboutPageController$12 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$12(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        LayoutManager layoutmanager = outer.getLayoutManager();
        if (layoutmanager != null) {
            layoutmanager.pushView(PageType.VideoSetting.label);
        }
    }
}
