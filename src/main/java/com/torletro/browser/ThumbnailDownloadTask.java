package com.torletro.browser;

import android.text.TextUtils;

import com.torletro.spark.download.DownloadMediaType;
import com.torletro.util.HttpClientFactory;

import java.io.File;

/**
 * 專為下載縮圖而存在的工作。這份工作會下載完縮圖之後，予以解碼並顯示。
 *
 */
final class ThumbnailDownloadTask implements Runnable {

	/**
	 * Holds one thumbnail download for a grid position; the downloaded file is then decoded by a
	 * separate task.
	 */
	public ThumbnailDownloadTask(DecodeDispatchThread owner, String url, int pos) {
		this.owner = owner;
		this.path = url;
		this.position = pos;
		// Downloaded thumbnails always update their row once decoded.
		this.updateView = true;
	}

	@Override
	public final void run() {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = HttpClientFactory.downloadFile(owner.owner.host, path, DownloadMediaType.THUMBNAIL, null);
		if (file != null && file.exists()) {
			// The URL is kept as the cache key so the decoded bitmap is found again by URL, not by
			// the local file path.
			final String cacheKey = path;
			// set path to place which stored thumbnail
			path = file.getPath();
			owner.localExecutor.submit(new ThumbnailDecodeTask(owner, path, position, updateView, cacheKey));
			// The URL leaves the pending set after a successful download; a failed download
			// also removes it so it can be requested again.
			owner.pendingUrls.remove(cacheKey);
		} else {
			owner.pendingUrls.remove(path);
		}
	}
	final DecodeDispatchThread owner;

	private String path;
	private int position;
	private boolean updateView;
}
