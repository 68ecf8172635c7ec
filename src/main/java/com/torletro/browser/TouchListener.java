/*
 * Clears the adapter's thumbLoadAllowed flag whenever a finger is lifted from the list; returning
 * false leaves the touch to the list's own handling.
 */
package com.torletro.browser;

import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener
{
    final ListViewVideoAdapter adapter;

    TouchListener(ListViewVideoAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_UP)
        {
            adapter.thumbLoadAllowed = false;
        }
        return false;
    }
}
