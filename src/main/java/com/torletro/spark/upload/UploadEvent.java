/*
 * Progress snapshot for one start mode, built by the manager's notifyEvent and passed to its
 * observers with the values as given.
 */
package com.torletro.spark.upload;

public final class UploadEvent 
{ 
	final UploadManager manager;
	
	public float progress;
	public int doneCount;
	public int totalCount;
	public int failedCount;
	public boolean success;
	public StartMode type;
	public Exception error;
	
	UploadEvent(UploadManager manager, StartMode type, boolean success, int doneCount, int totalCount, int failedCount, float progress, Exception error) 
	{ 
		this.manager = manager;
		this.type = type;
		this.success = success;
		this.doneCount = doneCount;
		this.totalCount = totalCount;
		this.failedCount = failedCount;
		this.progress = progress;
		this.error = error;
	}
}
