/*
 * Click handler that starts the in-app web view activity for a result, passing 105 both as the
 * "openwebpage" extra and as the request code, so the host's result callback sees 105.
 */
package com.torletro.layout;

import android.content.Intent;
import android.view.View;

import com.torletro.huf4android.PureWebView;

final class AboutPageController$14 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$14(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        Intent intent = new Intent(outer.mHufHost, PureWebView.class);
        intent.putExtra("openwebpage", 105);
        outer.mHufHost.startActivityForResult(intent, 105);
    }
}
