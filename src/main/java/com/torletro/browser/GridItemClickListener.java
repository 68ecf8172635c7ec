/*
 * Handles a tap on a grid cell by reading its holder from the view tag, fading the thumbnail in
 * unless the adapter is in select mode, and passing the holder's position to folderInfo.
 */
package com.torletro.browser;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class GridItemClickListener implements View.OnClickListener {

	GridItemClickListener(ThumbnailGridAdapter adapter) {
		this.owner = adapter;
	}

	@Override
	public final void onClick(View view) {
		final GridViewHolder holder = (GridViewHolder)view.getTag();
		final int index = holder.position;
		if (!owner.selectMode) {
			final AlphaAnimation blink = new AlphaAnimation(0.5f, 1.0f);
			blink.setDuration(300);
			holder.thumbnail.startAnimation(blink);
		}
		owner.folderInfo.onItemClicked(index);
	}
	final ThumbnailGridAdapter owner;
}
