/*
 * Maps a grouped music cursor row to a MediaItem for album or artist listings, with the key and
 * name columns chosen by its constructor.
 */
package com.torletro.spark.media;

import android.database.Cursor;

public final class ArtistCursorMapper extends MediaCursorMapper
{
  final MediaStoreMusicHandler parent;
  protected int artistColumn = -1;
  protected int albumIdColumn = -1;

  public ArtistCursorMapper(MediaStoreMusicHandler owner, String keyColumnName, String nameColumnName)
  {
    super(keyColumnName, nameColumnName, 1);
    parent = owner;
  }

  public final void bindColumns(Cursor cursor) {
    super.bindColumns(cursor);
    // getColumnIndexOrThrow throws if the cursor lacks artist or album_id, so the query must
    // project both.
    artistColumn = cursor.getColumnIndexOrThrow("artist");
    albumIdColumn = cursor.getColumnIndexOrThrow("album_id");
  }

  public final MediaItem createItem(Cursor cursor, int position) {
    // Indexes bind lazily; if any index is still -1, all columns are bound again from this cursor.
    if ((nameIndex == -1) || (bucketIndex == -1) || (artistColumn == -1) || (albumIdColumn == -1)) {
      bindColumns(cursor);
    }
    MediaItem mi = new MediaItem(position, cursor.getString(bucketIndex), mediaType, cursor.getString(dataIndex));

    // The item's id is the album_id, and its thumbnailPath is set to the artist column value.
    mi.id = cursor.getLong(albumIdColumn);
    mi.thumbnailPath = cursor.getString(artistColumn);
    return mi;
  }
}
