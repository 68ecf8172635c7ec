/*
 * Runnable that replaces the bottom list's content with items from the given provider string; it
 * is skipped when there is no bottom bar.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.widget.BottomBar;

final class AbstractBrowserPage$2
    implements Runnable {

    AbstractBrowserPage$2(AbstractBrowserPage abstractbrowserpage, String s) {
        browser = abstractbrowserpage;
        listDataProvider = s;
    }

    public final void run() {
        if (browser.mBottomBar != null) {
            Log.i(AbstractBrowserPage.TAG, (new StringBuilder()).append("appendBottomListDataProvider(): ").append(listDataProvider).toString());
            BottomBar bottomBar = browser.mBottomBar;
            Log.i(BottomBar.TAG, "setBottomListDataProvider(): " + listDataProvider);
            // Clearing the items and setting swapIndex back to -1 before appending makes the
            // append a full replacement; otherwise the old items would remain in front of the new
            // ones.
            bottomBar.bottomListItems.clear();
            bottomBar.swapIndex = -1;
            bottomBar.appendBottomListData(listDataProvider);
        }
    }

    final AbstractBrowserPage browser;
    final String listDataProvider;
}
