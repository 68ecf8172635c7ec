/*
 * Runs a prepared script string on the host's WebView when posted to its handler, or logs a
 * warning instead if the WebView has already been destroyed and nulled.
 */
package com.torletro.huf4android;

import android.util.Log;

final class HufHost$3 implements Runnable {
    final HufHost host;
    final StringBuilder builder;

    HufHost$3(HufHost hufHost, StringBuilder stringBuilder) {
        host = hufHost;
        builder = stringBuilder;
    }
    @Override
    public final void run() {
        if (host.mWebView != null) {
            HufHost.evaluateJavascriptWrap2(host.mWebView, builder.toString());
        } else{
            Log.w(HufHost.TAG, "A callback to JS comes after WebView was destroyed.");
        }
    }
}
