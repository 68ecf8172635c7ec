/*
 * Base for queries that map media ids to a thumbnail column read through a ContentResolver.
 * Chained setters store the resolver, Uri, id column and thumbnail column; getBaseUri runs clear()
 * to check all four are set and only then calls the subclass's getContentUri. queryThumbnailsByIds
 * splits a set of ids into bounded groups, queries each with an IN selection and merges the
 * results into one map.
 */
package com.torletro.spark.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public abstract class MediaThumbnailQuery {
	private static final String TAG = MediaThumbnailQuery.class.getSimpleName();
	

	protected Uri uri = null;
	protected String mediaIdColumn = null;
	protected String thumbnailColumn = null;
	protected ContentResolver resolver = null;
	

	public final MediaThumbnailQuery setResolver(ContentResolver resolver) {
		this.resolver = resolver;
		return this;
	}

	 public final MediaThumbnailQuery setUri(Uri uri) {
		this.uri = uri;
		return this;
	}

	 public final MediaThumbnailQuery createContainer(String str) {
		 this.mediaIdColumn = str;
		 return this;
	 }

	  public final MediaThumbnailQuery isRootId(String str) {
		this.thumbnailColumn = str;
		 return this;
	 }
	  public abstract HashMap getContentUri();
	  public final HashMap getBaseUri() {
		 return clear() ? getContentUri() : null;
	}
  /**
   * Returns false and logs the first missing setting; CursorThumbnailQuery adds its own checks
   * after calling this one.
   */
  public boolean clear() {
		 if (this.resolver == null) {
			 Log.e(TAG, "ContentResolver has not been set");
			 return false;
		 }else if (uri == null) {
			 Log.e(TAG, "URI has not been set");
			 return false;		
		 }else if (mediaIdColumn == null) {
			 Log.e(TAG, "Media ID column string has not been set");
			 return false;			
		 }else if (thumbnailColumn == null) {
			 Log.e(TAG, "Thumbnail data column string has not been set");
			 return false;
		 }else {
			 return true;
		 }
	}

  public final HashMap queryThumbnailsByIds(Set set) {
	 final int resultSetSize = set.size();
	 HashMap hashmap = new HashMap();
	 
	 final Long[] idArray = (Long[])set.toArray(new Long[resultSetSize]);
	 // ids are queried in groups to bound the number of selection arguments per query
	 final int MAX_ARG_COUNT = 0x2ee;
	 // m counts ids still to send; with 1600 ids the groups hold 750, 750 and 100, and m falls
	 // 1600, 850, 100, 0. groupID times the group size gives each group's start in idArray.
	 int m = resultSetSize;
     int groupID = 0;
 	 do {
     int selectArgCount;
      if (m > MAX_ARG_COUNT)
      selectArgCount = MAX_ARG_COUNT;
      else
      selectArgCount = m;	 
	  int k = 0;
      int idArrayStart = groupID * MAX_ARG_COUNT;
      groupID ++;
      m -= selectArgCount;
      String as[] = new String[selectArgCount];
	  for(; k < selectArgCount; k++)
	  {
      as[k] = String.valueOf(idArray[idArrayStart]);
      idArrayStart++;
	  }
	  // A group whose query fails or finds nothing returns null and is skipped, so ids without
	  // thumbnails are simply absent from the result.
	  HashMap hashmap1 = queryThumbnailsChunk(as);
	  if(hashmap1 != null)
	  hashmap.putAll(hashmap1);
 	 }while(m > 0);
	  return hashmap;
	}
 
  private HashMap queryThumbnailsChunk(String[] chunck) {
	  Cursor cursor = null;
   HashMap hashmap = null;	
   String[] columns = {mediaIdColumn,thumbnailColumn};
   String selection;
   {
   int k = chunck.length;
   StringBuilder stringbuilder = new StringBuilder(512);
   // For three ids the selection is the id column followed by IN (?,?,?) and a trailing space,
   // with the ids passed as string arguments.
   stringbuilder.append(mediaIdColumn).append(" IN (");
   for(int i = 0; i < k; i++)
   {
   stringbuilder.append("?");
   if(i != k - 1)
   stringbuilder.append(",");
   }
   stringbuilder.append(") ");
   selection = stringbuilder.toString();
   }
   try {
   cursor = resolver.query(uri, columns, selection, chunck, null);
   } catch(IllegalStateException illegalstateexception) {
   Log.e(TAG, "Cannot query thumbnail", illegalstateexception);
   }
   if(cursor == null) {
   hashmap = null;
   } else if(cursor.getCount() == 0) {
   cursor.close();
   hashmap = null;
   } else {
   int idColumn = cursor.getColumnIndex(mediaIdColumn);
   int thumbnailColumn1 = cursor.getColumnIndex(thumbnailColumn);
   if(idColumn < 0 || thumbnailColumn1 < 0) {
   cursor.close();
   hashmap = null;
   } else {
    int k = cursor.getCount();
    hashmap = new HashMap(k);
   // Each step moves to the next row and stores its id as a Long key with the thumbnail column's
   // string; a repeated id keeps the last row's value.
   for(; cursor.moveToNext(); hashmap.put(cursor.getLong(idColumn), cursor.getString(thumbnailColumn1)));
   cursor.close();
   }
   }
   return hashmap;
  } 
}
