/*
 * One thumbnail job: the thumbnail id, media type and path, an optional source item or label, and
 * a state guarded by the object's monitor. cancel only marks the state, while cancelRequest only
 * asks MediaStore to stop producing the thumbnail, so a caller that needs both calls each one.
 */
package com.torletro.spark.bucket;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.torletro.spark.media.MediaItem;
import com.torletro.util.Logger;

final class ThumbnailRequest {
	
	long thumbnailId = 0L;
	int mediaType = 0;
	String path = null;
	MediaItem source = null;
	long timeoutMillis = 2000L;
	String label = null;
	private int state = ThumbnailState.PENDING;
	private String description = null;
	
	ThumbnailRequest(long id, int mediaType, String path) {
		thumbnailId = id;
		this.mediaType = mediaType;
		this.path = path;
	}
	
	ThumbnailRequest(long id, int mediaType, String path, MediaItem item) {
		this(id, mediaType, path);
		source = item;
	}
	
	ThumbnailRequest(long id, int mediaType, String path, String label) {
		this(id, mediaType, path);
		this.label = label;
	}
	
	final synchronized boolean isCancelled() {
		return state == ThumbnailState.CANCELLED;
	}
	
	final synchronized void cancel() {
		setState(ThumbnailState.CANCELLED);
	}
	
	/**
	 * Logs the request, then cancels through MediaStore for video or image; any other media type
	 * is only logged.
	 */
	final void cancelRequest(ContentResolver cr) {
		Logger.log("w", ThumbnailCache.TAG, "Cancel " + this.toString());
		// 2 = video, 3 = image
		if (mediaType == 2) {
			MediaStore.Video.Thumbnails.cancelThumbnailRequest(cr, thumbnailId);
		} else if (mediaType == 3) {
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(cr, thumbnailId);
		}
	}
	
	@Override
	public final String toString() {
		// Built once from id and path, so id 42 gives "42: " followed by the path; later changes
		// to either field are not reflected.
		if (description == null) {
			description = thumbnailId + ": " + path;
		}
		return description;
	}
	
	public final synchronized void setState(int state) {
		this.state = state;
	}
	
	public final synchronized int getState() {
		return state;
	}
}
