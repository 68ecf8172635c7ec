/*
 * Registered as the list's recycler listener; when a row view moves to the scrap heap it only
 * reads the adapter's thumbLoadAllowed flag.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.AbsListView;

final class RecycleListener implements AbsListView.RecyclerListener
{
    final ListViewVideoAdapter adapter;

    RecycleListener(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onMovedToScrapHeap(View view)
    {
        boolean busy = adapter.thumbLoadAllowed;
    }
}
