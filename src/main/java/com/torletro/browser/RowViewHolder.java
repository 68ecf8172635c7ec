/*
 * Caches one row's child views with the item index and file path last bound to it, so getView can
 * skip a full rebind; rowId stays -1 until first bound.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class RowViewHolder {

    TextView titleView;

    TextView albumView;

    TextView artistView;

    TextView durationView;

    CheckBox checkBox;

    int rowId = -1;

    String filePath;

    View playingIndicator;

    RelativeLayout newTagView = null;
}
