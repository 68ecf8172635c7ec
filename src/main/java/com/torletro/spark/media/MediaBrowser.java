/*
 * Base for MediaStore-backed browse nodes: subclasses supply the URIs, projection, selection and
 * the queryMedia step, and the shared methods here turn browse requests into selections by column,
 * by id or by day, or into pages of bucket containers built through BucketCache. The by-column,
 * by-id and by-date methods all end with result.prefixIds, so returned ids carry the request's
 * path. Helpers resolve thumbnails through ThumbnailCache, look up a file path or the existing ids
 * by _id, format durations as hh:mm:ss, and read an audio duration from .ape and .wma files.
 */
package com.torletro.spark.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.media.CLMediaExtractor;
import com.torletro.media.CLMediaFormat;
import com.torletro.media.DataSource;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.spark.browse.BrowseNode;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Container2;
import com.torletro.spark.browse.MediaUris;
import com.torletro.spark.browse.Resource;
import com.torletro.util.Logger;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class MediaBrowser extends BrowseNode implements MediaUris
{
    static final String TAG = MediaBrowser.class.getSimpleName();

    /**
     * Taken from the Context at construction; used for bucket building and thumbnail lookup, and
     * read directly by DeletableBrowser and RandomBrowser.
     */
    protected ContentResolver resolver = null;

    public MediaBrowser(Context context, String objectId, String parentId)
    {
        super(objectId, parentId);
        resolver = context.getContentResolver();
    }

    /**
     * Query the items in MediaStore for request.objectId,
     * grouped into buckets by bucketColumn.
     */
    protected void queryItems(String[] projection, String selection, String sortOrder, BrowseRequest req,
            BrowseResult result, String bucketColumn, MediaCursorMapper cursorMapper,
            ThumbnailMapProvider thumbnailMap) {
        // Bucket queries pass no selection arguments and no having clause; bucketColumn is handed
        // on as the group-by column.
        queryAndFill(projection, selection, null, sortOrder, req, result, bucketColumn,
                null, cursorMapper, thumbnailMap);
    }

    protected void queryAndFill(String[] projection, String selection, String[] selectionArgs,
    		String sortOrder, BrowseRequest req, BrowseResult result, String groupBy,
    		String having, MediaCursorMapper cursorMapper, ThumbnailMapProvider thumbnailMap) {
        List<MediaItem> items = null;
        ArrayList<MediaItem> bucket =
                BucketCache.createBuckets(this.resolver, getContentUri(), req.objectId, projection,
                        selection, selectionArgs, sortOrder, groupBy, having, cursorMapper,
                        thumbnailMap);
        // A null bucket list from BucketCache.createBuckets is reported as zero matches.
        if (bucket == null) {
            result.totalMatches = 0;
        } else {

            // The bucket list's monitor is held while the page is loaded and its size read, so
            // totalMatches counts the same list the page came from.
            synchronized (bucket) {
                // Recursive requests load the range through the resolver, others load it keyed by
                // result.ticket; both cast startIndex and requestedCount from long to int.
                if (req.recursive) {
                    items = BucketCache.loadRangeWithResolver(this.resolver, bucket,
                            (int) req.startIndex, (int) req.requestedCount);
                } else {
                    items = BucketCache.loadRangeByKey(result.ticket, bucket, (int) req.startIndex,
                            (int) req.requestedCount);
                }

                if (items != null) {

                    for (int i = 0; i < items.size(); i++) {
                        MediaItem item = items.get(i);
                        // The container id is the item's index, not its MediaStore id, and its
                        // child count is the item's reference count.
                        String itemId = String.valueOf(item.index);
                        int count = item.refCount;
                        String title = item.title;
                        String filePath = item.filePath;
                        String albumArtUri = item.thumbnailPath;
                        String resUri = item.dataPath;
                        int orientation = item.orientation;

                        Container2 c = new Container2(itemId, "", title, filePath, albumArtUri,
                                resUri, orientation);
                        result.addItem(c);
                        c.setChildCount(item.refCount);
                    }

                    // totalMatches is the size of the whole bucket list, not of the returned page;
                    // e.g. a 40-bucket list requested 10 at a time reports 40 for every page.
                    result.totalMatches = bucket.size();
                } else {
                    result.totalMatches = 0;
                }
            }
        }
    }

    protected final void browseByColumn(String column, String orderBy, BrowseRequest req,
            BrowseResult result)
    {
        // Three cases follow: a search runs queryMedia with no selection; a "parent" column, or a
        // relative path other than empty or "0", matches the column against relativePath;
        // otherwise the root is listed.
        boolean queryParent = column.equalsIgnoreCase("parent");
        if (req.hasSearchCriteria()) {
            this.queryMedia(null, null, orderBy, req, result);
        } else if ((queryParent)
                || ((req.relativePath != null) && (req.relativePath.length() > 0) && (!req.relativePath
                        .equals("0")))) {
            // For the "parent" column this branch is taken even when relativePath is empty or "0",
            // and that value is bound as the argument.
            this.queryMedia(column + " = ?", new String[] {
                req.relativePath
            }, orderBy, req, result);
        } else {
            /**
             * No parent is defined!
             * Find out items and potential sub-containers with empty parent.
             */
            StringBuilder sb = new StringBuilder(256);
            // The root selection matches rows whose column is NULL, the empty string or 0.
            sb.append(column).append(" IS NULL OR ").append(column)
                    .append(" = '\' OR ").append(column).append(" = 0");
            this.queryMedia(sb.toString(), null, orderBy, req, result);
        }
        // Ids are prefixed with relativePath in all three cases, searches included.
        result.prefixIds(req.relativePath);
    }

    protected final void browseById(BrowseRequest req, BrowseResult result)
    {
        // The media id is the part after the last underscore, so "video_17" queries _id 17;
        // without an underscore the whole path is used.
        String mediaId = req.relativePath.substring(req.relativePath.lastIndexOf("_") + 1);
        String[] selectionArgs = new String[] {
            mediaId
        };
        this.queryMedia(MediaStore.Video.Media._ID + "=?", selectionArgs, null, req, result);
        // The result ids are prefixed with the full relative path, not just the numeric id.
        result.prefixIds(req.relativePath);
    }

    /**
     * Create query for browsing particular day in MediaStore.
     * Day value is calculated from "datetaken". The maximum resolution is 1 day.
     *
     * @param bucketId
     *            parent bucket ID
     * @param day
     *            number of days since 1970/01/01. If value is less than zero, query
     *            items without a valid date taken.
     */
    protected void browseByDate(String bucketId, String day, String orderBy, BrowseRequest req,
            BrowseResult result)
    {
        // parseInt throws NumberFormatException for a non-numeric day. The bounds are whole days
        // in seconds: day 2 selects localtime from 172800 inclusive up to 259200 exclusive.
        int dayValue = Integer.parseInt(day);
        String minTS = String.valueOf((long) dayValue * 24L * 3600L);
        String maxTS = String.valueOf(((long) dayValue + 1L) * 24L * 3600L);
        StringBuilder sb = new StringBuilder(256);
        String clause = "bucket_id = ? AND datetaken IS NOT NULL AND datetaken >= 0 AND localtime >= "
                + minTS + " AND localtime < " + maxTS;
        // Day 0 is the first day of 1970 and uses the range clause like any other non-negative
        // day.
        if (dayValue >= 0)
            sb.append(clause);
        else
            /*
             * Items without a valid date taken.
             */
            sb.append("bucket_id = ? AND (datetaken IS NULL OR datetaken = '' OR datetaken < 0)");
        String[] selectionArgs = new String[] {
                bucketId
        };
        this.queryMedia(sb.toString(), selectionArgs, orderBy, req, result);
        // Ids are prefixed with bucketId, "_date_" and the day, e.g. bucket "12" and day "2" give
        // "12_date_2".
        result.prefixIds(bucketId + "_date_" + day);
    }

    /**
     * Subclass hook that runs a selection against MediaStore and fills result; the browse helpers
     * above and DeletableBrowser all delegate to it.
     */
    protected abstract void queryMedia(String selection, String[] selectionArgs, String orderBy,
                    BrowseRequest req, BrowseResult result);

    protected abstract Uri getContentUri();

    protected abstract Uri getBaseUri();

    public abstract String getUrlPrefix();

    protected abstract String getUpnpClass();

    protected abstract String[] getProjection();

    protected abstract String getSelection();

    protected abstract String getBucketColumn();

    protected abstract String getDataColumn();

    /**
     * Returns an album-art path or URI for one item; RandomBrowser treats a null or empty value as
     * missing art.
     */
    protected abstract String getAlbumArt(BrowseRequest req,
                        BrowseResult result,  long id, String data);

    /**
     * Formats a duration in milliseconds as hh:mm:ss.
     * Values already containing ':' are returned unchanged.
     */
    protected static String isRootId(String durationInput)
    {
        // Null input gives an empty string, and unparsable input leaves msec at 0, so the result
        // is "00:00:00".
        String time = "";
        if (durationInput != null) {
            if (durationInput.indexOf(":") != -1)
                time = durationInput;
            else
            {
                int hrs = 0;
                int min = 0;
                int sec = 0;
                double msec = 0.0D;
                try
                {
                    msec = Double.parseDouble(durationInput);
                }
                catch (NumberFormatException e)
                {
                    System.out.println(" parse double error!! " + e);
                }

                // The cast applies to msec before the division, so fractions of a millisecond are
                // dropped first; e.g. "3725000" gives 3725 s, then 1 h, 2 min and 5 s, formatted
                // "01:02:05". Hours of 100 or more are neither padded nor capped.
                int time_s = (int) msec / 1000;
                if (time_s >= 3600)
                    hrs = time_s / 3600;
                time_s %= 3600;
                if (time_s >= 60)
                    min = time_s / 60;
                time_s %= 60;
                sec = time_s;

                String hrs_s = Integer.toString(hrs);
                if (hrs_s.length() <= 1)
                    hrs_s = "0" + hrs_s;
                String min_s = Integer.toString(min);
                if (min_s.length() <= 1)
                    min_s = "0" + min_s;
                String sec_s = Integer.toString(sec);
                if (sec_s.length() <= 1)
                    sec_s = "0" + sec_s;

                time = hrs_s + ":" + min_s + ":" + sec_s;
            }
        }
        return time;
    }

    protected final String resolveAlbumArt(BrowseRequest req, BrowseResult result, long id, String uri, int mediaType) {
    	String value = null;
    	// A null uri gives an empty path. Recursive requests ask ThumbnailCache.getThumbnail with
    	// the resolver; other requests only look in the cache, and on a miss or a
    	// FileNotFoundException they queue a request under result.ticket and return an empty
    	// string for now.
    	if (uri == null) {
    		value = "";
    	} else if (req.recursive) {
			value = ThumbnailCache.getThumbnail(resolver, id, uri, mediaType);
		} else {
	        try {
				value = ThumbnailCache.getCachedThumbnailPath(id, uri, mediaType);
			} catch (FileNotFoundException e) {
				Logger.log("e", TAG, e.toString());
			}
			if (value == null) {
				ThumbnailCache.enqueueRequest(result.ticket, id, uri, mediaType);
				value = "";
			}
		}
    	return value;
	}

    /**
     * Returns null for a null path; any other path, even an empty one, becomes a JPEG thumbnail
     * resource whose localurl and filepath are both that path.
     */
    protected static Resource buildThumbnail(String path) {
		Resource res = null;
    	if (path != null) {
    		res = new Resource();
            res.setValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
            res.setValue("localurl", path);
            res.setValue("filepath", path);
    	}
    	return res;
	}

    /**
     * Because resolveAlbumArt turns a null uri or a cache miss into an empty string, this can
     * return a resource with empty paths rather than null.
     */
    protected final Resource getThumbnail(BrowseRequest req, BrowseResult result, long id, String data, int mediaType) {
		String albumArtUri = resolveAlbumArt(req, result, id, data, mediaType);
		return buildThumbnail(albumArtUri);
	}

    /**
     * Reads the _data column for one _id from getContentUri(); returns null when there is no
     * cursor or no row, and closes the cursor whenever one was returned.
     */
    protected final String getDataPath(long id) {
        String data = null;
        String[] projection = new String[] {
                MediaStore.Video.Media.DATA
        };
        String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        ContentProviderAccessor accreditCpa =
                ContentProviderAccessor.getInstance();
        Cursor cursor = accreditCpa.query(getContentUri(), projection, "_id=?", selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
            cursor.close();
        }
        return data;
    }

    /**
     * Query table by projection, with given Ids.
     *
     * @param ids
     *            Ids to query.
     * @return IDs present in both the input and the table, or null if the query failed.
     */
    protected List queryIds(List ids) {
        List validIds = null;
        String[] projection = new String[] {
                MediaStore.Video.Media._ID
        };
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Video.Media._ID).append(" IN (");
        // The ids are joined into a literal IN list, e.g. [3, 7] gives "_id IN (3,7)"; their
        // toString values go into the SQL as they are.
        for (Iterator iter = ids.iterator(); iter.hasNext();) {
            where.append(iter.next());
            if (iter.hasNext())
                where.append(",");
        }
        where.append(")");
        ContentProviderAccessor accreditCpa =
                ContentProviderAccessor.getInstance();
        Cursor cursor =
                accreditCpa.query(getContentUri(), projection, where.toString(), null, null);
        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            // Ids are read back as Integer in cursor order; a cursor with no rows gives an empty
            // list, while a null cursor gives null.
            cursor.moveToFirst();
            validIds = new LinkedList();
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                validIds.add(cursor.getInt(idIndex));
            }

            cursor.close();
        }
        return validIds;
    }

    @TargetApi(16)
    static String readDuration(String path) {
		String value = "0";
		// Returns "0" for a null or empty path and for any extension other than .ape or .wma,
		// checked without regard to case; only those two formats are opened with the extractor.
		if (null == path || path.isEmpty()) {
			Log.d(TAG, "[getDurFromEngine] path is not illegal");
			return value;
		}
		if (path.toLowerCase().endsWith(".ape")
				|| path.toLowerCase().endsWith(".wma")) {
			CLMediaExtractor liCLMediaExtractor = null;
			Log.d(TAG, "[getDurFromEngine] path : " + path);
			try {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("CL-Use-FFmpeg-Extractor", "1");
				liCLMediaExtractor = CLMediaExtractor
						.createExtras(new DataSource.Builder(path)
								.headers(headers).build());
				// Only the first audio track is used. KEY_DURATION is in microseconds, so dividing
				// by 1000 gives milliseconds: 180000000 becomes "180000", which isRootId turns
				// into "00:03:00". An audio track without a duration leaves "0".
				for (int i = 0, count = liCLMediaExtractor.getTrackCount(); i < count; i++) {
					MediaFormat format = liCLMediaExtractor.getTrackFormat(i);
					if (CLMediaFormat.isAudio(format)) {
						if (format.containsKey(MediaFormat.KEY_DURATION)) {
							long lDuration = format
									.getLong(MediaFormat.KEY_DURATION);
							value = String.valueOf(lDuration / 1000);
						}
						break;
					}
				}
			} catch (Exception e) {
				// Any exception is logged and the value reached so far is returned; once created,
				// the extractor is released in the finally block in every case.
				Log.e(TAG, "[getDurFromEngine] Cannot get metadata about file: "
						+ path, e);
			} finally {
				if (liCLMediaExtractor != null)
					liCLMediaExtractor.release();
			}
			Log.d(TAG, "[getDurFromEngine] duration : " + value);
		}
		return value;
	}
}
