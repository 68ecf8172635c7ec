/*
 * Lists music artists as containers at the root and hands browsing inside an artist to the parent
 * music handler, keyed by artist_id. At the root, album-art thumbnails come from the albums table,
 * and an ArtistCursorMapper keyed by artist_id supplies each row's name, album id and artist.
 */
package com.torletro.spark.media;

import android.provider.MediaStore;

import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.bucket.ThumbnailMapProvider;

public final class ArtistHandler extends DeletableBrowser
{
  final MediaStoreMusicHandler parent;
  protected String type = "artist";

  public ArtistHandler(MediaStoreMusicHandler owner, String id)
  {
    super(owner, id);
    parent = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    // A null or empty relativePath requests the artist list; otherwise the value is an artist key.
    if ((req.relativePath == null) || (req.relativePath.length() == 0)) {
      ThumbnailMapProvider mtp = new ThumbnailMapProvider();
      mtp.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).createContainer("_id").isRootId("album_art");
      ArtistCursorMapper mcm = new ArtistCursorMapper(this.parent, "artist_id", "artist");
      req.recursive = true;
      this.parent.queryItems(MediaStoreMusicHandler.artistAlbumColumns, "is_music=1", "upper_artist,artist,artist_id", req, res, "artist_id", mcm, mtp);
    } else {
      this.parent.browseByKey("artist_id", req, res);
    }
  }
}
