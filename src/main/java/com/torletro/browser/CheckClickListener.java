/*
 * Handles taps on a row's check box by reading the row's index text and reporting the item's data
 * position to the adapter's ItemListener, after removing the offset added by an ad row.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

final class CheckClickListener implements View.OnClickListener
{
    final ListViewVideoAdapter adapter;

    CheckClickListener(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View vi)
    {
        if(adapter.itemListener != null)
        {
            // The check box sits two levels below the row view, and the index text view is found
            // from that row.
            View v = (View)vi.getParent();

            if(v != null)
            {
                v = (View)v.getParent();

                if(v != null)
                {
                    TextView tvPosition = (TextView)(v.findViewById(R.id.videoListViewIndex));
                    int position = Integer.parseInt((String)tvPosition.getText());
                    // Rows after the ad slot carry an order one higher than their data index, so
                    // with adPosition 3 a tap on order 3 reports 2.
                    if((adapter.fbAd != null || adapter.contentAd != null || adapter.appInstallAd != null) && position >= adapter.adPosition)
                        position--;

                    adapter.itemListener.onItemClicked(position);
                }
            }
        }
    }
}
