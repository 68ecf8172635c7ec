/*
 * Runnable that puts the page's top bar back to its initial state; mTopBar must already be set
 * when it runs.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.widget.TopBar;

final class AbstractBrowserPage$7 implements Runnable {



    AbstractBrowserPage$7(AbstractBrowserPage abstractbrowserpage) {
        browser = abstractbrowserpage;
    }

    public final void run() {
        TopBar topBar = browser.mTopBar;
        Log.i(TopBar.TAG, "reset");
        topBar.resetTopBar();
    }

    final AbstractBrowserPage browser;
}
