/*
 * Collects the objects a browse produces, together with paging and callback fields, and renders
 * them as one JSON envelope. Item and parent ids can be rewritten in bulk, as BrowseNode does when
 * a result passes back up through a prefixed child. Rendering holds a class-wide lock, so across
 * all instances only one result builds its JSON at a time.
 */
package com.torletro.spark.browse;

import com.torletro.util.MediaUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BrowseResult {
	
	private static final String TAG = BrowseResult.class.getSimpleName();
	private static StringBuilder sharedBuffer = null;
	private static Object bufferLock = new Object();

	public String callerId = "0";

	public int remainingCallbackCount = 0;

	public String errorCode;

	public String ticket;

	public boolean thumbnailUpdate = false;

	public int totalMatches;

	public ArrayList items = new ArrayList();

	public final void addItem(BrowseObject item) {
		items.add(item);
	}
	
	public final void prependItem(BrowseObject item) {
		items.add(0, item);
	}
	
	/** Makes the given id the parent of every item of the result. */
	public final void setParentId(String parentId) {
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			((BrowseObject) it.next()).setParentId(parentId);
		}
	}

	public final BrowseObject getItem(int index) {
		return (BrowseObject) items.get(index);
	}
	
	/**
	 * With prefix "12", an id "5" becomes "12_5", a parent "3" becomes "12_3", and a null or empty
	 * parent becomes just "12".
	 */
	public final void prefixIds(String prefix) {
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			BrowseObject obj = (BrowseObject) it.next();
			obj.setId(prefix + "_" + obj.getId());
			String parentId = obj.getParentId();
			if (parentId == null || parentId.length() == 0) {
				parentId = "";
			} else {
				parentId = "_" + obj.getParentId();
			}
			obj.setParentId(prefix + parentId);
		}
	}
	
	private String buildJson(String errorCode) {
		int count = items.size();
		synchronized (bufferLock) {
			// The capacity hint grows by 2048 per item, and the lock covers the shared buffer for
			// the whole build.
			StringBuilder builder = MediaUtils.obtainBuilder(sharedBuffer, 2048 * count);
			
			builder.append("{\"errCode\":");
			MediaUtils.appendJsonString(errorCode, builder);
			builder.append(",");
			
			builder.append("\"result\":[");
			for (int i = 0; i < count; i++) {
				if (i > 0) builder.append(",");
				getItem(i).writeJson(builder);
			}
			builder.append("],");
			
			// Counts are written as quoted strings, and updateId is always "0".
			builder.append("\"numberReturned\":\"").append(count).append("\",");
			builder.append("\"totalMatches\":\"").append(totalMatches).append("\",");
			builder.append("\"updateId\":\"0\",");
			// A null ticket or callerId is appended as the text null inside the quotes.
			builder.append("\"ticket\":\"").append(ticket).append("\",");
			builder.append("\"remainingCallbackCount\":\"").append(remainingCallbackCount).append("\",");
			// add timestamp for each call
			builder.append("\"timestamp\":\"").append(new Date().getTime()).append("\",");
			builder.append("\"callerId\":\"").append(callerId).append("\",");
			builder.append("\"bThumbnailUpdate\":").append(thumbnailUpdate);
			builder.append("}");
			
			return builder.toString();
		}
	}

	/**
	 * On any exception while building, this returns the fallback text and records INTERNAL_ERROR
	 * in the errorCode field; on success that field is left unchanged, because the code written
	 * comes from the argument.
	 */
	public final String toJson(String errorCode) {
		try {
			return buildJson(errorCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		this.errorCode = "INTERNAL_ERROR";
		// Dummy result in this case
		return "{errCode: \"INTERNAL_ERROR\", result:[]}";
	}
}
