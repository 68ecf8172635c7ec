/*
 * Handles a tap on a file or folder row by parsing the row's index text, removing the ad row's
 * offset, and reporting the data position to the adapter's ItemListener.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

final class ItemClickListener implements View.OnClickListener
{
    final ListViewVideoAdapter adapter;

    ItemClickListener(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v)
    {
        if(adapter.itemListener != null)
        {
            // The index view holds item.order; with an ad at adPosition 3, order 4 is reported as
            // 3, while orders 0 and 1 pass through unchanged.
            TextView tvPosition = (TextView)(v.findViewById(R.id.videoListViewIndex));
            int position = Integer.parseInt((String)tvPosition.getText());
            if((adapter.fbAd != null || adapter.contentAd != null || adapter.appInstallAd != null) && position >= adapter.adPosition)
                position--;

            adapter.itemListener.onItemClicked(position);
        }
    }
}
