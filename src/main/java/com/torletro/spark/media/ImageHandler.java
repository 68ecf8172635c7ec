/*
 * Serves the image side of the media tree. It registers child browsers for all images, bucket
 * listings, folder browsing, keyword search, home icons and playlists, and provides the queries
 * those children call. Most listings query the MediaStore files table restricted to media_type 1
 * and turn each row into an Item with metadata and a thumbnail resource. buckets and
 * subfolderCount are kept here for FolderImageHandler between calls.
 */
package com.torletro.spark.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.spark.browse.Resource;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;

import java.util.HashMap;
import java.util.Map;

public class ImageHandler extends MediaBrowser
{
  private static final String TAG = ImageHandler.class.getSimpleName();
  private static final Uri BASE_URI = ImageHandler.imageUri;
  /**
   * The upper-cased aliases give case-insensitive sort keys for the bucket listing in
   * LocalMediaHandler.
   */
  static final String[] PROJECTION_BUCKET = new String[] { "_id", "_data", "bucket_id", "bucket_display_name", "orientation", "upper(bucket_display_name) as `upper_bucket_name`", "upper(title) as `upper_title`", "datetaken" };
  /**
   * datetaken is in milliseconds, so it is divided by 1000 for SQLite's unixepoch. localtime holds
   * local epoch seconds, and fmDateTaken is an empty string when datetaken is null or negative.
   */
  public static String[] PROJECTION_FULL = new String[] { "_id", "title", "bucket_display_name", "description", "_data", "_size", "mime_type", "orientation", "CAST(strftime('%s', datetaken/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`", "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN datetime(`datetaken`/1000, 'unixepoch', 'localtime') ELSE '' END AS `fmDateTaken`", "upper(title) as `upper_title`" };
  /**
   * date_id is whole local days since the epoch: local seconds 172800 give 172800 / 86400 = 2. It
   * is -1 when there is no valid datetaken, so rows group by day.
   */
  private static final String[] PROJECTION_DATE = new String[] { "_id", "orientation", "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN (strftime('%s', datetaken/1000, 'unixepoch', 'localtime') / 86400)ELSE -1 END AS `date_id`", "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN date(`datetaken`/1000, 'unixepoch', 'localtime') ELSE '' END AS `date`", "_data", "upper(title) as `upper_title`", "datetaken" };

  /**
   * Maps folder path to Integer bucket id; it stays null until FolderImageHandler's root browse
   * fills it.
   */
  Map buckets = null;
  /**
   * Number of subfolders prepended on the first page of the folder currently browsed.
   */
  int subfolderCount = 0;

  protected final Uri getContentUri()
  {
    return BASE_URI;
  }

  protected final Uri getBaseUri() {
    return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
  }

  public final String getUrlPrefix()
  {
    return "3$";
  }

  private ImageHandler(Context context, String id, String name, String all, String localMediaName, byte dummy)
  {
    super(context, id, name);
    // Each child is registered under a fixed key that request paths use to reach it.
    putChild("all", new AllImagesHandler(this, all));
    putChild("localmedia", new LocalMediaHandler(this, localMediaName));
    putChild("home", new RandomBrowser(this, "Home Icons"));
    putChild("searchkeyword", new SearchKeywordHandler(this, "Search Keyword"));
    putChild("browsebyfolder", new FolderImageHandler(this, "Browse Folder"));

    putChild("playlist", new PlaylistProvider(context, "playlist", "", this, 3));
  }

  public ImageHandler(Context context, String id, String name, String all, String localMediaName)
  {
    this(context, id, name, all, localMediaName, (byte)0);
  }

  /**
   * Counts images whose parent column equals relativePath. It returns 0 when the query throws
   * IllegalStateException, yields no cursor or has no row.
   */
  static int countFiles(BrowseRequest req)
  {
    int count = 0;
    String whereClause = "media_type = 1 and parent = ?";
    String[] whereArgs = { req.relativePath };
    String countColumn = "file_count";
    Uri queryUri = MediaStore.Files.getContentUri("external");
    Cursor cursor = null;
    try {
      cursor = ContentProviderAccessor.getInstance().query(queryUri, new String[] { "COUNT(_id) as " + countColumn }, whereClause, whereArgs, null);
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
      cursor = null;
    }
    if ((cursor != null) && (cursor.moveToFirst())) {
      count = MediaUtils.parseInt(cursor.getString(cursor.getColumnIndex(countColumn)));
      cursor.close();
    }
    return count;
  }

  protected final void loadDateBuckets(String bucket, BrowseRequest req, BrowseResult res, ThumbnailMapProvider tmp)
  {
    // Groups one bucket's images by day, newest first, using date_id as the key and datetaken for
    // thumbnails.
    MediaCursorMapper mcm = new MediaCursorMapper("date_id", "date", 3);
    String where = "bucket_id=?";
    String[] whereArgs = { bucket };
    String sortOrder = "date_id DESC";

    queryAndFill(PROJECTION_DATE, where, whereArgs, sortOrder, req, res, "date_id", "datetaken", mcm, tmp);
    // The bucket + "_date" prefix gives ids in the underscore-separated forms that
    // LocalMediaHandler splits on.
    res.prefixIds(bucket + "_date");
  }

  protected final void queryMedia(String selection, String[] selectionArgs, String sortOrder, BrowseRequest req, BrowseResult res)
  {
    String whereClause = "media_type = 1";
    Uri queryUri = MediaStore.Files.getContentUri("external");
    Cursor cursor = null;

    // A caller's selection is ANDed onto the image filter only when it is not blank.
    if ((selection != null) && (!selection.trim().equals("")))
      whereClause = whereClause + " and " + selection;
    try {
      cursor = ContentProviderAccessor.getInstance().query(queryUri, PROJECTION_FULL, whereClause, selectionArgs, sortOrder);
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
      cursor = null;
    }
    if (cursor == null) {
      res.totalMatches = 0;
    } else if (cursor.getCount() == 0) {
      res.totalMatches = 0;
      cursor.close();
    } else {
      int idColumn = cursor.getColumnIndexOrThrow("_id");
      int pathColumn = cursor.getColumnIndexOrThrow("_data");

      MetadataBuilder mb = new MetadataBuilder(this, cursor);
      int count = cursor.getCount();

      long start = req.startIndex;
      // The page end is clamped to the row count, and a negative sum is clamped too. With count
      // 25, start 20 and requestedCount 10, end becomes 25 and five items are added.
      long end = req.startIndex + req.requestedCount;
      if ((end > count) || (end < 0L))
        end = count;
      Logger.log("d", TAG, "start:" + start + ", end:" + end);
      // A negative start or one past the end yields an empty page with totalMatches 0. start equal
      // to count passes, adds nothing and still reports the full count.
      if ((start < 0L) || (start > count))
      {
        cursor.close();
        res.totalMatches = 0;
      } else {
        CursorThumbnailQuery cursorThumbnailQuery = new CursorThumbnailQuery();
        // Thumbnails for rows start to end are fetched in one batch; the returned map is keyed by
        // Long file id.
        cursorThumbnailQuery.setIdColumnIndex(idColumn).setCursor(cursor).setEndPosition(end).getDataPath(start).setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI).createContainer("image_id").isRootId("_data").setResolver(resolver);
        HashMap thumbs = cursorThumbnailQuery.getBaseUri();

        for (int i = (int)start; i < end; i++) {
          cursor.moveToPosition(i);
          long fileID = cursor.getLong(idColumn);
          String filePath = cursor.getString(pathColumn);
          Metadata metadata = mb.buildFromCursor(cursor);
          String thumbImage = null;
          if (thumbs != null)
            thumbImage = (String)thumbs.get(Long.valueOf(fileID));
          Resource resource;
          // A stored thumbnail path is used when present; otherwise one is obtained through
          // getThumbnail for media type 3.
          if (MediaUtils.hasText(thumbImage))
            resource = buildThumbnail(thumbImage);
          else {
            resource = getThumbnail(req, res, fileID, filePath, 3);
          }
          if (resource != null) {
            metadata.addResource(resource);
            // The thumbnail's filepath is also published as the item's albumArtURI.
            metadata.setProperty("albumArtURI", resource.getValue("filepath"));
          }
          String id = String.valueOf(fileID);
          Item i2 = new Item(id, null, metadata);
          res.addItem(i2);
        }
        // totalMatches is the full match count, not the page size, so clients can page.
        res.totalMatches = count;
        cursor.close();
      }
    }
  }

  /**
   * When fileImage is empty, album art is resolved from the data path looked up for fileID.
   */
  protected final String getAlbumArt(BrowseRequest req, BrowseResult res, long fileID, String fileImage) {
    if (!MediaUtils.hasText(fileImage)) {
      Logger.log("d", TAG, "getQueryUri()=" + BASE_URI.toString());
      fileImage = resolveAlbumArt(req, res, fileID, getDataPath(fileID), 3);
    }
    return fileImage;
  }

  protected final String getUpnpClass() {
    return "object.item.imageItem.photo";
  }

  protected final String[] getProjection() {
    // Columns read from the thumbnail table: image_id links a thumbnail to its image, and _data is
    // its path.
    return new String[] { "image_id", "_data" };
  }

  protected final String getSelection() {
    // Skips thumbnail rows whose _data is empty.
    return "length(_data)>0";
  }

  protected final String getBucketColumn() {
    return "image_id";
  }

  protected final String getDataColumn() {
    return "_data";
  }
}
