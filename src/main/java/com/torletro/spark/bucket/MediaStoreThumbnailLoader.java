/*
 * Fills a missing thumbnail path from the media store: for mediaType 1 from the album-art map or,
 * when that map is null, from an album-art content URI; for types 2 and 3 from
 * ThumbnailCache.getThumbnail.
 */
package com.torletro.spark.bucket;

import android.content.ContentResolver;
import android.net.Uri;

import com.torletro.spark.media.AlbumArtQuery;
import com.torletro.spark.media.MediaItem;
import com.torletro.util.AlbumArtUtils;

import java.util.Map;

final class MediaStoreThumbnailLoader implements ThumbnailLoader {
	private ContentResolver resolver;
	
	public MediaStoreThumbnailLoader(ContentResolver resolver) {
		this.resolver = resolver;
	}
	
	public final void load(MediaItem item) {
		ContentResolver resolver = this.resolver;
		if (item.filePath == null) {
			if (item.mediaType == 1) {
				// The album-art map is queried again for every item; when no art is found the path
				// becomes an empty, non-null string, so this loader's null check skips the item
				// afterwards.
				Map map = AlbumArtQuery.queryAlbumArt(resolver);
				if (map == null) {
					Uri contentUri = AlbumArtUtils.getAlbumArtUri(resolver, -1L, item.id);
					if (contentUri != null) {
						item.filePath = contentUri.toString();
					} else {
						item.filePath = "";
					}
				} else {
					if (map.containsKey(item.id)) {
						String path = (String) map.get(item.id);
						if (path != null) {
							item.filePath = path;
						} else {
							item.filePath = "";
						}
					} else {
						item.filePath = "";
					}
				}
			} else if (item.mediaType == 2 || item.mediaType == 3) {
				item.filePath = ThumbnailCache.getThumbnail(resolver, item.id, item.dataPath, item.mediaType);
			}
		}
	}
}
