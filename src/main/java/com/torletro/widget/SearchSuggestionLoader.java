/*
 * Background task that asks the local device browse service for media items by the given keyword.
 * It then posts a SearchSuggestionBuilder to the UI thread, where the suggestion adapter is built
 * and attached, because views may only be changed on that thread.
 */
package com.torletro.widget;

import com.torletro.layout.PageView;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse2.BrowseService;

final class SearchSuggestionLoader
    implements Runnable
{

    final TopBar topBar;
    final String searchKeyword;
    final MediaType browseType;
    final PageView controller;

    SearchSuggestionLoader(TopBar topbar, String s, MediaType mediatype, PageView pageview)
    {
        topBar = topbar;
        searchKeyword = s;
        browseType = mediatype;
        controller = pageview;
    }

    @Override
    public final void run()
    {
        BrowseResult browseresult;
        browseresult = ((BrowseService)topBar.hufHost.getJavaScriptInterface("HUFPALLOCALDEVICEBROWSE")).getMediaItem(searchKeyword);
        topBar.hufHost.runOnUiThread(new SearchSuggestionBuilder(this, browseresult));
        return;
    }
}
