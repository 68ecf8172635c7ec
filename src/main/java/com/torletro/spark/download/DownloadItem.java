/*
 * Holds the name, location, media type, thumbnail path and size of one downloadable file; the path
 * string is kept both as url and, when not null, as a File.
 */
package com.torletro.spark.download;

import java.io.File;

public final class DownloadItem {
	private final String name;
	final File file;
	public final String url;
	public final int mediaType;
	public final String thumbnailPath;
	private final long size;

	public DownloadItem(String fileName, String path, int mediaType, String thumbPath, long size) {
		
		this.name = fileName;
		this.file = (path == null) ? null : new File(path);
		this.url = path;
		this.mediaType = mediaType;
		this.thumbnailPath = thumbPath;
		this.size = size;
	}
	
}
