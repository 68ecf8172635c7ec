// Stand-in for the Facebook SDK's FacebookSdk (facebook-android-sdk 4.20.0 does not load here: its
// classes need the R classes built from its own resources, see README). Keeps the application id
// and whether the SDK was initialised; talks to no server.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }
}
