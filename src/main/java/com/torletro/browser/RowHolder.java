/*
 * Holds a list row's cached child views, its bound position and file path, and whether it shows an
 * ad.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class RowHolder {
    int position = -1;
    String rowKey;
    View playingIndicator;
    TextView artistView;
    TextView albumView;
    TextView trackView;
    TextView titleView;
    CheckBox checkBox;
    RelativeLayout newTag = null;
    Boolean isAdRow;
}
