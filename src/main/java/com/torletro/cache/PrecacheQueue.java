/*
 * Downloads a list of cloud items into the precache folder one at a time, and before each step
 * trims the folder to a size limit. enqueue replaces the whole list: it cancels the old downloads,
 * stores the new URLs, stamps a new batch time and starts the chain. Each finished download calls
 * trimCacheAndDownloadNext again to move to the next index. All entry points are synchronized, so
 * callbacks and new enqueues take turns on the list and the index.
 */
package com.torletro.cache;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadItem;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

final class PrecacheQueue {

	Context context = null;

	/**
	 * Holds the current batch of URLs in order; a slot is set to null once its download has
	 * started.
	 */
	private ArrayList pendingUrls = new ArrayList();
	/**
	 * Index of the next URL to start; a finished item moves it on by one.
	 */
	int nextIndex = 0;
	/**
	 * Batch stamp taken at enqueue; callbacks compare against it so that results from an older
	 * batch do not move the newer batch's index.
	 */
	long lastEnqueueTime = (long)0;

	PrecacheQueue(Context context) {
		this.context = context.getApplicationContext();
		this.nextIndex = 0;
	}

	/**
	 * Sorts newest first, so the trim below keeps the newest files up to the limit and deletes
	 * older ones.
	 */
	private Comparator fileAgeComparator = new Comparator(){
		// Sorts newest first by modification time, so the trim keeps recent files and deletes the
		// older ones.
		public final int compare(Object a, Object b){
			long aa = ((File)a).lastModified();
			long bb = ((File)b).lastModified();
			return aa>bb?-1:aa<bb?1:0;
		}
	};

	/**
	 * Trims the folder first, then starts at most one download. Its callbacks call this method
	 * again, which makes the queue a chain of single downloads and not a parallel one.
	 */
	final synchronized void trimCacheAndDownloadNext() {

		// Trim the precache folder to 500 MB
		File precacheFolder = new File(CacheManager.getPrecacheFolder(context));
		File[] files = precacheFolder.listFiles();

		if(files!=null){
			Log.v(CacheManager.TAG, "File order : checkCacheFolderSize begin");
			Arrays.sort(files,fileAgeComparator);
			// Sizes are added newest first, and once the total reaches the limit every later file
			// is deleted. With 300, 250 and 100 MB files the total goes 300, then 550, so the 100
			// MB file is deleted and 550 MB stays.
			long size = 0;
			for(File f:files){
				boolean isFile = f.isFile();
				try {
					if (isFile) {
						if (size >= 524288000L) {
							Log.v(CacheManager.TAG, "delete cache: " + f.lastModified() + ", " + f.getPath());
							f.delete();
						} else {
							size += f.length();
						}
					}
				}
				catch(Exception ex){
					Log.d(CacheManager.TAG,"[checkCacheFolderSize] delete file exceptoin : "+ex);
				}
			}
			Log.v(CacheManager.TAG, "File order : checkCacheFolderSize end");
		}

		// download next one
		if (pendingUrls.size()>0 && nextIndex<pendingUrls.size()) {
			final String url = (String) pendingUrls.get(nextIndex);
			if (url != null) {

				final int index = nextIndex;
				final long enqueuedAt = lastEnqueueTime;
				// Nulling the slot stops the same URL from starting twice; a metadata error comes
				// back with the same index, finds null and starts nothing more.
				pendingUrls.set(index, null);

				final CloudManager cloudManager = CloudManager.acquire(context);
				cloudManager.downloadFile(url, false, new ResultCallback2() {
					@Override
					public void onError(Object o) {
						cloudManager.release();
						trimCacheAndDownloadNext();
					}

					@Override
					public void onSuccess(Object o) {
						MediaItem data = (MediaItem) o;
						cloudManager.release();
						Log.d(CacheManager.TAG, "Download data.getPath() = " + data.getString("path"));

						// An existing file counts as already cached; there is no size check here,
						// unlike CacheManager's download paths.
						File targetFile = CacheManager.resolveCacheFile(context, data);
						if (targetFile.exists()) {
							// file already exists, ignore
							Log.d(CacheManager.TAG, "targetFile.exists()");
							// Advances only if no new enqueue happened since this download began,
							// so a stale callback does not skip an item in the new list.
							if (enqueuedAt == lastEnqueueTime) {
								nextIndex++;
								trimCacheAndDownloadNext();
							}
						} else {
							Log.d(CacheManager.TAG, "Download !targetFile.exists() = ");
							final DownloadManager downloadManager = DownloadManager.getInstance();
							downloadManager.downloadMediaCloudFile(data, targetFile, DownloadMode.THUMBNAIL, null, new CloudFileListener() {
							@Override
							public void onError(Object o) {
								advance();
							}

							@Override
							public void onSuccess(Object o) {
								DownloadItem singleData = (DownloadItem) o;
								Log.d(CacheManager.TAG, "download complete: filePath:" + singleData.url
										+ "; statusCode: " + singleData.mediaType
										+ "; status: " + singleData.thumbnailPath);
								advance();
							}

							@Override
							public void onProgress(Object o) {
							}

							// Success and failure both release the download manager and move on,
							// so one failed file does not stop the rest of the batch.
							private void advance() {
								downloadManager.release();
								if (enqueuedAt == lastEnqueueTime) {
									nextIndex++;
									trimCacheAndDownloadNext();
								}
							}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Replaces the list and does not add to it: the earlier batch is cancelled and cleared before
	 * the new URLs go in.
	 */
	final synchronized void enqueue(String[] urls) {

		flushPendingDownloads();

		if (urls != null && urls.length > 0) {
			for (String url:urls) {
				pendingUrls.add(url);
			}
			// The new stamp makes callbacks still running for the previous batch stop advancing
			// the queue.
			lastEnqueueTime = System.currentTimeMillis();
			trimCacheAndDownloadNext();
		}
	}

	final synchronized void flushPendingDownloads() {

		// The index is reset even when the list is empty, so the next batch starts at its first
		// URL.
		nextIndex = 0;
		if (pendingUrls.size() > 0) {
			// cancel all pending downloads
			DownloadManager downloadManager = DownloadManager.getInstance();
			// Cancels by URL for every slot, including those already set to null after their
			// download started.
			for (String url : (ArrayList<String>)pendingUrls) {
				downloadManager.cancel2(url);
			}
			downloadManager.release();
			pendingUrls.clear();
		}
	}
}
