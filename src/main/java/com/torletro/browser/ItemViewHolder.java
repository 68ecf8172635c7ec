package com.torletro.browser;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ItemViewHolder {
  TextView titleText;
  TextView subtitleText;
  TextView detailText;
  TextView extraText;
  LinearLayout containerLayout;
  RelativeLayout rootLayout;
  /**
   * -1 means no position has been set.
   */
  int position = -1;

  ItemViewHolder(){
  }

  // Lets other classes in the package create a holder.
  ItemViewHolder(byte unused) {
    this();
  }
}
