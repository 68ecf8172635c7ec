/*
 * Chooses how to list videos for a browse request, routing to VideoBrowser methods by the shape of
 * the request's relative path; with no path it lists the buckets themselves through queryAndFill.
 */
package com.torletro.spark.media;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;

public final class BucketListLoader extends DeletableBrowser {

	final VideoBrowser source;

	public BucketListLoader(VideoBrowser videobrowser, String s) {
		super(videobrowser, s);
		source = videobrowser;

	}
	

    @Override
    public final void browse2(BrowseRequest browserequest, BrowseResult browseresult)
    {
    ThumbnailMapProvider thumbnailmapprovider;
    // A thumbnail map provider keyed by video_id and reading _data is built only when system
    // thumbnails are off; otherwise null is passed on.
    if(!ThumbnailCache.isUseSystemThumbnails())
    {
    thumbnailmapprovider = new ThumbnailMapProvider();
    thumbnailmapprovider.setUri(android.provider.MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI).createContainer("video_id").isRootId("_data");
    } else
    {
    thumbnailmapprovider = null;
    }
    if(browserequest.relativePath != null && browserequest.relativePath.length() != 0)
    {
    // The path is split on underscores. Search criteria win first. Two parts ending in date, e.g.
    // 123_date, go to browseByDate with 123, and other two-part paths go to browseById. Three
    // parts, e.g. a_b_c, go to browseByDate with a and c, and any other count falls back to
    // browseByColumn on bucket_id.
    String as[] = browserequest.relativePath.split("_");
    if(browserequest.hasSearchCriteria())
    source.browseByColumn("bucket_id", "date_modified ASC, upper_title ASC", browserequest, browseresult);
    else
    if(as.length == 2)
    if(as[1].equals("date"))
    source.browseByDate(as[0], browserequest, browseresult, thumbnailmapprovider);
    else
    source.browseById(browserequest, browseresult);
    else
    if(as.length == 3)
    source.browseByDate(as[0], as[2], "date_modified ASC, upper_title ASC", browserequest, browseresult);
    else
    source.browseByColumn("bucket_id", "date_modified ASC, upper_title ASC", browserequest, browseresult);
    } else
    {
    MediaCursorMapper mediacursormapper = new MediaCursorMapper("bucket_id", "bucket_display_name", 2);
    String s = VideoBrowser.readDuration(null);
    source.queryAndFill(VideoBrowser.BUCKET_PROJECTION, s, null, "upper_bucket_name,bucket_display_name,bucket_id,upper_title,title", browserequest, browseresult, "bucket_id", "date_modified", mediacursormapper, thumbnailmapprovider);
    }
    }
    }
