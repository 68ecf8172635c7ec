/*
 * Click handler on the about page's version area, with two modes. When activation is enabled and
 * the product is activated, it shows a version dialog with Deactivate and Close buttons. Otherwise
 * it counts taps in the controller's pageState. On the fifth tap it toggles the ad-stats log table
 * and the debug settings button, saves the debug-view choice and shows a version dialog that
 * includes the build number.
 */
package com.torletro.layout;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdStatsManager;
import com.torletro.widget.DialogBridge;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;

final class AboutPageController$8 implements View.OnClickListener {

    final AboutPageController outer;

    AboutPageController$8(AboutPageController aboutpagecontroller) {
        outer = aboutpagecontroller;
    }

    public final void onClick(View view) {
        if (ProductActivation.isActivationEnabled() && ProductActivation.isActivated()) {
            // Resetting the counter here means taps made while activated never count toward the
            // fifth-tap toggle.
            outer.pageState = 0;
            Resources resources = outer.mHufHost.getResources();
            String s1 = resources.getString(R.string.PowerDVD_Version);
            TextView textview = (TextView)outer.getRootView().findViewById(R.id.AboutPagePDVDVersion);
            String s;
            // The version text shown on the page takes priority, and the version string resource
            // is used only when that view is missing.
            if (textview != null) {
                s = textview.getText().toString();
            } else {
                s = s1;
            }
            // The dialog bridge is looked up among the host's JavaScript interfaces under
            // "HUFPALWIDGET"; when it is absent, no dialog appears.
            DialogBridge dialogbridge = (DialogBridge)outer.mHufHost.getJavaScriptInterface("HUFPALWIDGET");
            if (dialogbridge != null) {
                // The message is the version text, a newline, then appVersion, and
                // StringBuilder(32) only sets the starting capacity. Both button handlers get the
                // same bridge, so either one can hide the dialog.
                dialogbridge.showBlockDialog(resources.getString(R.string.Version_Information), (new StringBuilder(32)).append(s).append("\n").append(outer.appVersion).toString(), resources.getString(R.string.Deactivate), new AboutPageController$8$2(this, dialogbridge), resources.getString(R.string.Close), new AboutPageController$8$3(this, dialogbridge));
            }
        } else {
            // Example: starting from 0, taps one to four only raise the counter to 1, 2, 3 and 4,
            // and the fifth makes it 5.
            outer.pageState = outer.pageState + 1;
            // the fifth tap toggles the debug views
            if (outer.pageState == 5) {
                AdStatsManager adstatsmanager = AdStatsManager.getInstance();
                // The table switches between View.GONE (8) and View.VISIBLE (0), and showLog flips
                // with it so the next toggle goes the other way; both are left alone when the
                // table is null.
                if (adstatsmanager.table != null) {
                    if (adstatsmanager.showLog) {
                        adstatsmanager.table.setVisibility(8);
                    } else {
                        adstatsmanager.table.setVisibility(0);
                    }
                    adstatsmanager.showLog = !adstatsmanager.showLog;
                }
                LinearLayout linearlayout = (LinearLayout)outer.getRootView().findViewById(R.id.DebugSettingButton);
                if (linearlayout != null) {
                    // GONE becomes VISIBLE, while either VISIBLE or INVISIBLE becomes GONE.
                    if (linearlayout.getVisibility() == 8) {
                        linearlayout.setVisibility(0);
                    } else {
                        linearlayout.setVisibility(8);
                    }
                    ApplicationPreferences applicationpreferences = ApplicationPreferences.getInstance(outer.mHufHost);
                    boolean flag;
                    // The saved flag reads the visibility after the toggle, so it records whether
                    // the debug button is now shown.
                    if (linearlayout.getVisibility() == 0)
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    applicationpreferences.setShowDebugView(flag);
                }
                Resources res = outer.mHufHost.getResources();
                String s2 = App.getResString(R.string.CONFIG_PRODUCT_VERSION_TYPE);
                DialogBridge dialogbridge1 = (DialogBridge)outer.mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                if (dialogbridge1 != null) {
                    // Example: with version type T, appVersion 3.0 and build number 1234, the
                    // message is T, a newline, then 3.0.1234.
                    dialogbridge1.showBlockDialog(res.getString(R.string.Version_Information), (new StringBuilder(32)).append(s2).append("\n").append(outer.appVersion).append(".").append(String.valueOf(outer.appBuildNumber)).toString(), res.getString(R.string.Close), new AboutPageController$8$1(this, dialogbridge1));
                    // The counter returns to 0 only when the bridge was found, so another five
                    // taps are needed for the next toggle.
                    outer.pageState = 0;
                }
            }
        }
    }
}
