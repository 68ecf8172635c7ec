/*
 * Enqueues a list of media items for download on the bound service, and runs as a Callable on the
 * manager's executor. Each item's target file is named from its caption and path and placed in the
 * storage folder for the media type.
 */
package com.torletro.spark.download;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import com.torletro.network2.ResultCallback2;
import com.torletro.media2.MediaItem;

public final class DownloadFilesCallable implements Callable {
	final DownloadMode mode;
	final DownloadMediaType mediaType;
	final List items;
	final ResultCallback2 callback;
	
	final DownloadManager manager;
	
	public DownloadFilesCallable(DownloadManager manager, DownloadMediaType mediaType, List items, DownloadMode mode, final ResultCallback2 callback) {
		this.manager = manager;
		this.mediaType = mediaType;
		this.items = items;
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	public final Object call() {
		return downloadAll();
	}
	
	private Void downloadAll() {
		File dir = DownloadUtils.getStorageDir(mediaType);

		// Download each item
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			MediaItem source = (MediaItem)iterator.next();
			
			DownloadManager owner = manager;
			File file = new File(dir, DownloadUtils.buildFileName(mediaType, source.caption, source.path));
			DownloadMediaType type = mediaType;
			DownloadMode downloadMode = mode;
			// Favorite items, or items with a positive colorMode, go straight to the service as a
			// FileDownloader that carries those flags, and are dropped silently while the service
			// is not bound. All other items go through downloadFile, which also returns early
			// without a service.
			if (source.favorite || source.colorMode > 0) {
				if (owner.service != null) {
					final DownloadService service = owner.service;
					FileDownloader fileDownloader = new FileDownloader(source.path, source.favorite, source.colorMode, file, type, downloadMode);
					fileDownloader.setListener(new DownloadCallbackDispatcher(service, new DownloadServiceListener(service)));
					service.enqueue(fileDownloader, null);
				}
			} else {
				owner.downloadFile(source.path, file, type, downloadMode, null);
			}
		}
		
		// The callback fires once the loop has handed every item over, not when the downloads
		// themselves end.
		if(callback != null) {
			callback.onComplete(null);
		}
		
		return null;
	}
}
