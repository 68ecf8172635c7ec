/*
 * Declares the cloud client's operations. Each returns a Future whose get yields the parsed reply
 * or throws the task's error wrapped in an ExecutionException.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;

import java.util.concurrent.Future;

/**
 * All heavy operations are performed asynchronously by worker threads managed
 * by MediaCloudClient.
 * 
 * @see Future
 */
public interface MediaCloudService {

	public Future startInit();

	public Future heartBeat(int lastRemoteEventId);

	/**
	 * The first two arguments bound the revision range and pageNum selects the page; in
	 * MediaCloudClient a value of zero or less leaves out that bound or index.
	 */
	public Future changes(int lastRemoteEventId, int toRemoteEventId, int pageNum);

	public Future authorize(String token);

	public Future completeUpload(String segmentUrl, int totalParts);

	public Future getUploadRequest(String path, long clientModified, MediaType mediaType, MediaMetadata tags, int totalParts,
			long size);

	public Future createFolder(String path, MediaMetadata tags, long clientModified);

	public Future metadata(String[] paths);

	public Future signOut();

	public Future listUpload(String segmentUrl);

	public Future abortUpload(String segmentUrl);

	public Future getDownloadRequest(String path);

	public Future delete(String path);

}
