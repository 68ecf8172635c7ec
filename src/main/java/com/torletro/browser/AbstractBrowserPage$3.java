/*
 * Runnable that sets the default top item of the bottom list and, when the list adapter already
 * exists, shows that item as the selected first entry.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.widget.BottomBar;
import com.torletro.widget.BottomDeviceAdapter;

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
            // The item is stored on the bar even when no adapter exists yet.
            bottomBar.defaultItem = new String(topItem);
            if (bottomBar.bottomListAdapter != null) {
                BottomDeviceAdapter adapter = bottomBar.bottomListAdapter;
                String item = bottomBar.defaultItem;
                // The selection always goes back to position 0, labeled with the new top item's
                // text.
                adapter.selectedPosition = 0;
                adapter.selectedText = item;
                // Makes the list redraw with the new selection and text.
                bottomBar.bottomListAdapter.notifyDataSetChanged();
            }
        }
    }

    final AbstractBrowserPage browser;
    final String topItem;
}
