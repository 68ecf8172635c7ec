/*
 * Relays loading events from the browser to script. A preload request becomes a call to the
 * top-bar spec's endOfDataHandler with both ints as strings. An item-count change is handed to
 * HufHost.runOnUiThread, which clears mIsTextViewShown and then calls showContentWhenReady.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.huf4android.HufHost;

final class BrowserPreloadListener implements PreloadListener {
	final ContentBrowser owner;

	BrowserPreloadListener(ContentBrowser paramContentBrowser) {
		this.owner = paramContentBrowser;
	}

	/**
	 * The two ints are forwarded unchanged and in order, so (20, 40) becomes ["20", "40"].
	 */
	public final void onPreload(int paramInt1, int paramInt2) {
		Log.i(ContentBrowser.TAG2, "OnGetPreload");
		String[] params = new String[2];
		params[0] = String.valueOf(paramInt1);
		params[1] = String.valueOf(paramInt2);
		HufHost.callJSFunction(owner.mHufHost, owner.getTopBarSpec().text
				+ ".endOfDataHandler", params);
	}

	public final void onItemCountChanged() {
		// The flag is cleared before showContentWhenReady runs, inside the same Runnable.
		HufHost.runOnUiThread(owner.mHufHost, new Runnable() {
			public final void run() {
				Log.i(ContentBrowser.TAG2, "OnItemCountChanged");
				BrowserPreloadListener.this.owner.mIsTextViewShown = false;
				BrowserPreloadListener.this.owner.showContentWhenReady();
			}
		});
	}

	/* synthetic */BrowserPreloadListener(ContentBrowser paramContentBrowser,
			byte paramByte) {
		this(paramContentBrowser);
	}
}
