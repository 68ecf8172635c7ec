/*
 * Forwards each console message from the page's scripts to the Android verbose log as message,
 * source and line number under HufHost's tag.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.webkit.WebChromeClient;

final class HufHost$1 extends WebChromeClient {
    final HufHost host;

    HufHost$1(HufHost hufHost) {
        host = hufHost;
    }

    @Override
    public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.v(HufHost.TAG, (new StringBuilder()).append(message).append(" - ").append(sourceID).append(" line ").append(lineNumber).toString());
    }
}
