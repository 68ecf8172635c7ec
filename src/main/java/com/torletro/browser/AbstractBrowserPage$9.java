/*
 * Runnable that gives the top bar the page's current spec and then refreshes the top bar; it is
 * skipped when there is no top bar.
 */
package com.torletro.browser;

final class AbstractBrowserPage$9 implements Runnable {

    public final void run() {
        if (browser.mTopBar != null) {
            // Assigned before refreshModule, so the refresh uses the new spec.
            browser.mTopBar.currentModule = browser.getTopBarSpec();
            browser.mTopBar.refreshModule();
        }
    }



    AbstractBrowserPage$9(AbstractBrowserPage abstractbrowserpage) {
        browser = abstractbrowserpage;
    }

    final AbstractBrowserPage browser;
}
