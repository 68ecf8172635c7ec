/*
 * Downloads a cloud item's thumbnail into a local file. Instead of resolving a download URL, run
 * stores the thumbnail type name in url, and the createRequest override builds the real HTTP
 * request from the item's path through DownloadUtils.createHttpRequest. After that, the flow
 * matches CloudDownloader: cancellation check, mounted-storage check, folder creation, name
 * fixing, a skip when the local file matches the item's recorded size, and then the inherited
 * DownloadTask.run.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.util.MediaUtils;

import java.io.File;

import org.apache.http.client.methods.HttpUriRequest;

/*
 * Downloads thumbnails from CLD thumbnail service.
 * 
 */

public class ThumbnailDownloader extends DownloadTask {

	private static final String TAG = ThumbnailDownloader.class.getSimpleName();
	private MediaItem cldItem;
	private String fileName3;
	private String folderPath;
	private Context context;

	/**
	 * @param context
	 *            android context
	 * @param mediaInfo
	 *            source cld info
	 * @param localFile
	 *            target local folder and file name
	 * @param mode
	 *            download mode, manual, auto or other values
	 */
	public ThumbnailDownloader(Context context, MediaItem mediaInfo,
			File localFile, DownloadMode mode) {
		super(mode);
		this.context = context;
		this.fileName3 = localFile.getName();
		this.folderPath = localFile.getParent();
		this.description = mediaInfo.getString("path");
		this.cldItem = mediaInfo;
	}

	@Override
	protected final HttpUriRequest createRequest(String url) {
		// The url argument is ignored; the request comes from the item's "path" entry and may be
		// null when no CloudManager can be acquired.
		return DownloadUtils.createHttpRequest(context, cldItem.getString("path"));
	}

	@Override
	public void run() {
		try {
			// Only reads an enum field; the error branch keeps the same -101 handling as
			// CloudDownloader.
			url = DownloadUtils.getThumbnailType();
		} catch (Exception e) {
			if (!DownloadUtils.isRetriableException(e)) {
				attemptCount = 3;
			}
			notifyStatus(-101, "Request download url failed");
			return;
		}

		if (cancelled.get()) {
			notifyStatus(-100, "Stop downloading");
			return;
		}
		// The thread name carries the thumbnail type name, not a real URL.
		Thread.currentThread().setName("MediaDownloader: " + url);
		String sdcardDir = Environment.getExternalStorageState();
		if (!sdcardDir.equals(android.os.Environment.MEDIA_MOUNTED)) {
			notifyStatus(-101, "External storage not mount");
			return;
		}

		File dir;
		try {
			dir = new File(folderPath);
			dir.mkdirs();
		} catch (SecurityException ex) {
			Log.e(TAG, "Folder created failed", ex);
			return;
		}
		fileName3 = MediaUtils.fixFileName(fileName3);
		try {
			//Skip download if duplicate
			File localFile = new File(dir, fileName3);
			// The skip rule matches CloudDownloader: the file exists, the item's recorded size is
			// above 0, and the local length equals it.
			if (localFile.exists()
					&& (cldItem.getLong("size") > 0)
					&& (localFile.length() == cldItem.getLong("size"))) {
				setFileName(localFile.getPath());
				notifyCompleted("Skip download because file exists in local with the same size.");
				return;
			}
			// The target path must be set before super.run, which then uses createRequest above;
			// any exception is only logged.
			super.setFileName(localFile.getPath());
			super.run();
		} catch (Exception ex) {
			Log.e(TAG, "Download from CLD failed", ex);
		}
	}
}
