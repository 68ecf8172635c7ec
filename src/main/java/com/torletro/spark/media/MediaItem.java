/*
 * Plain record for one media entry or bucket. Its reference count starts at 1 in every constructor
 * and grows by one per addRef; MediaBrowser.queryAndFill shows it as a container's child count and
 * uses index as the container id.
 */
package com.torletro.spark.media;

public class MediaItem
{
    public static final String TAG = MediaItem.class.getSimpleName();

    public int refCount = 0;

    public int index;
    public String title = null;
    /**
     * filePath, thumbnailPath and modifiedTime are not set by any constructor and stay null or 0
     * until assigned directly.
     */
    public String filePath = null;
    public String thumbnailPath = null;
    public int mediaType = 0;
    public long id = 0L;
    public String dataPath = null;
    public long modifiedTime = 0L;
    public int orientation = 0;

    private MediaItem(int index, String title, int mediaType)
    {
        refCount = 1;
        this.index = index;
        this.title = title;
        this.mediaType = mediaType;
    }

    public MediaItem(int index, String title, int mediaType, String dataPath)
    {
        refCount = 1;
        this.index = index;
        this.title = title;
        this.mediaType = mediaType;
        this.dataPath = dataPath;
    }

    public MediaItem(int index, String title, int mediaType, long id, String dataPath,
            int orientation) {
        this(index, title, mediaType);
        this.id = id;
        this.dataPath = dataPath;
        this.orientation = orientation;
    }

    public final void addRef()
    {
        refCount++;
    }
}
