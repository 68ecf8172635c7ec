/*
 * Builds and caches, for the whole process, a map from album id to an album-art Uri string,
 * reading album ids from the external MediaStore albums table. The static map and dirty flag are
 * guarded by one lock. The first instance registers a change listener on the albums Uri that
 * clears both, so the next getContentUri call queries again. queryAlbumArt returns the cached map
 * when it is current and otherwise runs a new query through getBaseUri.
 */
package com.torletro.spark.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.torletro.spark.bucket.ContentChangeListener;
import com.torletro.spark.bucket.MediaChangeObserver;
import com.torletro.util.AlbumArtUtils;

import java.util.HashMap;

public final class AlbumArtQuery extends MediaThumbnailQuery {

	private static HashMap albumArtCache = null;	
	private static Object lock = new Object();
	private static boolean dirty = true;
	private static boolean listenerRegistered = false;


    public AlbumArtQuery() {
        super();
        setUri(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)
            .createContainer("_id")
            .isRootId("album_art");
			// Registration happens once per process; the flag is checked and set under the lock so
			// concurrent constructors cannot register twice.
			synchronized(lock)
			{
			if(!AlbumArtQuery.listenerRegistered)
			{
			MediaChangeObserver mediachangeobserver = MediaChangeObserver.getInstance();
			mediachangeobserver.registerObserver(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new ContentChangeListener() {

				@Override
				public void onChanged() {
					 getProjection();	
				}

				
			});
			AlbumArtQuery.listenerRegistered = true;
			}
			}
    }
    /**
     * Invalidates the shared cache; dropping the map as well as setting dirty makes the next
     * rebuild allocate a fresh map instead of adding to the old one.
     */
    protected static void getProjection() {
       synchronized(lock)
		{
    	AlbumArtQuery.dirty = true;
		AlbumArtQuery.albumArtCache = null;
		}			
	}

	@Override
	public final HashMap getContentUri() {
	HashMap hashmap = null;	
    synchronized(lock)
	{

    if(!dirty) {
    hashmap = albumArtCache;	
    return hashmap;	
    }
    Cursor cursor = null;	
    String[] columns = {mediaIdColumn, thumbnailColumn};
    try {
    cursor = resolver.query(uri, columns, null, null, null);
    } catch(IllegalStateException illegalstateexception) {
    illegalstateexception.printStackTrace();
    }
    if(cursor == null) {
    hashmap = null;
    } else {
    int count = cursor.getCount();
    // An empty or failed query leaves dirty set, so the next call queries again.
    if(count == 0) {
    cursor.close();
    hashmap = null;
    } else {
    int idColumn = cursor.getColumnIndex(mediaIdColumn);
    int data_index = cursor.getColumnIndex(thumbnailColumn);
    if(idColumn < 0 || data_index < 0) {
    cursor.close();
    hashmap = null;
    } else {
    if(albumArtCache == null) {
    albumArtCache = new HashMap(count);
    }
    for(int i = 0; i < count; i++) {
    cursor.moveToPosition(i);
    long id = cursor.getLong(idColumn);
    // Only the id column is read; the stored path is the string of the Uri from getAlbumArtUri, or
    // an empty string when it returns null.
    Uri uri1 = AlbumArtUtils.getAlbumArtUri(resolver, -1L, id);
    String path;
    if(uri1 != null)
    path = uri1.toString();
    else
    path = "";
    albumArtCache.put(Long.valueOf(id), path);
    }

    cursor.close();
    dirty = false;
    hashmap = albumArtCache;
    }
    }
    
    }
   return hashmap;
  }
	}

	public static HashMap queryAlbumArt(ContentResolver contentresolver) {
		HashMap hashmap = null;
		synchronized(lock)
		{
		if(!dirty && albumArtCache != null)
		hashmap = albumArtCache;
		}
		if(hashmap != null)
		return hashmap;
		else
		return (new AlbumArtQuery()).setResolver(contentresolver).getBaseUri();

	}
}
