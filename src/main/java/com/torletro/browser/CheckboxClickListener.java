/*
 * Turns a tap on a row's checkbox into an item click on the adapter's row action listener. It
 * reads the row id from the "chkbox_" plus index tag that getView puts on the checkbox.
 */
package com.torletro.browser;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

final class CheckboxClickListener implements View.OnClickListener {

    final MusicListAdapter owner;

    CheckboxClickListener(final MusicListAdapter _owner) {
        super();
        owner = _owner;
    }

    @Override
    public final void onClick(View view) {
        // Taps do nothing until a row action listener is set.
        if (null == owner.rowActionListener)
            return;

        String tag = (String) view.getTag();
        if (TextUtils.isEmpty(tag)) {
            Log.w(MusicListAdapter.TAG, "Checkbox clicke, but rowId is unknown");
            return;
        }

        // strip the "chkbox_" prefix to get the row id
        owner.rowActionListener.onItemClicked(Integer.parseInt(tag.substring(7)));
    }
}
