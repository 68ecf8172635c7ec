/*
 * Backs a reorderable photo playlist grid from its public items list of media items. getView
 * inflates each row once and keeps its views in a tagged holder. It then decodes the item's
 * thumbnail file on the calling thread, rotates it when needed, and fills in the caption, grabber
 * and new badge.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.media2.MediaItem;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.BitmapUtil;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;

public final class PhotoPlaylistReorderAdapter extends BaseAdapter {

	public PhotoPlaylistReorderAdapter(Context context) {
		this.context = context;
	}

	public final int getCount() {
		return items.size();
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		Log.d("PhotoPlaylistReorderAdapter", "getView()  enter position:" + position);
		MediaItem item = null;
		// A position past the end of items leaves item null.
		if (items.size() > position) {
			item = (MediaItem)items.get(position);
		}

		PhotoPlaylistViewHolder viewHolder;
		if (convertView == null) {
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.gridview_item_row_reorder,
					null);
			convertView.setDrawingCacheEnabled(false);
			viewHolder = new PhotoPlaylistViewHolder(this);
			viewHolder.thumbnail = (ImageViewEx)convertView.findViewById(R.id.thumbnail);
			viewHolder.description = (TextView)convertView.findViewById(R.id.description);
			viewHolder.grabber = (RelativeLayout)convertView.findViewById(R.id.linearLayoutGrabber_photo);
			viewHolder.newBadge = (RelativeLayout)convertView.findViewById(R.id.photoGridViewNew);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PhotoPlaylistViewHolder)convertView.getTag();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// No sample size is set, so thumbnails decode at full size in ARGB_8888, which uses four
		// bytes per pixel.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// currentBitmap holds the latest unrotated decode result from whichever row was drawn
		// last.
		currentBitmap = BitmapFactory.decodeFile(item.thumbnailPath, options);
		// A non-zero rotation shows a rotated copy, while the unrotated decode stays in
		// currentBitmap.
		if (item.rotation != 0) {
			Bitmap bitmap = BitmapUtil.rotateBitmap(currentBitmap, item.rotation);
			viewHolder.thumbnail.setImageBitmap(bitmap);
		} else {
			viewHolder.thumbnail.setImageBitmap(currentBitmap);
		}
		viewHolder.thumbnail.setVisibility(View.VISIBLE);
		viewHolder.description.setText(item.caption);
		viewHolder.description.setVisibility(View.VISIBLE);
		viewHolder.grabber.setVisibility(View.VISIBLE);
		// Locked items show the badge when the preference allows it; unlocked items hide it with
		// GONE, so it takes no space. Checking the current visibility first avoids redundant
		// calls.
		if ((item.locked) && (viewHolder.newBadge.getVisibility() != View.VISIBLE)
				&& (ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag())) {
			viewHolder.newBadge.setVisibility(View.VISIBLE);
		} else if ((!item.locked) && (viewHolder.newBadge.getVisibility() != View.GONE)) {
			viewHolder.newBadge.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Returns null for every position; callers read items directly.
	 */
	public final Object getItem(int position) {
		return null;
	}
	public ArrayList items = new ArrayList();
	private Context context;
	public Bitmap currentBitmap;
}
