/*
 * Click handler for select mode's cancel button: it logs the click and calls the host's
 * onCreateOptionsMenu with a null menu.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

public final class CancelButtonClickListener
    implements android.view.View.OnClickListener
{

    final TopBar topBar;

    public CancelButtonClickListener(TopBar topbar)
    {
        topBar = topbar;
    }

    @Override
    public final void onClick(View paramView)
    {
        Log.i(TopBar.TAG, "clicked TopCancelButton");
        topBar.hufHost.onCreateOptionsMenu(null);
    }
}
