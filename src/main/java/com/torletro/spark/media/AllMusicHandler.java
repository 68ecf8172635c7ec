/*
 * Lists all music tracks through the owner's browseRoot, sorted by title, and turns a search value
 * into a LIKE filter over title, album and artist.
 */
package com.torletro.spark.media;

import com.torletro.media2.util.FileUtils;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;

public final class AllMusicHandler extends DeletableBrowser
{
  final MediaStoreMusicHandler owner;

  public AllMusicHandler(MediaStoreMusicHandler owner, String title)
  {
    super(owner, title);
    this.owner = owner;
  }

  public final void browse2(BrowseRequest req, BrowseResult res)
  {
    if (req.hasSearchCriteria())
    {
      // Splitting on whitespace turns "red sky" into two terms, each LIKE-escaped and wrapped as
      // %term%.
      String[] selectionArgs = req.searchCriteria.searchValue.split("\\s+");
      for (int i = 0; i < selectionArgs.length; i++)
        selectionArgs[i] = ("%" + FileUtils.escapeLike(selectionArgs[i]) + "%");
      String selection2 = "";
      // One clause per term, joined by and, so every term must occur somewhere in the joined
      // title, album and artist; COALESCE stops a null column from nulling the whole string, and
      // the last clause is added after the loop without a trailing and.
      for (int i = 0; i < selectionArgs.length - 1; i++) {
        selection2 = selection2 + " ( COALESCE(title, '') || COALESCE(album, '') || COALESCE(artist, '') " + " like ? " + " escape '\\') and ";
      }
      selection2 = selection2 + " ( COALESCE(title, '') || COALESCE(album, '') || COALESCE(artist, '') " + " like ? " + " escape '\\')";

      this.owner.browseRoot(selection2, selectionArgs, "title ASC,album,album_id,track", req, res);
      // Only search results get their ids prefixed with relativePath.
      res.prefixIds(req.relativePath);
    } else {
      this.owner.browseRoot(null, null, "title ASC,album,album_id,track", req, res);
    }
  }
}
