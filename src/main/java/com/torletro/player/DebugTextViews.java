/*
 * Pairs the two text views that DebugInfoUpdater fills: infoView gets the state snapshot and
 * listView the log lines.
 */
package com.torletro.player;

import android.widget.TextView;

public final class DebugTextViews {
    
    final TextView infoView;
    
    final TextView listView;
    
    public DebugTextViews(TextView infoView, TextView listView) {
        super();
        this.infoView = infoView;
        this.listView = listView;
    }
}
