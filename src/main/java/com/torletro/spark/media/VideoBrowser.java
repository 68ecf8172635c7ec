/*
 * Serves video listings from the external MediaStore files table for a browse tree. Every query
 * keeps rows of video media type, or of unknown type whose path matches a video extension pattern,
 * and leaves out paths under Android/data. The constructor registers the child browsers, which
 * call back into queryMedia, queryAndFill or browseByColumn. queryAndFill groups rows into
 * containers through BucketCache, while queryMedia reads one page of items through queryCursor and
 * attaches metadata and thumbnails. The static videoPatterns array and the folderIds and
 * folderCount fields are state shared across calls, the latter two with FolderBrowser.
 */
package com.torletro.spark.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.media2.util.FileUtils;
import com.torletro.spark.browse.BrowseObject;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Container2;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.spark.browse.Resource;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.DeviceProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VideoBrowser extends MediaBrowser
{
	static final String TAG = VideoBrowser.class.getSimpleName();
	private static final Uri rootUri = MediaStore.Files.getContentUri("external");
	
	/**
	 * Each entry is bound in turn to one "_data like ?" placeholder, so the argument array always
	 * starts with these patterns in this order. queryAndFill replaces the array with a filtered
	 * copy, and queryCursor then uses whatever that last call left.
	 */
	public static String[] videoPatterns = { "%.rm", "%.rmvb", "%.flv", "%.ts", "%.m2ts", "%.mpg", "%.mpeg", "%.m2p",
											"%.ps", "%.avi", "%.mov", "%.qt", "%.mp4", "%.m4v", "%.3gp", "%.3gp2",
											"%.3gpp", "%.3g2", "%.3gpp2", "%.mkv", "%.wmv", "%.webm" };
	
	static final String[] BUCKET_PROJECTION = new String[] {
		"_id",
		"_data",
		"bucket_id", "bucket_display_name",
		"upper(bucket_display_name) as `upper_bucket_name`",
		"upper(title) as `upper_title`",
		"date_modified"
	};
	
	/**
	 * localtime is the modification time shifted to local seconds, which browseByDate's range
	 * filter compares against. fmDateTaken is an empty string when date_modified is null or
	 * negative.
	 */
	public static final String[] FILE_PROJECTION = new String[] {
		"_id",
		"title", "_display_name", "bucket_display_name",
		"description", "_data", 
		"_size", "mime_type",
		"duration", "resolution", "CAST(strftime('%s', date_modified, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",
		"CASE WHEN date_modified IS NOT NULL AND date_modified >= 0 THEN "
		+ "datetime(`date_modified`, 'unixepoch', 'localtime')"
		+ " ELSE '' END AS `fmDateTaken`",
		"upper(title) as `upper_title`"
	};
	
	private static String mkvExclusion = "mime_type NOT LIKE \"video/x-matroska\"";
	private static HashSet mkvExcludedSet = new HashSet();
	
	/**
	 * date_id is the local day number (local seconds divided by 86400), or -1 when there is no
	 * usable date. browseByDate groups on it and the per-day query takes it back as dateId.
	 */
	private static final String[] DATE_PROJECTION = new String[] {
		"_id",
		"CASE WHEN date_modified IS NOT NULL AND date_modified >= 0 THEN "
		+ "(strftime('%s', date_modified, 'unixepoch', 'localtime') / 86400)"
		+ "ELSE -1 END AS `date_id`",
		"CASE WHEN date_modified IS NOT NULL AND date_modified >= 0 THEN "
		+ "date(`date_modified`, 'unixepoch', 'localtime')"
		+ " ELSE '' END AS `date`", "date_modified",
		"_data", 		
		"upper(title) as `upper_title`"
	};
	
	/**
	 * Map of storage-root path to its numeric id, filled by FolderBrowser's root listing; null
	 * until that runs.
	 */
	Map folderIds = null;
	/**
	 * Number of subfolder containers FolderBrowser put in front of the files on its latest first
	 * page.
	 */
	int folderCount = 0;
	
	@Override
	protected final Uri getContentUri() { return rootUri; }
	@Override
	protected final Uri getBaseUri() { return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI; }
	@Override
	public final String getUrlPrefix() { return "2$"; }
	
	private VideoBrowser(Context context, String name, String description, String all, String bucket, byte b)
	{
		super(context, name, description);
		// Each child is looked up by its key; AllVideoBrowser and FolderBrowser keep this instance
		// and query through it.
		putChild("all", new AllVideoBrowser(this, all));
		putChild("localmedia", new BucketListLoader(this, bucket));
		putChild("home", new RandomBrowser(this, "Home Icons"));
		putChild("searchkeyword", new KeywordSearchLoader(this, "Search Keyword"));
		putChild("browsebyfolder", new FolderBrowser(this, "Browse Folder"));
		putChild("playlist", new PlaylistProvider(context, "playlist", "", this, 2));
	}
	
	public VideoBrowser(Context context, String name, String description,
						String all, String bucket)
	{
		this(context, name, description, all, bucket, (byte)0);
	}
	
	// Prepends the MKV exclusion to the given selection when the current device is in the exclusion set.
	protected static String readDuration(String exclusions)
	{
		StringBuilder selection = null;
	
		if (mkvExcludedSet.contains(DeviceProfile.getCurrent())) 
		{
			String mkvExcludedList = mkvExclusion;

			selection = new StringBuilder(512);
			selection.append(mkvExcludedList);
		}
		
		if (selection != null) {
			if (exclusions != null && exclusions.length() > 0) {
				selection.append(" AND ").append(exclusions);
			}
		}
		
		// Example: for a device in the set and exclusions "bucket_id=?", the result is the MIME
		// clause followed by " AND bucket_id=?". For any other device the input comes back
		// unchanged, null included.
		return (selection != null) ? selection.toString() : exclusions;
	}
	
	@Override
	protected final void queryItems(String[] columns, String selection, String sortOrder,
			BrowseRequest req, BrowseResult res,
			String idKey, MediaCursorMapper mapper, ThumbnailMapProvider thumbnail)
	{
		// Passes no selection arguments and no group order.
		queryAndFill(columns, selection, null, sortOrder, req, res, idKey, null, mapper, thumbnail);
	}

	@Override
	protected final void queryAndFill(String[] columns, String selection, String[] selectionArgs, String sortOrder, 
			BrowseRequest req, BrowseResult res, String idKey, String groupOrder, MediaCursorMapper mapper, ThumbnailMapProvider thumbnail)
	{
		ArrayList buckets = null;
		videoPatterns = MediaUtils.filterPatterns(3, videoPatterns);
		Uri files = MediaStore.Files.getContentUri("external");
		int num = videoPatterns.length;
		String selectionScript;
		String[] strSelectionArgs = null;
		// Video files, or files of unknown type whose path matches one of the video patterns
		if (num <= 0) {
			selectionScript = "null";
		} else {
			selectionScript = "(media_type = 3 or (media_type = 0 and (";
			for (int i=0; i<num-1; i++)
				selectionScript += "_data like ? or ";
			selectionScript += "_data like ?))";
			selectionScript += ") and ( _data not like '%Android/data%' )";
		}
		// Placeholders in the script appear patterns first, then the caller's clause, so the
		// arguments are laid out the same way. Example: 22 patterns and one caller argument give a
		// 23-entry array, with the caller's value at index 22.
		if (selection != null && selection.length() > 0 && !"null".equals(selection)) {
			selectionScript = selectionScript + " and (" + selection + ")";
			Log.i(TAG, "browseRoot --- Selection script: " + selectionScript);
			String[] callerArgs = (selectionArgs != null) ? selectionArgs : new String[0];
			strSelectionArgs = Arrays.copyOf(videoPatterns, callerArgs.length + num);
			System.arraycopy(callerArgs, 0, strSelectionArgs, num, callerArgs.length);
			buckets = BucketCache.createBuckets(resolver, files, req.objectId, columns, selectionScript, strSelectionArgs, 
					sortOrder, idKey, groupOrder, mapper, thumbnail);
		} else {
			Log.i(TAG, "browseRoot --- Selection script: " + selectionScript);
			buckets = BucketCache.createBuckets(resolver, files, req.objectId, columns, selectionScript, videoPatterns, 
					sortOrder, idKey, groupOrder, mapper, thumbnail);
		}
		
		if (buckets == null) {
			res.totalMatches = 0;
			return;
		}

		// The range is read and the bucket count taken while holding the list's lock, so both come
		// from the same state.
		synchronized(buckets)
		{
			List range;
			// Recursive requests load the range through the content resolver; others load it by
			// the result's ticket, and a size mismatch there is reported as zero matches.
			if (req.recursive) {
				range = BucketCache.loadRangeWithResolver(resolver, buckets, (int) req.startIndex, (int) req.requestedCount);
			} else {
				Log.i(TAG, "browseRoot --- buckets.size() = " + buckets.size() + ", startIndex = " + (int) req.startIndex);
				try {
					range = BucketCache.loadRangeByKey(res.ticket, buckets, (int) req.startIndex, (int) req.requestedCount);
				} catch (IllegalArgumentException iae) {
					Log.e(TAG, "browseRoot --- IllegalArgumentException, buckets' size error");
					iae.printStackTrace();
					range = null;
				}
			}
			if (range == null) {
				res.totalMatches = 0;
				return;
			}
			
			for(int index = 0; index < range.size(); index++)
			{
				MediaItem bi = (MediaItem)range.get(index);
				String id = String.valueOf(bi.index);
				String bt = bi.title;
				String url = bi.filePath;
				String thumbnailUrl = bi.thumbnailPath;
				String bi_dataPath = bi.dataPath; 
				int id_orientation = bi.orientation;
				Container2 container = new Container2(id, "", bt, url, thumbnailUrl, bi_dataPath, id_orientation);
				
				res.addItem(container);
				container.setChildCount(bi.refCount);
			}

			// totalMatches counts all buckets, not only the page just added.
			res.totalMatches = buckets.size();
		}
	}
	
	protected final void browseByDate(String parent, BrowseRequest req, BrowseResult res, ThumbnailMapProvider thumb)
	{
		MediaCursorMapper mapper = new MediaCursorMapper("date_id", "date", 2);
		
		String selection = readDuration("bucket_id=?");
		String[] strSelectionArgs = new String[] { parent };
		
		queryAndFill(DATE_PROJECTION, selection, strSelectionArgs, "date_id DESC", 
				req, res, "date_id", "date_modified", mapper, thumb);

		res.prefixIds(parent + "_date");
	}
	
	@Override
	protected final void browseByDate(String buckedId, String dateId, String sortOrder,
			BrowseRequest req, BrowseResult res)
	{
		// dateId is the number of days since the epoch in local time
		final int date = Integer.parseInt(dateId);
		String strStartDate = String.valueOf(date * 86400L);
		String strEndDate = String.valueOf((date + 1) * 86400L);
		StringBuilder sb = new StringBuilder(256);
		if (date >= 0)
		{
			sb.append("bucket_id = ? AND date_modified IS NOT NULL AND date_modified >= 0 AND localtime >= ")
			.append(strStartDate).append(" AND localtime < ").append(strEndDate);
		}
		else 
		{
			// A negative dateId, which DATE_PROJECTION produces as -1, selects the rows with no
			// usable modification date.
			sb.append("bucket_id = ? AND (date_modified IS NULL OR date_modified = '' OR date_modified < 0)");
		}

		String[] strSelectionArgs = new String[] { buckedId };
		queryMedia(sb.toString(), strSelectionArgs, sortOrder, req, res);
		res.prefixIds(buckedId + "_date_" + dateId);
	}

	private static Cursor queryCursor(String selection, String[] selectionArgs, 
			BrowseRequest req, String[] projection)
	{
		Cursor cursor;
		try
		{
			// Only the branch that has a selection uses this script. The search branch ignores
			// selection.
			String script = readDuration(selection);
			Uri external = MediaStore.Files.getContentUri("external");
			int num = videoPatterns.length;
			String selectionScript;
			String[] strSelectionArgs = null;
			if (num <= 0) {
				selectionScript = "null";
			} else {
				selectionScript = "(media_type = 3 or (media_type = 0 and (";
				for (int i=0; i<num-1; i++)
					selectionScript += "_data like ? or ";
				selectionScript += "_data like ?))";
				selectionScript += ") and ( _data not like '%Android/data%' )";
			}
			
			if (req.hasSearchCriteria()) {
				String search = req.searchCriteria.searchValue;
				// Each whitespace-separated term becomes "%term%.%", a file name containing the
				// term followed by an extension dot. One clause is added per term, so every term
				// must match. escapeLike plus escape '\' keeps the term's own wildcard characters
				// literal.
				String[] criteria_splits = search.split("\\s+");
				int criteria_len = criteria_splits.length;
				
				for (int i = 0; i < criteria_len; i++) {
					criteria_splits[i] = "%" + FileUtils.escapeLike(criteria_splits[i]) + "%.%";
				}
				StringBuilder where = new StringBuilder(" and ( ");
				where.append("FILENAME_FROM_DATA");
				where.append(" like ?  escape '\\')");
				String saysth = where.toString();
				
				for (int j = 0; j < criteria_len; j++) {
					selectionScript += saysth;
				}
				
				strSelectionArgs = Arrays.copyOf(videoPatterns, criteria_splits.length + num);
				System.arraycopy(criteria_splits, 0, strSelectionArgs, num, criteria_splits.length);
				
				Log.i(TAG, "queryCursor --- Selection script: " + selectionScript);
				
				String sorted = "_data ASC";
				// Adds the file name (the part of _data after the last '/') as an extra column
				String[] FILE_PROJECTION1 = Arrays.copyOf(projection, projection.length + 1);
				// Example: for "/sdcard/Movies/a.mp4", removing '/' gives "sdcardMoviesa.mp4".
				// rtrim strips those characters from the end of _data, leaving "/sdcard/Movies/",
				// and replacing that prefix with '' leaves "a.mp4".
				FILE_PROJECTION1[FILE_PROJECTION1.length - 1] = "replace(_data, rtrim(_data, replace(_data, '/', '')), '') as "
															+ "FILENAME_FROM_DATA";
				cursor = ContentProviderAccessor.getInstance().query(external, FILE_PROJECTION1, selectionScript, strSelectionArgs, sorted);
			}
			else if (script != null && script.length() > 0 && !"null".equals(script)) {
				selectionScript = selectionScript + " and (" + script + ")"; 
				Log.i(TAG, "queryCursor --- Selection script: " + selectionScript);
				String[] callerArgs = (selectionArgs != null) ? selectionArgs : new String[0];
				strSelectionArgs = Arrays.copyOf(videoPatterns, callerArgs.length + num);
				System.arraycopy(callerArgs, 0, strSelectionArgs, num, callerArgs.length);
				
				String sorted = "_data ASC";
				cursor = ContentProviderAccessor.getInstance().query(external, projection, selectionScript, strSelectionArgs, sorted);
			} else {
				Log.i(TAG, "queryCursor --- Selection script: " + selectionScript);
				// Each branch sorts by _data ascending.
				String sorted = "_data ASC";
				cursor = ContentProviderAccessor.getInstance().query(external, projection, selectionScript, videoPatterns, sorted);
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			cursor = null;
		} catch (SQLiteException sqle) {
			sqle.printStackTrace();
			Log.e(TAG, "Sql command error: " + sqle.toString());
			cursor = null;
		}
		
		return cursor;
	}
	
	@Override
	protected final void queryMedia(String selection, String[] selectionArgs,
			String order, BrowseRequest req, BrowseResult res)
	{
		Cursor results = queryCursor(selection, selectionArgs, req, FILE_PROJECTION);
		
		if (results == null) {
			res.totalMatches = 0;
			return;
		}
		if (results.getCount() == 0) {
			res.totalMatches = 0;
			results.close();
			return;
		}
		
		int itemCount = results.getCount();
		Log.i(TAG, "resultQuery --- item amount: " + itemCount);
	
		int idIndex = results.getColumnIndexOrThrow("_id");
		int dataIndex = results.getColumnIndexOrThrow("_data");
		
		final MetadataBuilder metadataBuilder = new MetadataBuilder(this, results);
		Map<Long, String> thumbnails = null;
		
		final int totalMatches = results.getCount();
		// The page runs from startIndex up to but not including end. Example: with 50 rows,
		// startIndex 40 and requestedCount 20, end becomes 50 and rows 40 to 49 are returned. A
		// negative sum is also clamped to the row count.
		final long start = req.startIndex;
		long end = start + req.requestedCount;
		if (end > totalMatches || end < 0)
			end = totalMatches;

		final String TAG_DEBUG = "d";
		Logger.log(TAG_DEBUG, TAG, "start:" + start + ", end:" + end);
		
		// A start past the last row yields zero matches. A start equal to the row count yields an
		// empty page with the full count.
		if (start < 0 || start > totalMatches) 
		{
			results.close();
			res.totalMatches = 0;
			return;
		}
		
		// When system thumbnails are off, CursorThumbnailQuery builds a map from row id to
		// thumbnail path for this page's rows against the video thumbnails URI. Rows missing from
		// the map fall back to getThumbnail.
		if (!ThumbnailCache.isUseSystemThumbnails()) {
			thumbnails = new CursorThumbnailQuery().setIdColumnIndex(idIndex).setCursor(results).setEndPosition(end).getDataPath(start)
					.setUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI).createContainer("video_id").isRootId("_data")
					.setResolver(resolver).getBaseUri();
		}
		
		for (int position = (int)start; (long)position < end; position++) {
			results.moveToPosition(position);
			final long id = results.getLong(idIndex);
			String path = results.getString(dataIndex);

			Metadata metadata = metadataBuilder.buildFromCursor(results);
			String album = null;
			if (thumbnails != null) {
				album = thumbnails.get(id);
			}
			Resource thumbnail = null;
			if (MediaUtils.isValid(album)) {
				thumbnail = buildThumbnail(album);
			}
			else {
				thumbnail = getThumbnail(req, res, id, path, 2);
			}
			if (thumbnail != null)
			{
				metadata.addResource(thumbnail);
				metadata.setProperty("albumArtURI", thumbnail.getValue("filepath"));
			}
			String stringId = String.valueOf(id);
			BrowseObject item = new Item(stringId, null, metadata);
			
			// The title built from the metadata is replaced by one derived from the file path.
			String cursorPathToTitle = MediaUtils.getTitleFromPath(results.getString(results.getColumnIndex("_data")));			
			if (item.metadata != null) {
				item.metadata.setProperty("title", cursorPathToTitle);
			}
			res.addItem(item);
		}
		// Every path past the null check closes the cursor before returning.
		res.totalMatches = totalMatches;
		results.close();
	}
	
	@Override
	protected final String getAlbumArt(BrowseRequest req, BrowseResult res, long id, String thumbnail)
	{
		// Only an invalid given thumbnail makes it look up the file path by id and resolve the art
		// from it.
		if (!MediaUtils.isValid(thumbnail)) {
			String path = getDataPath(id);
			return resolveAlbumArt(req, res, id, path, 2);
		}
		else {
			return thumbnail;
		}
	}
	
	@Override
	protected final String getUpnpClass()
	{
		return "object.item.videoItem";
	}
	@Override
	protected final String[] getProjection()
	{
		return new String[] { "video_id", "_data" };
	}
	@Override
	protected final String getSelection()
	{
		return "length(_data)>0";
	}
	@Override
	protected final String getBucketColumn()
	{
		return "video_id";
	}
	@Override
	protected final String getDataColumn()
	{
		return "_data";
	}
	@Override
	protected final List queryIds(List cursorIds)
	{
		String[] CURSOR_THUMB_PROJECTION = new String[] { "_id" };
		StringBuilder sb = new StringBuilder();
		sb.append("_id IN (");
		// Builds a comma-separated IN list from the ids as given, for example "_id IN (4,9,12)".
		for (Iterator i = cursorIds.iterator(); i.hasNext();)
		{
			sb.append(i.next());
			if (i.hasNext())
				sb.append(",");
		}
		sb.append(")");
		
		List rowIds = null;
		Uri external = MediaStore.Files.getContentUri("external");
		Cursor cursor = ContentProviderAccessor.getInstance().query(external, CURSOR_THUMB_PROJECTION, sb.toString(), null, null);
		// Returns null when the provider gives no cursor, and an empty list when no ids match.
		if (cursor != null)
		{
			final int idIndex = cursor.getColumnIndexOrThrow("_id");
			cursor.moveToFirst();
			rowIds = new LinkedList();
			while (!cursor.isAfterLast())
			{
				rowIds.add(cursor.getInt(idIndex));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return rowIds;
	}
	
	// Counts the video files whose parent is req.relativePath.
	static int countFiles(BrowseRequest req)
	{
		int childCount = 0;
		String[] COUNT_COLUMN = new String[] { "COUNT(_id) as " + "file_count" };
		// The request goes to queryCursor too, so a request with search criteria takes the search
		// branch and the parent filter is not applied. A null cursor or no row leaves the count at
		// 0.
		Cursor cursor = queryCursor("parent = ?", new String[] { req.relativePath }, req, COUNT_COLUMN);
		if (cursor != null && cursor.moveToFirst()) {
			childCount = MediaUtils.toInt(cursor.getString(cursor.getColumnIndex("file_count")));
			cursor.close();
		}
		return childCount;
	}
}
