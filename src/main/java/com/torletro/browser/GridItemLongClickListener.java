/*
 * Forwards a long press on a grid cell to folderInfo, using the position stored in the cell's
 * tagged holder.
 */
package com.torletro.browser;

import android.view.View;

final class GridItemLongClickListener implements View.OnLongClickListener {

	GridItemLongClickListener(ThumbnailGridAdapter adapter) {
		this.owner = adapter;
	}

	@Override
	public final boolean onLongClick(View view) {
		final GridViewHolder holder = (GridViewHolder)view.getTag();
		final int index = holder.position;
		owner.folderInfo.onItemLongClicked(index);
		// Returning true consumes the press, so no click follows it.
		return true;
	}
	final ThumbnailGridAdapter owner;
}
