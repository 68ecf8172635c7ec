/*
 * Lists every external file that is either media_type 3, or media_type 0 with a path matching one
 * of VideoBrowser.videoPatterns, excluding paths under Android/data, sorted by path. Each row
 * becomes an Item with an empty id and a title derived from its path, and totalMatches is set to
 * the full row count.
 */
package com.torletro.spark.media;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.util.MediaUtils;

public final class KeywordSearchLoader extends DeletableBrowser {

	final VideoBrowser source;

	
	public KeywordSearchLoader(VideoBrowser videobrowser, String s) {
		super(videobrowser, s);
		source = videobrowser;
		
	}

    @Override
    public final void browse2(BrowseRequest browserequest, BrowseResult browseresult)
    {
    	Cursor cursor = null;
    	
    	try
    	{
    	Uri uri = android.provider.MediaStore.Files.getContentUri("external");	
    	int j = VideoBrowser.videoPatterns.length;
    	StringBuilder stringbuilder;
    	int l;
    	if(j <= 0)
    	{
    	    	stringbuilder = new StringBuilder();
    	    	stringbuilder.append("null");
    	}
    	else
    	{
		    	stringbuilder = new StringBuilder();
		    	// One placeholder is emitted per pattern so the selection arguments line up with
		    	// videoPatterns; with two patterns the text is (media_type = 3 or (media_type = 0
		    	// and (_data like ? or _data like ?))) and ( _data not like '%Android/data%' ).
		    	stringbuilder.append("(media_type = 3 or (media_type = 0 and (");
				for(l = 0; l < j - 1; l++)
				{
					stringbuilder.append("_data like ? or ");
				}
				stringbuilder.append("_data like ?))");
    	    	stringbuilder.append(") and ( _data not like '%Android/data%' )");
    	}
    	String s = stringbuilder.toString();
    	Log.i(VideoBrowser.TAG, "SearchKeyword --- Selection script: " + s);
    	
    	String s1 = "_data ASC";
    	cursor = ContentProviderAccessor.getInstance().query(uri, new String[] {
			    "_data"
			}, s, VideoBrowser.videoPatterns, s1);
      	
    	 // If query returns null the count is logged as 0 and zero matches are reported below.
    	 int k = cursor != null ? cursor.getCount() : 0;
    	 Log.i(VideoBrowser.TAG, "SearchKeyword --- item amount: " + k);
    	}
    	catch(IllegalStateException illegalstateexception)
    	{
    		illegalstateexception.printStackTrace();
    	}
    	
    	// A query that threw IllegalStateException also leaves cursor null and ends here with zero
    	// matches.
    	if(cursor == null)
    	{
    		browseresult.totalMatches = 0;
    	}
    	else
    	{
    		int count;
    		if(cursor.getCount() == 0)
    		{
        		browseresult.totalMatches = 0;
    			cursor.close();
    		}
    		else
    		{
    		    new MetadataBuilder(source, cursor);
   			    count = cursor.getCount();
   			    // Rows before startIndex are skipped, but there is no upper limit, so every row
   			    // from startIndex to the end is added while totalMatches still counts all rows.
   			    for(int i = (int)browserequest.startIndex; i < count; i++)
   			    {
   			    	String file_name,file_path;
   		   		    String sid = "";
    			    cursor.moveToPosition(i);	    			
    				file_path = cursor.getString(cursor.getColumnIndex("_data"));
   			        file_name = MediaUtils.getTitleFromPath(file_path);
   			 
   		            Metadata metadata = new Metadata();
   		            metadata.setProperty("title", file_name);
   		            Item mCurrentRequestItem = new Item(sid, null, metadata);
   		            browseresult.addItem(mCurrentRequestItem);    			    	
   			    }
   			    browseresult.totalMatches = count;
   			    cursor.close();
    		}

    	}

    }

}
