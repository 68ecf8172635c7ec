/*
 * Holds one upload service reference for code that passes it around.
 */
package com.torletro.spark.upload;

public final class UploadServiceHolder 
{
	final UploadService service;
	
	protected UploadServiceHolder(UploadService service) 
	{
		this.service = service;
	}
}
