/*
 * Click handler for the media source entry in the drawer. Each source button tells the layout
 * manager to switch to local device, CL Cloud or home media. Any of the three refresh buttons asks
 * it to refresh, and the drawer is then closed.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

final class SourceMenuClickListener
    implements android.view.View.OnClickListener
{

    final TopBar hostTopBar;

    SourceMenuClickListener(TopBar topbar)
    {
        hostTopBar = topbar;
    }

    @Override
    public final void onClick(View view)
    {
        if(R.id.BtnLocalDevice == view.getId())
        {
            Log.i(TopBar.TAG, "click Local Device");
            hostTopBar.getLayoutManager().onMyDeviceSelected();
        } else
        if(R.id.BtnCLCloud == view.getId())
        {
            Log.i(TopBar.TAG, "click CL Cloud");
            hostTopBar.getLayoutManager().onCLCloudSelected();
        } else
        if(R.id.BtnHomeMedia == view.getId())
        {
            Log.i(TopBar.TAG, "click Home Media");
            hostTopBar.getLayoutManager().onHomeMediaSelected();
        } else
        if(R.id.BtnRefreshLocalDevice == view.getId() || R.id.BtnRefreshCLCloud == view.getId() || R.id.BtnRefreshHomeMedia == view.getId())
        {
            Log.i(TopBar.TAG, "click Refresh");
            hostTopBar.getLayoutManager().onRefreshClicked();
        }
        // The drawer is dismissed for any click, whether or not the id matched.
        if(hostTopBar.drawerPopup != null)
            hostTopBar.drawerPopup.dismiss();
    }
}
