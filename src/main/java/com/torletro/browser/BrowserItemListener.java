/*
 * Turns item taps from the current browser into JavaScript calls through HufHost. The function
 * name is the owner's top-bar spec text plus a fixed suffix, and every argument is passed as a
 * string.
 */
package com.torletro.browser;

import com.torletro.huf4android.HufHost;

final class BrowserItemListener implements ItemListener {
	final ContentBrowser owner;

	BrowserItemListener(ContentBrowser paramContentBrowser) {
		this.owner = paramContentBrowser;
	}

	/**
	 * Clicks are dropped while mCurrentBrowser is null. Index 4 on a selected item sends ["4",
	 * "true"] to "<text>.onClickedItemByIndex".
	 */
	public final void onItemClicked(int paramInt) {
		if (owner.mCurrentBrowser != null) {
			String[] params = new String[2];
			params[0] = String.valueOf(paramInt);
			params[1] = String.valueOf(owner.mCurrentBrowser.isItemSelected(paramInt));
			HufHost.callJSFunction(owner.mHufHost, owner.getTopBarSpec().text
					+ ".onClickedItemByIndex", params);
		}
	}

	/**
	 * Unlike clicks, long clicks do not check mCurrentBrowser, and they send only the index.
	 */
	public final void onItemLongClicked(int paramInt) {
		String[] arrayOfString = new String[1];
		arrayOfString[0] = String.valueOf(paramInt);
		HufHost.callJSFunction(owner.mHufHost, owner.getTopBarSpec().text
				+ ".onLongClickedItemByIndex", arrayOfString);
	}

	/* synthetic */BrowserItemListener(ContentBrowser paramContentBrowser,
			byte paramByte) {
		this(paramContentBrowser);
	}
}
