/*
 * Lists music albums as containers at the root and hands browsing inside an album to the parent
 * music handler, keyed by album_id. At the root it pairs a thumbnail provider over the album-art
 * table with an ArtistCursorMapper keyed by album_id, so each album row can carry its art and
 * artist.
 */
package com.torletro.spark.media;

import android.provider.MediaStore;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.bucket.ThumbnailMapProvider;

public final class AlbumHandler extends DeletableBrowser
{
  final MediaStoreMusicHandler parent;
  protected String type = "album";

  public AlbumHandler(MediaStoreMusicHandler owner, String id)
  {
    super(owner, id);
    parent = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    // A null or empty relativePath means the album list itself was requested; any other value is
    // taken as an album key.
    if ((req.relativePath == null) || (req.relativePath.length() == 0)) {
      ThumbnailMapProvider mtp = new ThumbnailMapProvider();
      mtp.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).createContainer("_id").isRootId("album_art");
      ArtistCursorMapper mcm = new ArtistCursorMapper(this.parent, "album_id", "album");
      req.recursive = true;
      this.parent.queryItems(MediaStoreMusicHandler.artistAlbumColumns, "is_music=1", "upper_album,album,album_id", req, res, "album_id", mcm, mtp);
    } else {
      this.parent.browseByKey("album_id", req, res);
    }
  }
}
