/*
 * A JavaScript-interface object with an empty release and one query, isEnableDTS, read from the
 * WebView's page script.
 */
package com.torletro.huf4android;

import android.webkit.JavascriptInterface;

import com.torletro.common.Releasable;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.VideoPositionPreferences;

final class DtsBridge implements Releasable {
    final PureWebView webView;

    DtsBridge(PureWebView pureWebView) {
        this.webView = pureWebView;
    }

    @Override
    public final void release() {
    }

    @JavascriptInterface
    public final boolean isEnableDTS() {
        VideoPositionPreferences pp = VideoPositionPreferences.getInstance(webView);
        // True when the CONFIG_ENABLE_DTS_DECODER resource is nonzero. Otherwise the user
        // preference from VideoPositionPreferences decides.
        return App.getResInteger(R.integer.CONFIG_ENABLE_DTS_DECODER) != 0 || pp.isDTSEnable();
    }
}
