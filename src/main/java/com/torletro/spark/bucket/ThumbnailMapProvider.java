/*
 * Supplies a thumbnail query with the bucket list it works on: getContentUri collects the distinct
 * ids of the items in buckets and passes them to queryThumbnailsByIds, and clear reports true only
 * when the parent's clear succeeds and buckets has been set.
 */
package com.torletro.spark.bucket;

import android.util.Log;

import com.torletro.spark.media.MediaItem;
import com.torletro.spark.media.MediaThumbnailQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ThumbnailMapProvider extends MediaThumbnailQuery {
	
	private static final String TAG = ThumbnailMapProvider.class.getSimpleName();
	ArrayList buckets = null;
	
	@Override
	public final boolean clear() {
		if (super.clear()) {
			if (buckets == null) {
				Log.e(TAG, "Bucket list has not been set");
			} else {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final HashMap getContentUri()
	{
		HashMap map = null;
		// Returns null when buckets is unset or empty, without querying.
		if (buckets != null && buckets.size() != 0) {
			Set ids = new HashSet(buckets.size());
			ids.add(((MediaItem) buckets.get(0)).id);
			for (int i = 1; i < buckets.size(); i++) {
				ids.add(((MediaItem) buckets.get(i)).id);
			}
			map = queryThumbnailsByIds(ids);
		}
		return map;
	}
}
