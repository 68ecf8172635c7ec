/*
 * Reacts to WebView page events for a HufHost: a finished load marks the host's page as loaded and
 * runs its setupPage, while load errors are logged with their code.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class HufHost$2 extends WebViewClient {
    final HufHost host;

    HufHost$2(HufHost hufHost) {
        host = hufHost;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        host.pageLoaded = true;
        host.setupPage();
    }

    @Override
    public final void onReceivedError(WebView view, int errCode, String description, String uri) {
        Log.e(HufHost.TAG, (new StringBuilder()).append(description).append(" - err_code:").append(errCode).toString());
    }
}
