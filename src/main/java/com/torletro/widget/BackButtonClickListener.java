/*
 * Click handler that switches the owning top bar into search input mode, which shows the search
 * field and opens the keyboard.
 */
package com.torletro.widget;

import android.view.View;

public final class BackButtonClickListener
    implements android.view.View.OnClickListener
{

    final TopBar topBar;

    public BackButtonClickListener(TopBar topbar)
    {
        topBar = topbar;
    }

    @Override
    public final void onClick(View paramView)
    {
        topBar.setSearchMode(SearchModes.INPUT);
    }
}
