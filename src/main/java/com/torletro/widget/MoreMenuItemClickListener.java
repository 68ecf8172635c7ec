/*
 * Item click handler for the drawer list. It compares the clicked item's view type with the bar's
 * menu ids: select-all calls the host's onCreateOptionsMenu with null, and settings asks the
 * layout manager to handle the about button.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.torletro.layout.MenuItem;

final class MoreMenuItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final MoreButtonClickListener owner;

    MoreMenuItemClickListener(MoreButtonClickListener morebuttonclicklistener)
    {
        owner = morebuttonclicklistener;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        int j = ((MenuItem)adapterview.getItemAtPosition(i)).getViewType();
        if(j == owner.hostTopBar.itemSelectAll)
        {
            Log.i(TopBar.TAG, "click Select all item");
            owner.hostTopBar.hufHost.onCreateOptionsMenu(null);
        } else
        if(j == owner.hostTopBar.itemAbout)
        {
            Log.i(TopBar.TAG, "click About item");
            owner.hostTopBar.getLayoutManager().onAboutBtnClicked();
        }
        // The drawer closes after any item click, including items that match neither id.
        owner.hostTopBar.drawerPopup.dismiss();
    }
}
