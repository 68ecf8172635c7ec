// Stand-in for Flurry Analytics' FlurryAgent: sessions and events are accepted and sent nowhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
    }
}
