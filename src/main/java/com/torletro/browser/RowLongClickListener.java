/*
 * Forwards a long press on a row to the adapter's row action listener, taking the row id from the
 * row's RowViewHolder tag.
 */
package com.torletro.browser;

import android.util.Log;
import android.view.View;

final class RowLongClickListener implements View.OnLongClickListener {

    final MusicListAdapter owner;

    RowLongClickListener(final MusicListAdapter _owner) {
        super();
        owner = _owner;
    }

    @Override
    public final boolean onLongClick(View view){
        if (null == owner.rowActionListener) {
            return false;
        }

        RowViewHolder holder = (RowViewHolder) view.getTag();
        if (null == holder) {
            Log.w(MusicListAdapter.TAG, "Row clicked, but w/o holder to know rowId");
            return false;
        }

        Log.v(MusicListAdapter.TAG, "onLongClick: " + holder.rowId);
        owner.rowActionListener.onItemLongClicked(holder.rowId);

        // Returning true consumes the long press, so no ordinary click fires on release; false
        // above leaves the press to normal handling.
        return true;
    }
}
