/*
 * Sends Google Analytics events through one static tracker built by init(); until init runs,
 * events are dropped with a debug log.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.powerdvd.PDA111031_01.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class GaEventTracker {
    private static Tracker tracker = null;

    public static void init(Context context) {
        // Must run before events can be sent; calling it again replaces the tracker.
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
    }

    public static void sendEvent(String category, String action, String label, String value) {
        sendEventInternal(category, action, label, value);
    }

    public static void sendEvent(String category, String action, String label) {
        sendEventInternal(category, action, label, null);
    }

    private static void sendEventInternal(String category, String action, String label, String value) {
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);
            // value goes into custom dimension 1, not the event value; the three-argument overload
            // passes null and sets no dimension.
            if (value != null) {
                eventBuilder = eventBuilder.setCustomDimension(1, value);
            }
            tracker.send(eventBuilder.build());
        } else {
            Log.d("GAUtil", "sendGAEvent failed: sGATracker == null");
        }
    }
}
