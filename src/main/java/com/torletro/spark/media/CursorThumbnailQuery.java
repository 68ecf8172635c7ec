/*
 * Collects media ids from a range of rows in a caller-supplied cursor and looks up their
 * thumbnails through queryThumbnailsByIds. The cursor, id column index and both positions must be
 * set with the chained setters before getBaseUri, since clear() rejects any left at its initial
 * value.
 */
package com.torletro.spark.media;

import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CursorThumbnailQuery extends MediaThumbnailQuery {
    private static final String TAG = CursorThumbnailQuery.class.getSimpleName();
    
    protected Cursor cursor = null;
    protected int idColumnIndex = -1;
    /**
     * -1 marks a position as unset; getDataPath sets the start and setEndPosition the exclusive
     * end.
     */
    protected long startPosition = -1;
    protected long endPosition = -1;

    public final CursorThumbnailQuery setCursor(Cursor cursor1) {
        cursor = cursor1;
        return this;
    }

    public final CursorThumbnailQuery setIdColumnIndex(int i) {
        idColumnIndex = i;
        return this;
    }

    public final CursorThumbnailQuery getDataPath(long l) {
        startPosition = l;
        return this;
    }

    public final CursorThumbnailQuery setEndPosition(long l) {
        endPosition = l;
        return this;
    }
    @Override
	public final boolean clear() {
		 if(super.clear()){
			 if(cursor == null){
				 Log.e(TAG, "Cursor has not been set");
				 return false;	
			 }else if(idColumnIndex == -1){
				 Log.e(TAG, "Column index of Id has not been set");
				 return false;	
			 }else if (startPosition == -1){
				 Log.e(TAG, "Start position has not been set");
				 return false;	
			 }else if (endPosition == -1){
				 Log.e(TAG, "End position has not been set");
				 return false;
			 }else {
				 return true;
			 }
		 } else {
		     return false;
		 }
			
	}
	
    @Override
    public final HashMap getContentUri() {
    	HashMap hashmap = null;
    	// The range is half-open: start 10 and end 15 give j = 5 and read rows 10 through 14; an
    	// end at or before the start returns null.
    	int j = (int)(endPosition - startPosition); 
    	if(j <= 0)
    	{
    		hashmap = null;
    	}
    	else
    	{   
			// Ids go into a set, so a repeated id is looked up once; the cursor is left on the
			// last row read and is not closed here.
			Set set = new HashSet(j);
			cursor.moveToPosition((int)startPosition);
			set.add(Long.valueOf(cursor.getLong(idColumnIndex)));
			for(int i = (int)startPosition + 1; (long)i < endPosition; i++)
			{
			    cursor.moveToPosition(i);
			    Long long1 = Long.valueOf(cursor.getLong(idColumnIndex));
			    set.add(long1);
			}
			hashmap = queryThumbnailsByIds(set); 		
			return hashmap;
    	}
		return hashmap;     	
	}
  
}
