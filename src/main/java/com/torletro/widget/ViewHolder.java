/*
 * Caches a search row's icon and text views, stored as the row view's tag for reuse.
 */
package com.torletro.widget;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder
{
	public ImageView icon = null;
	public TextView text = null;
	final SearchResultAdapter adapter;

	ViewHolder(SearchResultAdapter adapter)
	{
		this.adapter = adapter;
	}
}
