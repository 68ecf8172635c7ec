/*
 * Backs a list of video rows with a list of MediaItem objects. setItems and getItems convert
 * between that list and a SparseArray. getView inflates or reuses a row, then fills in the
 * thumbnail, title and formatted duration, and toggles a new-tag view from the item's selected
 * flag and a stored preference. The context must be an Activity, because getView casts it to get a
 * layout inflater.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;
import java.util.List;

public final class VideoListAdapter extends ArrayAdapter {
	private Context context;

	public VideoListAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	/**
	 * Replaced wholesale by setItems; getView casts each element to MediaItem.
	 */
	public List items = new ArrayList();

	/**
	 * The row count comes from items, not from ArrayAdapter's internal list.
	 */
	public final int getCount() {
		return items.size();
	}

	public final long getItemId(int position) {
		return position;
	}
	
	/**
	 * Copies values in the SparseArray's index order, which is ascending key order, and drops the
	 * keys before swapping the list and refreshing. Keys 3 and 7 become positions 0 and 1.
	 */
	public final void setItems(SparseArray paramSparseArray) {
		List localArrayList = new ArrayList(paramSparseArray.size());
		for (int i = 0; i < paramSparseArray.size(); i++)
			localArrayList.add(paramSparseArray.valueAt(i));
		items = localArrayList;
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds a SparseArray keyed by list position, so after setItems with keys 3 and 7 this
	 * returns keys 0 and 1.
	 */
	public final SparseArray getItems() {
		List localList = items;
		SparseArray localSparseArray = new SparseArray(localList.size());
		for (int i = 0; i < localList.size(); i++)
			localSparseArray.put(i, localList.get(i));
		return localSparseArray;
	}

	public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		ViewHolder2 holder;
		MediaItem localMediaItem = (MediaItem) this.items.get(paramInt);
		if (localMediaItem == null) {
			return paramView;
		}
		// A new row is inflated and its child views are cached in a ViewHolder2 stored as the tag.
		// A recycled row reuses that tag instead of calling findViewById again.
		if (paramView == null) {
			paramView = ((Activity) this.context).getLayoutInflater()
					.inflate(R.layout.video_listview_row_reorder, null);

			holder = new ViewHolder2();
			holder.thumbView = ((ImageView) paramView
					.findViewById(R.id.videoListViewThumb));
			holder.thumbDefaultView = ((ImageView) paramView
					.findViewById(R.id.videoListViewThumbDefault));
			holder.durationView = ((TextView) paramView
					.findViewById(R.id.videoListViewFileDuration));
			holder.titleView = ((TextView) paramView
					.findViewById(R.id.videoListViewFileTitle));
			holder.grabberLayout = ((RelativeLayout) paramView
					.findViewById(R.id.linearLayoutGrabber_video));
			holder.newTagView = ((RelativeLayout) paramView
					.findViewById(R.id.videoListViewNew));
			paramView.setTag(holder);
		} else {
			holder = (ViewHolder2) paramView.getTag();
		}

		// Each call decodes the thumbnail file at full size as ARGB_8888. decodeFile returns null
		// for a missing or unreadable path, which clears the image.
		BitmapFactory.Options localOptions = new BitmapFactory.Options();
		localOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap localBitmap = BitmapFactory.decodeFile(localMediaItem.thumbPath,
				localOptions);
		holder.thumbView.setImageBitmap(localBitmap);

		holder.thumbView.setVisibility(View.VISIBLE);
		holder.durationView.setVisibility(View.VISIBLE);
		holder.titleView.setVisibility(View.VISIBLE);

		holder.titleView.setText(localMediaItem.title);
		// duration is "h:mm:ss"; the hour part is dropped when zero, and nothing is shown for 0:00:00
		String[] i = localMediaItem.duration.split(":");
		int s1 = Integer.parseInt(i[0]);
		int s2 = Integer.parseInt(i[1]);
		int s3 = Integer.parseInt(i[2]);
		String str = "";
		if (s1 == 0 && s2 == 0 && s3 == 0)
			str = "";
		else if (s1 == 0) {
			str = Integer.toString(s2) + ":" + i[2];
		} else {
			str = Integer.toString(s1) + ":" + i[1] + ":" + i[2];
		}
		holder.durationView.setText(str);

		holder.grabberLayout.setVisibility(View.VISIBLE);

		// The tag is shown only for a selected item while the preference is on, and it is hidden
		// for an unselected one. A selected item with the preference off keeps whatever visibility
		// the recycled row already had.
		if (localMediaItem.selected
				&& holder.newTagView.getVisibility() != View.VISIBLE
				&& ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
			holder.newTagView.setVisibility(View.VISIBLE);
		} else if (!localMediaItem.selected
				&& holder.newTagView.getVisibility() != View.GONE) {
			holder.newTagView.setVisibility(View.GONE);
		}

		return paramView;

	}
}
