package com.torletro.spark.bucket;

import com.torletro.spark.media.MediaItem;

/**
 * Fills in the thumbnail path of a media item.
 **/
interface ThumbnailLoader {
	/**
	 * Must leave filePath as it is when already set, so loading a range again does no extra work.
	 */
	void load(MediaItem item);
}
