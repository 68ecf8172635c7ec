/*
 * Ties thumbnail loading to scrolling: any active scroll state clears the adapter's
 * thumbLoadAllowed, and reaching idle preloads thumbnails from preloadStart.
 */
package com.torletro.browser;

import android.widget.AbsListView;

final class ScrollListener implements AbsListView.OnScrollListener
{
    final ListViewVideoAdapter adapter;

    ScrollListener(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onScroll(AbsListView absListView, int i, int j, int k)
    {
    }
    @Override
    public final void onScrollStateChanged(AbsListView absListView, int i)
    {
        // State 0 is idle; 1 and 2 are touch scrolling and flinging.
        if(i != 0)
        {
            adapter.thumbLoadAllowed = false;
        } else
        if(i == 0)
        {
            adapter.preloadThumbnails(adapter.preloadStart);
        }
    }

}
