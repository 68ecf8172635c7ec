// Stand-in for the Google VR NDK's AndroidCompat: VR mode needs a VR listener service, which
// this app does not have, so it is never turned on.
package com.google.vr.ndk.base;

import android.app.Activity;

public final class AndroidCompat {
    private AndroidCompat() {
    }

    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        return false;
    }
}
