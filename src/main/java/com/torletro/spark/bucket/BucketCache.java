/*
 * Builds lists of MediaItem buckets from media-store queries and keeps them in a static map keyed
 * by the caller's cache key. createBuckets and createBucketsExcluding return the stored list for a
 * key, or run the query, collapse adjacent rows that share an index column value into one item,
 * attach thumbnail paths through a ThumbnailMapProvider, and store the result.
 * createBucketsExcluding also adds items for files matched by LIKE patterns and sorts everything
 * by title. loadRangeWithResolver and loadRangeByKey pass a slice of a list to a ThumbnailLoader.
 * All map access and list building happen under one lock, and registerObservers empties the map on
 * any audio, video or image change, so lists are rebuilt on the next request.
 */
package com.torletro.spark.bucket;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.media.MediaCursorMapper;
import com.torletro.spark.media.MediaItem;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Cache for the results of certain media queries.
 */
public class BucketCache {
	private static String TAG = BucketCache.class.getSimpleName();
	/**
	 * Maps each cache key to the ArrayList of MediaItem built for it; entries stay until
	 * clearCache empties the whole map, since nothing removes a single key.
	 */
	private static Hashtable cache = new Hashtable();
	/**
	 * Guards the map and the whole build in both create methods; Java monitors are reentrant, so
	 * their call to getCachedBuckets while already holding it does not block.
	 */
	private final static Object lock = new Object();
	/**
	 * Index column value of the artist whose mapped item has thumbnailPath "<unknown>", found by
	 * createBucketsExcluding when grouping by ARTIST_ID; -1 means not yet found, and clearCache
	 * does not reset it.
	 */
	private static int unknownArtistIndex = -1;
	
	public static int getUnknownArtistIndex() {
		return unknownArtistIndex;
	}
	
	/**
	 * Registers listeners that clear the cache whenever audio, video or image media change.
	 */
	public static void registerObservers() {
		// getInstance returns null until MediaChangeObserver.init has run, so init must come first
		// or the register calls below throw NullPointerException.
		MediaChangeObserver cpo = MediaChangeObserver.getInstance();
		// Each listener drops every cached key, not just the lists of the changed media type, so
		// any later create call queries again.
		cpo.registerAudioObserver(new ContentChangeListener() {
			@Override public void onChanged() {
				clearCache();
			}
		});
		cpo.registerVideoObserver(new ContentChangeListener() {
			@Override public void onChanged() {
				clearCache();
			}
		});
		cpo.registerImageObserver(new ContentChangeListener() {
			@Override public void onChanged() {
				clearCache();
			}
		});
	}
	
	public static void invalidateCache() {
		clearCache();
	}
	
	/** Clears the cache. */
	public static void clearCache() {
		synchronized (lock) {
			if (cache != null) {
				cache.clear();
			}
		}
	}
	
	/** Returns the cached lists, or null if not cached or the cache has been cleared. */
	private static ArrayList getCachedBuckets(String key) {
		synchronized (lock) {
			if (cache == null) {
				return null;
			} else {
				// Returns the stored list itself, so callers and the cache share the same
				// MediaItem objects.
				return (ArrayList) cache.get(key);
			}
		}
	}
	
	/**
	 * endIndex works as a count of items after startIndex, not an end position: with 10 items,
	 * start 4 and endIndex 3 give [4,7); the end is capped at the size, so start 8 and endIndex 5
	 * give [8,10).
	 */
	private static List loadRange(ArrayList allItems, int startIndex, int endIndex, ThumbnailLoader loader) {
		synchronized (lock) {
			List sublist = null;
			if (cache != null && allItems != null) {
				// A start past the size returns null; a start equal to the size gives an empty
				// slice.
				if (startIndex <= allItems.size()) {
					int endpoint = startIndex + endIndex;
					if (endpoint > allItems.size()) {
						endpoint = allItems.size();
					}
					// When the end does not lie past the start, as with endIndex 0, the slice runs
					// to the end of the list: start 4 and endIndex 0 on 10 items give [4,10).
					sublist = allItems.subList(startIndex, startIndex >= endpoint ? allItems.size() : endpoint);
					for (Object object : sublist) {
						MediaItem item = (MediaItem)object;
						// Paths the utility rejects are cleared first because both loaders only
						// act on items whose filePath is null.
						if (!MediaUtils.isValidPath(item.filePath)) {
							item.filePath = null;
						}
						// Items are changed in place and the sublist is a view over allItems, so
						// filled paths also appear in the cached list.
						loader.load(item);
					}
				}
			}
			return sublist;
		}
	}
	
	/**
	 * Loads a range of thumbnails, in an idempotent manner. Using a MediaStore
	 * to retrieve cached thumbnails.
	 */
	public static List loadRangeWithResolver(ContentResolver resolver, ArrayList allItems, int startIndex, int endIndex) {
		return loadRange(allItems, startIndex, endIndex, new MediaStoreThumbnailLoader(resolver));
	}
	
	/**
	 * Loads a range of thumbnails, in an idempotent manner. Using a cached
	 * thumbnail directory to retrieve thumbnails.
	 */
	public static List loadRangeByKey(String key, ArrayList allItems, int startIndex, int endIndex) {
		return loadRange(allItems, startIndex, endIndex, new FileThumbnailLoader(key));
	}
	
	/**
	 * Creates the cache.
	 */
	public static ArrayList createBuckets(ContentResolver resolver, Uri mediaUri, String cacheKey, String[] projection, String selection, String[] selectionArgs,
		String sortOrder, String indexColumn, String orderColumn, MediaCursorMapper mapper, ThumbnailMapProvider provider) {
		// The query and the build run while holding the lock, so a second caller with the same key
		// waits and then gets the stored list instead of querying again.
		synchronized (lock) {
			ArrayList cache = getCachedBuckets(cacheKey);
			if (cache != null) {
				Logger.log("d", TAG, "Cached Bucket List, size=" + cache.size());
			} else {
				Cursor cursor = null;
				try {
					// An IllegalStateException from the query is printed and then handled like a
					// null cursor.
					cursor = ContentProviderAccessor.getInstance().query(mediaUri, projection, selection, selectionArgs, sortOrder);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				
				if (cursor == null) {
					Logger.log("w", TAG, "createBuckets: cursor=null");
					// Null is returned and nothing is stored, so the next call for this key tries
					// the query again.
					cache = null;
				} else {
					long mtime;
					MediaItem lastItem = null;
					// The index column must exist or getColumnIndexOrThrow throws; a missing order
					// column only yields -1 and turns off the time comparison.
					int indexColumnIndex = cursor.getColumnIndexOrThrow(indexColumn);
					int orderColumnIndex = -1;
					if (!TextUtils.isEmpty(orderColumn)) {
						orderColumnIndex = cursor.getColumnIndex(orderColumn);
					}
					cache = new ArrayList();
					// The loop runs by row count; the cursor starts before the first row, so the
					// first moveToNext lands on row 0.
					for (int i = 0, count = cursor.getCount(); i < count; i++) {
						cursor.moveToNext();
						int index = cursor.getInt(indexColumnIndex);
						if (orderColumnIndex < 0) {
							// Without an order column every row gets -1, so within a run of equal
							// indexes the later row always replaces the earlier one, because -1 is
							// not greater than -1.
							mtime = -1L;
						} else {
							mtime = cursor.getLong(orderColumnIndex);
							// A zero order value falls back to DATE_MODIFIED scaled to
							// milliseconds so it compares with the other values: 1500 becomes
							// 1500000; if that lookup throws, mtime stays 0.
							if (mtime == 0L) {
								try {
									mtime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000L; // NOTE: time is in seconds!
								} catch (Exception ex) {
									android.util.Log.e(TAG, "createBuckets --- exception = "+ex);
								}
							}
						}
						
						// Only adjacent rows with the same index merge, so sortOrder must keep a
						// bucket's rows together, and each extra row calls addRef on the kept
						// item. Rows (5, 100) then (5, 200) leave one item built from the second
						// row with the carried refCount; rows (5, 100) then (5, 50) keep the first
						// item and skip the second.
						if (lastItem != null && index == lastItem.index) {
							lastItem.addRef();
							if (lastItem.modifiedTime > mtime) {
								// the item already in the list is newer
								continue;
							}
						}
						MediaItem item = mapper.createItem(cursor, index);
						item.modifiedTime = mtime;
						// The newer row's item takes over the count gathered so far and replaces
						// the older item in the list.
						if (lastItem != null && index == lastItem.index && lastItem.modifiedTime <= mtime) {
							item.refCount = lastItem.refCount;
							cache.remove(lastItem);
						}
						cache.add(item);
						lastItem = item;
					}
					cursor.close();
					// With no provider, or a null map, items keep the filePath the mapper set.
					if (provider != null) {
						provider.setResolver(resolver);
						provider.buckets = cache;
						Logger.log("d", TAG, "Build thumbnail map");
						HashMap map = provider.getBaseUri();
						if (map != null) {
							for (int i = 0; i < cache.size(); i++) {
								MediaItem mi = (MediaItem) cache.get(i);
								// Every item's filePath is overwritten with the map value, which
								// is null when the id is absent.
								mi.filePath = (String) map.get(mi.id);
								// see if album art file exists for the track
								if (mi.filePath == null && mi.mediaType == 1) {
									// The file name is appended directly to getParentDirectory's
									// result, so the path points inside the folder only if that
									// result ends with a separator.
									String filePath = MediaPaths.getParentDirectory(mi.dataPath)+"AlbumArt.jpg";
									File test = new File(filePath);
									if (test.exists()) {
										mi.filePath = filePath;
									}
								}
							}
						}
					}
					Logger.log("d", TAG, "Cache " + cacheKey);
					// The local list shadows the static map of the same name, hence the
					// class-qualified name here.
					BucketCache.cache.put(cacheKey, cache);
					Logger.log("d", TAG, "Newly generated Bucket List, size=" + cache.size());
				}
			}
			return cache;
		}
	}
	
	/**
	 * Like createBuckets, but also adds buckets for the files whose paths match the given
	 * "like" patterns; the "%.ape" and "%.wma" patterns are dropped when the media query
	 * already returned such files.
	 */
	public static ArrayList createBucketsExcluding(ContentResolver resolver, Uri mediaUri, String cacheKey, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, String indexColumn, String orderColumn, MediaCursorMapper mapper, ThumbnailMapProvider provider, String[] notLikeArgs) {
		// The first query follows the same cached-or-build flow as createBuckets; what this method
		// adds is unknown-artist tracking, an extension scan and a second query over files.
		synchronized (lock) {
			ArrayList cache = getCachedBuckets(cacheKey);
			if (cache != null) {
				Logger.log("d", TAG, "Cached Bucket List, size=" + cache.size());
			} else {
				Cursor cursor = null;
				try {
					cursor = ContentProviderAccessor.getInstance().query(mediaUri, projection, selection, selectionArgs, sortOrder);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				
				if (cursor == null) {
					Logger.log("w", TAG, "createBuckets: cursor=null");
					cache = null;
				} else {
					long mtime;
					MediaItem lastItem = null;
					int indexColumnIndex = cursor.getColumnIndexOrThrow(indexColumn);
					int orderColumnIndex = -1;
					// DATA is required here because each row's path is scanned for .ape and .wma
					// endings.
					int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
					if (!TextUtils.isEmpty(orderColumn)) {
						orderColumnIndex = cursor.getColumnIndex(orderColumn);
					}
					cache = new ArrayList();
					MediaItem audioItem = null;
					boolean containAPE = false; 
					boolean containWMA = false;
					for (int i = 0, count = cursor.getCount(); i < count; i++) {
						cursor.moveToNext();
						int index = cursor.getInt(indexColumnIndex);
						if (orderColumnIndex < 0) {
							mtime = -1L;
						} else {
							mtime = cursor.getLong(orderColumnIndex);
							if (mtime == 0L) {
								try {
									mtime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000L; // NOTE: time is in seconds!
								} catch (Exception ex) {
									android.util.Log.e(TAG, "createBuckets --- exception = "+ex);
								}
							}
						}
						
						if (lastItem != null && index == lastItem.index) {
							lastItem.addRef();
							if (lastItem.modifiedTime > mtime) {
								// the item already in the list is newer
								continue;
							}
						}
						MediaItem item = mapper.createItem(cursor, index);
						
						// Static and set once: the first item with thumbnailPath "<unknown>" while
						// grouping by ARTIST_ID fixes the index for all later calls.
						if (unknownArtistIndex == -1) {
							if (item.thumbnailPath != null) {
								if (item.thumbnailPath.equals("<unknown>")) {
									if (indexColumn.equals(MediaStore.Audio.Media.ARTIST_ID)) {
										unknownArtistIndex = index;
									}
								}
							}
						}
						item.modifiedTime = mtime;
						if (lastItem != null && index == lastItem.index && lastItem.modifiedTime <= mtime) {
							item.refCount = lastItem.refCount;
							cache.remove(lastItem);
						}
						cache.add(item);
							
						// audioItem ends up as the last added item with that index, and the second
						// query may move it to the front.
						if (item.index == unknownArtistIndex) {
							audioItem = item;
						}
						
						lastItem = item;
						// The checks use the lower-cased path, so FILE.APE counts; once a flag is
						// set it is not checked again.
						String data = cursor.getString(dataColumnIndex);
						if (data != null && !data.equals("")) {
							if (!containAPE) {
								if (data.toLowerCase().endsWith(".ape")) {
									containAPE  = true;
									Log.i(TAG, "containAPE = true ");
								}
							}
							
							if (!containWMA) {
								if (data.toLowerCase().endsWith(".wma")) {
									containWMA = true;
									Log.i(TAG, "containWMA = true ");
								}
							}
						}
					}
					
					cursor.close();
					if (provider != null) {
						provider.setResolver(resolver);
						provider.buckets = cache;
						Logger.log("d", TAG, "Build thumbnail map");
						HashMap map = provider.getBaseUri();
						if (map != null) {
							for (int i = 0; i < cache.size(); i++) {
								MediaItem mi = (MediaItem) cache.get(i);
								mi.filePath = (String) map.get(mi.id);
								// see if album art file exists for the track
								if (mi.filePath == null && mi.mediaType == 1) {
									String filePath = MediaPaths.getParentDirectory(mi.dataPath)+"AlbumArt.jpg";
									File test = new File(filePath);
									if (test.exists()) {
										mi.filePath = filePath;
									}
								}
							}
						}
					}
					
					// drop the patterns of the extensions already found by the media query
					String[] NOTLINK_SELECTION_ARGS;
					// Example: notLikeArgs {"%.ape", "%.wma", "%.dsf"} with only .ape files found
					// becomes {"%.wma", "%.dsf"}; removal needs the exact strings "%.ape" and
					// "%.wma".
					if (!containWMA && !containAPE) {
						NOTLINK_SELECTION_ARGS = notLikeArgs;
					} else {
						Vector not_like = new Vector(Arrays.asList(notLikeArgs));
						if (containAPE) {
							not_like.remove("%.ape");
						}
						if (containWMA) {
							not_like.remove("%.wma");
						}
						
						// When every pattern was removed, the first list is returned as is,
						// neither stored under cacheKey nor sorted, so the next call queries
						// again.
						if (not_like.size() == 0) {
							return cache;
						}
						NOTLINK_SELECTION_ARGS = (String[]) not_like.toArray(new String[not_like.size()]);
					}
					
					String[] URI_COLUMNS = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE, MediaStore.Files.FileColumns.PARENT, MediaStore.Audio.Media.ARTIST};
					
					Uri base = MediaStore.Files.getContentUri("external");
					// With two patterns this becomes "media_type = 0 and (_data like ? or _data
					// like ?) and ( _data not like '%Android/data%' )": only files with no media
					// type match, and paths under Android/data are left out.
					String NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE + " and (";
					int size = NOTLINK_SELECTION_ARGS.length;
		
					if (size <= 0) {
						// With zero patterns the selection string is set to the text null rather
						// than an expression.
						NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT = "null";
					} else {
						for (int i = 0; i < size - 1; i++) {
							NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT += MediaStore.MediaColumns.DATA + " like ? or ";
						}
						NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT += MediaStore.MediaColumns.DATA + " like ?)";
						
						NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT += " and ( "+MediaStore.MediaColumns.DATA+ " not like '%Android/data%' )";
					}
					
					Log.i(TAG, "browseRoot --- Selection script: " + NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT);
					
					// The pattern arguments come first and selectionArgs after them, matching the
					// order of the placeholders once the caller's selection is added.
					if (selectionArgs != null) {
						NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT += " and (" + selection + ")";
						// Example: 2 patterns and selectionArgs {"a"} give newLength 3; copyOf
						// yields {p1, p2, null} and arraycopy writes "a" into slot 2.
						int newLength = selectionArgs.length + size;
						String[] result = Arrays.copyOf(NOTLINK_SELECTION_ARGS, newLength);
						System.arraycopy(selectionArgs, 0, result, size, selectionArgs.length);
						NOTLINK_SELECTION_ARGS = result;
					}
					
					String URI_SORT_ORDER = "";
					
					Cursor cursor2 = null;
					try {
						// No sort order is given, so rows with the same parent need not be
						// adjacent; for that reason the loop below also searches cache2 for an
						// earlier item with the same index.
						cursor2 = ContentProviderAccessor.getInstance().query(base, URI_COLUMNS, NOTLIKE_MUSIC_ALBUMS_SELECTION_SCRIPT, NOTLINK_SELECTION_ARGS, URI_SORT_ORDER);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					
					if (cursor2 == null) {
						Logger.log("w", TAG, "createBuckets: cursor=null");
						// Returning null here discards the list from the first query and stores
						// nothing under cacheKey.
						cache = null;
					} else {
						MediaItem lastItem2 = null;
						int parentIndexColumnIndex = cursor2.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT);
						
						int dataColumnIndex2 = cursor2.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						ArrayList cache2 = new ArrayList();
						
						for (int i = 0, count2 = cursor2.getCount(); i < count2; i++) {
							cursor2.moveToNext();
							// Files are grouped by the PARENT column, which is read as a string
							// and parsed to an int.
							int index = Integer.valueOf(cursor2.getString(parentIndexColumnIndex));
							// When grouping by artist and the unknown artist is known, every file
							// takes that index, so every file goes to the branch that moves
							// audioItem instead of adding to cache2.
							if (indexColumn.equals(MediaStore.Audio.Media.ARTIST_ID) && unknownArtistIndex != -1) {
								index = unknownArtistIndex;
							}
							
							if (lastItem2 != null && index == lastItem2.index) {
								lastItem2.addRef();
							}
							
							String data = cursor2.getString(dataColumnIndex2);
							String parent = "";
							if (data != null && !data.equals("")) {
								parent = MediaPaths.getParentFolderName(data);
							}
							
							MediaItem item = mapper.createItemWithPath(cursor2, index, parent);
							// An adjacent repeat takes the previous item's count after addRef; a
							// non-adjacent repeat found by the scan takes the stored count without
							// an extra addRef. Either way the old item is removed, so each index
							// keeps one item built from its latest row.
							if (lastItem2 != null && index == lastItem2.index) {
								item.refCount = lastItem2.refCount;
								cache2.remove(lastItem2);
								
								
							} else {
								//check if the same index item already exists
								for(int j = 0;j < cache2.size();j++) {
									if (((MediaItem)cache2.get(j)).index == index) {
										item.refCount = ((MediaItem)cache2.get(j)).refCount;
										cache2.remove(j);
										break;
									}
								}
							}
							// Unknown-artist files are not added; instead audioItem is moved to
							// index 0 and gets one addRef per such file, and if there is no
							// audioItem the file is dropped.
							if (item.index != unknownArtistIndex) {
								cache2.add(item);
								
							} else if (audioItem != null) {
								cache.remove(audioItem); // move to the front
								audioItem.addRef();
								cache.add(0,audioItem);
							}
							
							lastItem2 = item;
							
						}
						cursor2.close();
						
						// Folder items go in front of the media items, but the sort that follows
						// decides the final order.
						cache.addAll(0, cache2);
						// Sort by title
						Collections.sort(cache, new Comparator() {
							public int compare(Object radio1, Object radio2) {
								MediaItem radioItem1 = (MediaItem)radio1;
								MediaItem radioItem2 = (MediaItem)radio2;
								// An item with a null title compares as greater, so such items
								// tend to sort after titled ones; titles compare case-sensitively
								// through String.compareTo.
								return radioItem1.title == null ? 1 : radioItem2.title == null ? -1 : radioItem1.title.compareTo(radioItem2.title);
							}
						});

						Logger.log("d", TAG, "Cache " + cacheKey);
						BucketCache.cache.put(cacheKey, cache);
						Logger.log("d", TAG, "Newly generated Bucket List, size=" + cache.size());
					}
				}
			}
			
			return cache;
		}
	}
}
