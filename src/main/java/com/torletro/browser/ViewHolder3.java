/*
 * Caches one list row's views and state; the row keeps it as its tag, so the decode thread can
 * find the thumbnail and icon views and swap the icon for a fading-in thumbnail.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ViewHolder3 {
  public RelativeLayout container;
  public String filePath;
  /**
   * The last bitmap the decode thread set for this row.
   */
  public Bitmap thumbnail;
  public ImageView thumbnailView;
  public ImageView iconView;
  public TextView titleView;
  public TextView subtitleView;
  public CheckBox checkBox;
  public int position = -1;
  public View itemView;
  public boolean selected;
  public RelativeLayout rowLayout;
  final MusicListAdapter3 adapter;
  
  ViewHolder3(MusicListAdapter3 paramAdapter) {
    adapter = paramAdapter;
    container = null;
    filePath = null;
    thumbnail = null;
    thumbnailView = null;
    iconView = null;
    titleView = null;
    subtitleView = null;
    checkBox = null;
    position = -1;
    itemView = null;
    selected = false;
    rowLayout = null;
  }
}
