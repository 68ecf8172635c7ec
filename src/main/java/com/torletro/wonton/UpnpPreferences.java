/*
 * Process-wide UPnP sharing settings exposed to page script. The friendly name and the DMR and DMS
 * switches are kept in the base preferences store named CLUPnPPreferences. The first-browse and
 * cached-visited flags live only in this singleton and return to their defaults in a new process.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;

public final class UpnpPreferences extends BasePreferences {
    private static UpnpPreferences instance = null;
    private final String friendlyNameKey = "MY_FRIENDLY_NAME";
    private final String dmrKey = "DMREnabled";
    private final String dmsKey = "KEY_DMSEnabled";
    private boolean firstBrowse = true;
    private boolean cachedVisitedDms = false;

    private UpnpPreferences(Activity act) {
        super(act, "CLUPnPPreferences");
    }

    /**
     * The Activity passed on the first call builds the instance, and later arguments are ignored.
     */
    public static synchronized UpnpPreferences getInstance(Activity act) {
        if (null == instance) {
            instance = new UpnpPreferences(act);
        }
        return instance;
    }

    @JavascriptInterface
    public final void setIsFirstBrowse(boolean z) {
        firstBrowse = z;
    }

    @JavascriptInterface
    public final boolean getIsFirstBrowse() {
        return firstBrowse;
    }

    @JavascriptInterface
    public final void setIsCachedVisitedDMS(boolean z) {
        cachedVisitedDms = z;
    }

    @JavascriptInterface
    public final boolean getIsCachedVisitedDMS() {
        return cachedVisitedDms;
    }

    @JavascriptInterface
    public final void setMyFriendlyName(String name) {
        putString("MY_FRIENDLY_NAME", name) ;
    }

    @JavascriptInterface
    public final void setDMREnabled(boolean b) {
        putBoolean("DMREnabled", b);
    }

    @JavascriptInterface
    public final void setDMSEnabled(boolean b) {
        putBoolean("KEY_DMSEnabled", b);
    }

    @JavascriptInterface
    public final String getMyFriendlyName() {
        String strDefault = "-1";
        String result = getString("MY_FRIENDLY_NAME") ;
        // When the stored name reads as "-1", the device model is saved and returned, so later
        // calls read it straight from storage.
        if (strDefault.equals(result)) {
            result = Build.MODEL;
            setMyFriendlyName(result);
        }
        return result ;
    }

    @JavascriptInterface
    public final boolean isDMREnabled() {
        // True is passed as the default, so both servers count as enabled until false is stored.
        return getBooleanWithDefault("DMREnabled", true);
    }

    @JavascriptInterface
    public final boolean isDMSEnabled() {
        return getBooleanWithDefault("KEY_DMSEnabled", true);
    }
}
