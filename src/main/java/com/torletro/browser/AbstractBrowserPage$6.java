/*
 * Runnable that applies a visibility request for a named script element to native views. The
 * bottom device name opens or closes the bottom list popup. The bottom tab name shows or hides the
 * bottom bar, then puts the top bar into done, selection or normal title layout. Any other name,
 * when a top bar exists, updates the top bar flags and toggles the view mapped to that name,
 * recording the final state on the page. A name with no mapped view changes only the flags.
 */
package com.torletro.browser;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.SearchModes;
import com.torletro.widget.TopBar;

final class AbstractBrowserPage$6 implements Runnable {

    public final void run() {
        Log.v(AbstractBrowserPage.TAG, "[setDomVisibility]: " + domName.toString());
        // A compareTo result of 0 means the strings match exactly.
        if (domName.compareTo("this.doms.bottomDevice") == 0) {
            if (browser.mBottomBar != null) {
                browser.mBottomBar.showBottomListPopup(browser.getRootView(), visible);
            }
        } else if (domName.compareTo("this.doms.bottomTabDiv") == 0) {
            // The bottom bar is updated in this branch even when no top bar exists.
            browser.showHideBottomBar(visible);
            if (browser.mTopBar == null) {
                // No top bar has been created yet, so only the bottom bar changes.
            } else if (showTopBar) {
                browser.mTopBar.showDoneMode();
            } else if (browser.mBottomBar != null && BottomBar.getCurrentBarStyle().contains("BottomBarContextMenu") && visible) {
                TopBar topBarUI = browser.mTopBar;
                TextView tv = (TextView)topBarUI.rootView.findViewById(R.id.TopTextViewTitle);
                if (tv != null) {
                    tv.setText(topBarUI.hufHost.getResources().getString(R.string.Select_items));
                    topBarUI.rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
                    topBarUI.rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.INVISIBLE);
                    topBarUI.rootView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.GONE);
                    topBarUI.rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.VISIBLE);
                    topBarUI.rootView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.GONE);
                }
            } else if (browser.mBottomBar != null && BottomBar.getCurrentBarStyle().contains("AddNew") && visible) {
                browser.mTopBar.showDoneMode();
            } else {
                TopBar topBarUI = browser.mTopBar;
                TextView tv = (TextView)topBarUI.rootView.findViewById(R.id.TopTextViewTitle);
                if (tv != null) {
                    tv.setText(Html.fromHtml(topBarUI.title));
                    topBarUI.rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.VISIBLE);
                    topBarUI.rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.VISIBLE);
                    topBarUI.rootView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.GONE);
                    topBarUI.rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
                    if (topBarUI.searchMode == SearchModes.RESULT) {
                        topBarUI.rootView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.VISIBLE);
                    }
                }
            }
            // Stores the requested value, which can differ from the visibility the bottom bar
            // itself computes.
            browser.bottomBarShown = visible;
        } else if (browser.mTopBar != null) {
            TopBar topBar = browser.mTopBar;
            Log.i(TopBar.TAG, "updateVisibility: " + domName);
            // These flags follow the requested visibility and ignore the search-mode overrides
            // below, so they can differ from what is shown.
            if (domName.compareTo("this.doms.topSelectCheck") == 0) {
                topBar.selectAllEnabled = visible;
            }
            if (domName.compareTo("this.doms.topHomeDiv") == 0) {
                topBar.inHomeMode = visible;
            }
            if (domName.compareTo("this.doms.topBackDiv") == 0) {
                topBar.inBackMode = visible;
            }
            View appRoot = browser.getRootView();
            int nResId = TopBar.viewIdFor(domName);
            // A value of -1 means the name has no mapped view.
            if (nResId != -1 && appRoot.findViewById(nResId) != null) {
                // Outside ACTIVE search mode, the home button and detail title are always hidden
                // and the back button always shown, whatever was requested; for example, showing
                // topHomeDiv in RESULT mode hides it.
                if (domName.compareTo("this.doms.topHomeDiv") == 0 && browser.getSearchLayoutMode() != SearchModes.ACTIVE) {
                    appRoot.findViewById(nResId).setVisibility(View.GONE);
                } else if (domName.compareTo("this.doms.topBackDiv") == 0 && browser.getSearchLayoutMode() != SearchModes.ACTIVE) {
                    appRoot.findViewById(nResId).setVisibility(View.VISIBLE);
                } else if (domName.compareTo("this.doms.topDetailTitle") == 0 && browser.getSearchLayoutMode() != SearchModes.ACTIVE) {
                    appRoot.findViewById(nResId).setVisibility(View.GONE);
                } else if (domName.compareTo("this.doms.invisibleTopArrowButton") == 0) {
                    // Uses INVISIBLE rather than GONE, so the hidden arrow keeps its space.
                    appRoot.findViewById(nResId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                } else {
                    appRoot.findViewById(nResId).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                // The page records the visibility after any override, not the requested value.
                browser.setViewVisible(nResId, appRoot.findViewById(nResId).getVisibility() == View.VISIBLE);
            }
        }
    }



    AbstractBrowserPage$6(AbstractBrowserPage abstractbrowserpage, String domname, boolean flag, boolean flag1) {
        browser = abstractbrowserpage;
        domName = domname;
        visible = flag;
        showTopBar = flag1;
    }

    final AbstractBrowserPage browser;
    final String domName;
    final boolean visible;
    final boolean showTopBar;
}
