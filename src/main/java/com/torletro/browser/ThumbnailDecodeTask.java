/*
 * Decodes one thumbnail on a worker thread and rotates it to the item's rotation. It then stores
 * it in the shared bitmap cache and, when asked, pushes it to the row showing that position. The
 * dispatcher's status flag is checked before caching, so work that finishes after a stop is
 * discarded.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.torletro.media2.MediaItem;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.BitmapUtil;

/**
 * 專為解碼縮圖而存在的工作
 *
 */
final class ThumbnailDecodeTask implements Runnable {

	public ThumbnailDecodeTask(DecodeDispatchThread owner, String path, int pos, boolean updateView,
	                           String cacheKey) {
		this.owner = owner;
		this.path = path;
		this.position = pos;
		this.updateView = updateView;
		this.cacheKey = cacheKey;
	}

	@Override
	public final void run() {
		if (TextUtils.isEmpty(path)) {
			return;
		}

		// delay decoding while the list is scrolling
		if (owner.owner.scrolling) {
			// The pause happens once; an interrupt is only printed and decoding goes on.
			try {
				Thread.sleep(170);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		final int thumbnailSize = owner.owner.host.getResources().getInteger(R.integer.browser_music_list_decode_size);

		Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(path, thumbnailSize, thumbnailSize, -1);
		// The item list may have shrunk since the task was queued, so the position is checked
		// before the lookup.
		if (bitmap != null && owner.owner.items.size() > position) {
			final MediaItem item = owner.owner.items.get(position);
			if (item == null) {
				bitmap.recycle();
				bitmap = null;
				return;
			}

			if (item.rotation != 0) {
				final Bitmap temp = BitmapUtil.rotateBitmap(bitmap, item.rotation);
				bitmap.recycle();
				bitmap = temp;
			}

			if (!owner.status) {
				// the thread has been stop, clean bitmap
				bitmap.recycle();
				return;
			}

			if (bitmap != null) {
				if (!owner.status) {
					bitmap.recycle();
					return;
				}
				// An empty key falls back to the file path; downloaded thumbnails pass their URL,
				// so the cache keys on the URL.
				String bitmapKey = cacheKey.length() > 0 ? cacheKey : path;
				owner.owner.bitmapCache.put(bitmapKey, bitmap);
				if (updateView) {
					// Example: position 12 with first visible position 10 gives child 2; an
					// off-screen position gives a null row from getChildAt.
					final int slot = position - owner.owner.gridView.getFirstVisiblePosition();
					final View row = owner.owner.gridView.getChildAt(slot);

					owner.owner.setThumbnail(row, bitmap, bitmapKey, position, false);
				}
			}
		}
	}
	final DecodeDispatchThread owner;

	private String path;
	private int position;
	private boolean updateView;

	// original key for lru cache
	private String cacheKey;
}
