/*
 * Browses images by media-store bucket. The root lists buckets with thumbnails from the image
 * thumbnail table keyed by image_id. Deeper requests are dispatched by the underscore-separated
 * shape of relativePath.
 */
package com.torletro.spark.media;

import android.provider.MediaStore;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.bucket.ThumbnailMapProvider;

public final class LocalMediaHandler extends DeletableBrowser
{
  final ImageHandler owner;

  public LocalMediaHandler(ImageHandler owner, String id)
  {
    super(owner, id);
    this.owner = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    ThumbnailMapProvider mtp = new ThumbnailMapProvider();
    mtp.setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI).createContainer("image_id").isRootId("_data");
    if ((req.relativePath == null) || (req.relativePath.length() == 0)) {
      MediaCursorMapper mcm = new MediaCursorMapper("bucket_id", "bucket_display_name", 3);
      this.owner.queryAndFill(ImageHandler.PROJECTION_BUCKET, null, null, "upper_bucket_name,bucket_display_name,bucket_id,upper_title,title", req, res, "bucket_id", "datetaken", mcm, mtp);
    }
    else {
      // "42_date" lists bucket 42's days. Other two-part ids go to browseById. Three parts, such
      // as "42_x_7", browse bucket 42 by date key 7. Any other shape is treated as a bucket id and
      // sorted newest first.
      String[] path = req.relativePath.split("_");
      if (path.length == 2) {
        if (path[1].equals("date"))
          this.owner.loadDateBuckets(path[0], req, res, mtp);
        else
          this.owner.browseById(req, res);
      }
      else if (path.length == 3)
        this.owner.browseByDate(path[0], path[2], "datetaken ASC, upper_title ASC", req, res);
      else
        this.owner.browseByColumn("bucket_id", "datetaken DESC, upper_title ASC", req, res);
    }
  }
}
