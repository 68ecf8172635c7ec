/*
 * Keeps the thumbnail, caption, grabber and badge views of one photo reorder row, tagged on the
 * row so getView can refill it without lookups.
 */
package com.torletro.browser;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class PhotoPlaylistViewHolder {
	public ImageView thumbnail;
	public TextView description;
	RelativeLayout grabber;
	public RelativeLayout newBadge;

	PhotoPlaylistViewHolder(PhotoPlaylistReorderAdapter adapter) {
		this.owner = adapter;
		thumbnail = null;
		description = null;
		newBadge = null;
	}
	final PhotoPlaylistReorderAdapter owner;
}
