/*
 * Handles a long press on a row by parsing the row's index text, removing the ad row's offset, and
 * reporting the data position to the adapter's ItemListener.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

final class ItemLongClickListener implements View.OnLongClickListener
{
    final ListViewVideoAdapter adapter;

    ItemLongClickListener(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View v)
    {
        boolean longClick = false;

        if(adapter.itemListener != null)
        {
            TextView tvPosition = (TextView)(v.findViewById(R.id.videoListViewIndex));
            int position = Integer.parseInt((String)tvPosition.getText());
            if((adapter.fbAd != null || adapter.contentAd != null || adapter.appInstallAd != null) && position >= adapter.adPosition)
                position--;

            adapter.itemListener.onItemLongClicked(position);
            // Returning true consumes the long press so that no click follows it; with no listener
            // set, false leaves the press to the view.
            longClick = true;
        }

        return longClick;
    }
}
