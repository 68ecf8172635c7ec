/*
 * Holds one list row's views and per-row state so a row can be updated without repeated view
 * lookups. The constructor leaves every view empty and position at -1.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ViewHolder
{
  final ListViewVideoAdapter owner;

  ViewHolder(ListViewVideoAdapter owner)
  {
    this.owner = owner;
    key = null;
    thumbnail = null;
    thumbImage = null;
    badgeImage = null;
    titleText = null;
    subtitleText = null;
    durationText = null;
    sizeText = null;
    position = -1;
    rowView = null;
    checked = false;
    container = null;
    countText = null;
  }

  public String key;
  /**
   * DecodeThread stores the decoded bitmap here before showing it in thumbImage.
   */
  public Bitmap thumbnail;
  public ImageView thumbImage;
  public ImageView badgeImage;
  public TextView titleText;
  public TextView subtitleText;
  public TextView durationText;
  public TextView sizeText;
  public int position;
  public View rowView;
  public boolean checked;
  public RelativeLayout container;
  public TextView countText;
}
