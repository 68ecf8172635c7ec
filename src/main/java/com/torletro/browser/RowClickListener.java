/*
 * Forwards a tap on a row to the adapter's row action listener as an item click. It takes the row
 * id from the RowViewHolder that getView stores as the row's tag.
 */
package com.torletro.browser;

import android.util.Log;
import android.view.View;

final class RowClickListener implements View.OnClickListener {

    final MusicListAdapter owner;

    RowClickListener(final MusicListAdapter _owner) {
        super();
        owner = _owner;
    }

    @Override
    public final void onClick(View view) {
        if (null == owner.rowActionListener) {
            return;
        }

        // A view without a holder is logged and ignored.
        RowViewHolder holder = (RowViewHolder) view.getTag();
        if (null == holder) {
            Log.w(MusicListAdapter.TAG, "Row clicked, but w/o holder to know rowId");
            return;
        }

        Log.v(MusicListAdapter.TAG, "onClick: " + holder.rowId);
        owner.rowActionListener.onItemClicked(holder.rowId);
    }
}
