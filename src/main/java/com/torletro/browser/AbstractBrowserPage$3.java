package com.torletro.browser;

import android.util.Log;

import com.torletro.widget.BottomBar;
import com.torletro.widget.BottomListAdapter;

/**
 * Sets the pinned top item of the bottom list and refreshes the adapter when one exists.
 */
final class AbstractBrowserPage$3
    implements Runnable {

    AbstractBrowserPage$3(AbstractBrowserPage abstractbrowserpage, String s) {
        browser = abstractbrowserpage;
        topItem = s;
    }

    public final void run() {
        if (browser.mBottomBar != null) {
            Log.i(AbstractBrowserPage.TAG, (new StringBuilder()).append("setBottomListDataProviderTopItem(): ").append(topItem).toString());
            BottomBar bottomBar = browser.mBottomBar;
            Log.i(BottomBar.TAG, "setBottomListDataProviderTopItem(): " + topItem);
            // Throws if topItem is null.
            bottomBar.topItem = new String(topItem);
            if (bottomBar.listAdapter != null) {
                BottomListAdapter adapter = bottomBar.listAdapter;
                String item = bottomBar.topItem;
                // The top item is always pinned at position 0.
                adapter.topItemPosition = 0;
                adapter.topItem = item;
                bottomBar.listAdapter.notifyDataSetChanged();
            }
        }
    }

    final AbstractBrowserPage browser;
    final String topItem;
}
