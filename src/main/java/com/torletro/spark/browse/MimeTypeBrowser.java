/*
 * A lazily created singleton BrowseNode with empty ids; getInstance is synchronized on the class,
 * so concurrent first calls still create one instance.
 */
package com.torletro.spark.browse;

import android.provider.MediaStore.Audio;

public final class MimeTypeBrowser extends BrowseNode {
	
	private static MimeTypeBrowser instance = null;
	private static final String[] projection = new String[] {
		Audio.AudioColumns.MIME_TYPE
	};
	
	private MimeTypeBrowser() {
		super("", "");
	}
	
	public static synchronized MimeTypeBrowser getInstance() {
		if (instance == null) {
			instance = new MimeTypeBrowser();
		}
		return instance;
	}
}
