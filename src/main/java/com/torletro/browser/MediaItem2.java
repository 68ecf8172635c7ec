/*
 * Builds a media entry from a JSON object string by copying known keys into public fields. Each
 * key is read on its own, so a missing or mistyped key leaves 0 or false for numbers and flags,
 * but leaves null for text fields in place of their "" defaults. An empty string skips parsing and
 * keeps every default, and so does malformed JSON, because the parse fails before any field is
 * set.
 */
package com.torletro.browser;

import com.torletro.media.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem2{
	public int index = -1;
	public String itemId = "";
	public String title = "";
	public String album = "";
	public String artist = "";
	public String thumbPath = "";
	public String genre = "";
	public int songTrackId = 0;
	public String filePath = "";
	public String parentTitle = "";
	public MediaSource mediaSource = null;
	public String parentId = "";
	public int estimatedSize = 0;
	public int childCount = 0;
	public boolean transcodingByDms = false;
	public String duration = "";
	public boolean selectedFlag = false;
	public int folderCount = 0;
	public String type = "";
	public boolean isMusicFile = false;
	
	/**
	 * Returns null, not "", when the key is absent or its value cannot be read as a string.
	 */
	private static String getJsonString(JSONObject obj, String key)
	{
		String result = null;
		try { result = obj.getString(key); } catch (JSONException e) { }
		return result;
	}
	
	private static int getJsonInt(JSONObject obj, String key)
	{
		int result = 0;
		try { result = obj.getInt(key); } catch (JSONException e) { }
		return result;
	}
	
	private static boolean getJsonBoolean(JSONObject obj, String key)
	{
		boolean result = false;
		try { result = obj.getBoolean(key); } catch (JSONException e) { }
		return result;
	}
	
	/**
	 * obj must not be null because equals is called on it; "" is the only input that skips
	 * parsing.
	 */
	public MediaItem2(String obj) 
	{
		if(!obj.equals("")){
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(obj);
				this.itemId = getJsonString( jsonObj, "itemId" );
				this.title = getJsonString( jsonObj, "title" );
				this.album = getJsonString( jsonObj, "album" );
				this.artist = getJsonString( jsonObj, "artist" );
				this.thumbPath = getJsonString( jsonObj, "thumbPath" );
				this.genre = getJsonString( jsonObj, "genre" );
				this.songTrackId = getJsonInt( jsonObj, "songTrackID" );
				this.filePath = getJsonString( jsonObj, "filePath" );
				this.parentTitle = getJsonString( jsonObj, "parentTitle" );
				this.mediaSource = MediaSource.fromString ( getJsonString( jsonObj, "mediaSource" ) );
				this.parentId = getJsonString( jsonObj, "parentId" );
				this.estimatedSize = getJsonInt( jsonObj, "estimatedSize" );
				this.transcodingByDms = getJsonBoolean( jsonObj, "isTranscodingByPDVDDMS" );
				this.childCount= getJsonInt( jsonObj, "childCount" );
				this.duration = getJsonString( jsonObj, "duration" );
				this.selectedFlag = false;
				this.folderCount= getJsonInt( jsonObj, "folderCount" );
				this.type = getJsonString( jsonObj, "type" );
				// A missing type is replaced so that type is never null after a successful parse;
				// "unknown" never matches "music_file", so isMusicFile stays false.
				if ( this.type == null) {
					this.type = "unknown";		
				} else {
					this.type = getJsonString( jsonObj, "type" );
				}			
				if ( this.type != null && this.type.equals("music_file") ) {
					this.isMusicFile = true;
				}
				
			} catch (JSONException e) {
				// Reached only when the string is not valid JSON; the fields still hold their
				// defaults because each getter catches its own errors.
				e.printStackTrace();
			}
		}
	}	
}
