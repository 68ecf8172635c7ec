/*
 * Holds the views and per-cell state of one thumbnail grid cell. It is stored as the cell view's
 * tag, so click listeners and image tasks can reach it from the view.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class GridViewHolder {

	public String path;
	public Bitmap bitmap;
	public ImageView newIcon;
	public ImageViewEx thumbnail;
	public ImageView checkIcon;
	public ImageView selectedIcon;
	public ImageView playIcon;
	public TextView label;
	public String url;
	public boolean loaded;
	public boolean selected;
	public int position;
	public View container;
	public RelativeLayout frame;

	int slot;

	GridViewHolder(ThumbnailGridAdapter adapter) {
		this.owner = adapter;

		path = null;
		bitmap = null;
		newIcon = null;
		thumbnail = null;
		checkIcon = null;
		selectedIcon = null;
		playIcon = null;
		label = null;
		loaded = false;
		selected = false;
		// A value of -1 matches no adapter position, so an image task cannot claim a holder that
		// has not been bound yet.
		position = -1;
		container = null;
		frame = null;
	}
	final ThumbnailGridAdapter owner;
}
