/*
 * Runnable that adds items from the given provider string to the page's bottom list; it does
 * nothing when the page has no bottom bar.
 */
package com.torletro.browser;

import android.util.Log;

final class AbstractBrowserPage$11
    implements Runnable {

    AbstractBrowserPage$11(AbstractBrowserPage abstractbrowserpage, String s) {
        browser = abstractbrowserpage;
        bottomListDataProvider = s;
    }

    public final void run() {
        if (browser.mBottomBar != null) {
            Log.i(AbstractBrowserPage.TAG, (new StringBuilder()).append("appendBottomListDataProvider(): ").append(bottomListDataProvider).toString());
            // Existing items are kept and the new data is only added after them.
            browser.mBottomBar.appendBottomListData(bottomListDataProvider);
        }
    }

    final AbstractBrowserPage browser;
    final String bottomListDataProvider;
}
