/*
 * Fills a missing thumbnail path for items of mediaType 2 or 3 from ThumbnailCache's stored file;
 * when none is stored yet, the item is queued under the constructor's cache key and its path stays
 * null.
 */
package com.torletro.spark.bucket;

import com.torletro.spark.media.MediaItem;
import com.torletro.util.Logger;

import java.io.FileNotFoundException;

final class FileThumbnailLoader implements ThumbnailLoader {
	
	private String cacheKey;
	
	public FileThumbnailLoader(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	
	public final void load(MediaItem item) {
		String cacheKey = this.cacheKey;
		if (item.filePath == null) {
			if (item.mediaType == 3 || item.mediaType == 2) {
				String cachedPath = null;
				try {
					cachedPath = ThumbnailCache.getCachedThumbnailPath(item.id, item.dataPath, item.mediaType);
				} catch (FileNotFoundException e) {
					// A missing file is logged and handled like no stored thumbnail, so the item
					// is queued.
					Logger.log("e", MediaItem.TAG, e.toString());
				}
				if (cachedPath == null) {
					ThumbnailCache.enqueueRequest(cacheKey, item);
				} else {
					item.filePath = cachedPath;
				}
			}
		}
	}
}
