/*
 * Click handler that starts the bug report activity from the host; FLAG_ACTIVITY_NO_ANIMATION
 * suppresses the transition animation when it opens.
 */
package com.torletro.layout;

import android.content.Intent;
import android.view.View;

import com.torletro.huf4android.BugReportActivity;

final class AboutPageController$5 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$5(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        Intent intent = new Intent(outer.mHufHost, BugReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        outer.mHufHost.startActivity(intent);
    }
}
