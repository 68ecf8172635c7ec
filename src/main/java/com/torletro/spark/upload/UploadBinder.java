/*
 * Carries the upload service instance to clients that bind in-process.
 */
package com.torletro.spark.upload;

import android.os.Binder;

public final class UploadBinder extends Binder { 
	
	final UploadService service;

	public UploadBinder(UploadService service) {
		this.service = service;
	}
}
