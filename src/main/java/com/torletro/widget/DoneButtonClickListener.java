/*
 * Click handler for select mode's done button: it logs the click and calls the script function
 * "<module>.doneBtnClicked" through the host, where module is the text of the bar's current module
 * spec.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

import com.torletro.huf4android.HufHost;

public final class DoneButtonClickListener
    implements android.view.View.OnClickListener
{

    final TopBar topBar;

    public DoneButtonClickListener(TopBar topbar)
    {
        topBar = topbar;
    }

    @Override
    public final void onClick(View paramView)
    {
        Log.i(TopBar.TAG, "clicked TopDoneButton");
        HufHost.callJSFunction(topBar.hufHost, topBar.currentModule.text + ".doneBtnClicked", null);
    }
}
