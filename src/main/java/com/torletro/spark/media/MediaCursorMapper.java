/*
 * Turns MediaStore cursor rows into MediaItem objects for bucket building. Column positions are
 * resolved by bindColumns, which runs on the first createItem call, and are then reused for every
 * later row. The item title comes from the group-by column, and orientation is read only for media
 * type 3.
 */
package com.torletro.spark.media;

import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

/**
 * This class defines a default mapper,
 * which reads the title from {title}
 * and the bucket value from {groupBy}.
 */
public class MediaCursorMapper {

    protected String nameColumn;
    protected String bucketColumn;
    protected int nameIndex = -1;
    protected int bucketIndex = -1;
    protected int idIndex = 0;
    protected int dataIndex = 0;
    protected int orientationIndex = -1;
    protected int mediaType = 0;

    public MediaCursorMapper(String title, String groupBy, int mediaType)
    {
        this.nameColumn = title;
        this.bucketColumn = groupBy;
        this.mediaType = mediaType;
    }

    public void bindColumns(Cursor cursor)
    {
        // getColumnIndexOrThrow makes a missing _id, title, group-by or _data column fail with
        // IllegalArgumentException; orientation uses getColumnIndex instead, so its absence leaves
        // -1 and items get orientation 0.
        this.idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        this.nameIndex = cursor.getColumnIndexOrThrow(this.nameColumn);
        this.bucketIndex = cursor.getColumnIndexOrThrow(this.bucketColumn);
        this.dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        // orientation is only read for images
        if (mediaType == 3) {
            orientationIndex = cursor.getColumnIndex(ImageColumns.ORIENTATION);
        }
    }

    public MediaItem createItem(Cursor cursor, int count)
    {
        if ((this.nameIndex == -1) || (this.bucketIndex == -1)) {
            bindColumns(cursor);
        }

        int orientation = 0;
        if (orientationIndex != -1) {
            orientation = cursor.getInt(orientationIndex);
        }
        return new MediaItem(count, cursor.getString(this.bucketIndex), mediaType,
                cursor.getLong(this.idIndex), cursor.getString(this.dataIndex), orientation);
    }

    public final MediaItem createItemWithPath(Cursor cursor, int count, String filePath)
    {
        int orientation = 0;
        if (orientationIndex != -1) {
            orientation = cursor.getInt(orientationIndex);
        }
        // Uses fixed positions, column 0 as the id and column 1 as the data path, so the cursor's
        // projection must start with those two; orientation applies only if bindColumns ran
        // earlier on this mapper.
        return new MediaItem(count, filePath, mediaType, cursor.getLong(0),
                cursor.getString(1), orientation);
    }
}
