/*
 * Runnable that hands the given spec string to the top bar's setTitle; the page must already have
 * a top bar.
 */
package com.torletro.browser;

final class AbstractBrowserPage$8 implements Runnable {



    AbstractBrowserPage$8(AbstractBrowserPage abstractbrowserpage, String s) {
        browser = abstractbrowserpage;
        topBarSpec = s;
    }

    public final void run() {
        browser.mTopBar.setTitle(topBarSpec);
    }

    final AbstractBrowserPage browser;
    final String topBarSpec;
}
