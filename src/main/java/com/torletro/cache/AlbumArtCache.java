/*
 * Keeps album-art bitmaps in a single in-memory LRU cache, optionally backed by PNG files on disk.
 * getInstance creates the one instance on first call and keeps the host used to find cache files;
 * with disk caching on, it also clears the cache folder at that point. put stores a copy in memory
 * and, with disk caching on, writes the bitmap as a PNG. get checks memory first, then falls back
 * to the file and adds a decoded file back into memory.
 */
package com.torletro.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.huf4android.HufHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlbumArtCache {

	static final String TAG = AlbumArtCache.class.getSimpleName();
	static AlbumArtCache instance = null;
	private LruCache memoryCache;
	private static boolean diskCacheEnabled = false;
	private static HufHost hufHost;

	private AlbumArtCache() {
		// Get max available VM memory in kilobytes.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		if (null != memoryCache) {
			memoryCache.evictAll();
		}
		// Capacity is in kilobytes because sizeOf returns KB; for example, a 64 MB heap gives
		// 65536 / 8 = 8192 KB.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				int size = 0;
				// The cache size will be measured in kilobytes rather than number of items.
				if (null != value && !value.isRecycled()) {
					// getByteCount exists only from API 12, so older versions use row bytes times
					// height.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						size = value.getByteCount();
					} else {
						size = value.getRowBytes() * value.getHeight();
					}
				}

				// Integer division rounds down, so a 300x300 ARGB_8888 bitmap (360000 bytes)
				// counts as 351 KB, and a bitmap under 1 KB counts as 0.
				return size / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				Bitmap bitmap = oldValue;
				// Only bitmaps pushed out by size pressure are recycled; removals and replacements
				// leave the old bitmap alone.
				if (evicted && null != bitmap && !bitmap.isRecycled()) {
					Log.d(TAG, "entryRemoved ");
					bitmap.recycle();
				}
			}
		};
	}

	/**
	 * Synchronized on the class so only one instance is built; the host passed on later calls is
	 * ignored.
	 */
	public static synchronized AlbumArtCache getInstance(HufHost host) {
		if (null == instance) {
			instance = new AlbumArtCache();
			hufHost = host;
			if (diskCacheEnabled) {
				CacheManager.deleteAlbumArtCacheFolder(hufHost);
			}
		}

		return instance;
	}

	public synchronized void put(String url, Bitmap bitmap) {
		// The memory cache gets a mutable copy, while the disk file is written from the caller's
		// bitmap.
		Bitmap cacheBitmap = bitmap.copy(bitmap.getConfig(), true);
		putToMemory(url, cacheBitmap);
		if (diskCacheEnabled) {
			File file = CacheManager.getAlbumArtCacheFile(hufHost, url);
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized Bitmap get(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		Bitmap bitmap = getFromMemory(url);
		// With disk caching off, the memory result is returned as is, even when it is null or
		// recycled.
		if ((null != bitmap && !bitmap.isRecycled()) || !diskCacheEnabled) {
			Log.d(TAG, "Use memeory cache" + url);
			return bitmap;
		}

		File file = CacheManager.getAlbumArtCacheFile(hufHost, url);
		if (file.exists()) {
			BitmapFactory.Options my_options = new BitmapFactory.Options();
			my_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(file.getPath(), my_options);
		} else {
			bitmap = null;
		}

		// A bitmap decoded from disk is added back into memory so the next lookup skips the file.
		if (null != bitmap && !bitmap.isRecycled()) {
			putToMemory(url, bitmap);
		}

		return bitmap;
	}

	private synchronized Bitmap getFromMemory(String id) {
		Bitmap bitmap = (Bitmap) memoryCache.get(id);
		if (null != bitmap) {
			// Hands out a mutable copy rather than the cached bitmap itself.
			return bitmap.copy(bitmap.getConfig(), true);
		}

		return null;
	}

	private synchronized void putToMemory(String id, Bitmap bitmap) {
		Bitmap cacheBitmap = getFromMemory(id);
		// The first bitmap stored under an id stays; a later put for the same id does not replace
		// it.
		if (null == cacheBitmap) {
			memoryCache.put(id, bitmap);
		}
	}
}
