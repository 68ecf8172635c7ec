/*
 * Click handler that starts the notice activity from the host, adding a "previousActivity" extra
 * set to "settingPage"; it is started without a request code, so no result is returned.
 */
package com.torletro.layout;

import android.content.Intent;
import android.view.View;

import com.torletro.huf4android.NoticeActivity;

final class AboutPageController$3 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$3(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        Intent intent = new Intent(outer.mHufHost, NoticeActivity.class);
        intent.putExtra("previousActivity", "settingPage");
        outer.mHufHost.startActivity(intent);
    }
}
