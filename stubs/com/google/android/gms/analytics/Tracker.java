// Stand-in for Google Analytics' Tracker: hits are dropped, nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
