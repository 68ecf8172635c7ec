/*
 * Opens the app's store page so the user can rate it. It first tries the market scheme, then falls
 * back to the web store URL, and only logs when neither can be handled.
 */
package com.torletro.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;

public class RateAppUtils {
    private static final String TAG = RateAppUtils.class.getSimpleName();
    
    public static void openRateAppPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String appID = App.getResString(R.string.CONFIG_APP_ID);
        // The app id comes from a string resource, so the same code works for any build that sets
        // it.
        intent.setData(Uri.parse("market://details?id=" + appID));
        if (tryStartIntent(intent))
            return;
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appID));
        if (tryStartIntent(intent))
            return;
        Log.v(TAG, "Rate failed");
    }
    
    /**
     * Returns false only when no activity can handle the intent, which lets the caller try the
     * next URL. NEW_TASK is needed because the activity is started from the application context,
     * not from an activity.
     */
    private static boolean tryStartIntent(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getAppContext().startActivity(intent);
            return true;
        } catch(ActivityNotFoundException e) {
            return false;
        }
    }
}
