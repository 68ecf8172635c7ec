/*
 * Carries one status snapshot for a download mode; DownloadManager.notifyStatus builds it and
 * hands it to observers, and owner points back to the manager that sent it.
 */
package com.torletro.spark.download;

public final class DownloadEvent {
	final DownloadManager owner;
	
	public DownloadMode type;
	public boolean finished;
	public int totalCount;
	public int finishedCount;
	public int failedCount;
	public float progress;
	public Exception error;

	DownloadEvent(DownloadManager manager, DownloadMode type, boolean finished,
			   int totalCount, int finishedCount, int failedCount,
			   float progress, Exception error) {
		this.owner = manager;
		this.type = type;
		this.finished = finished;
		this.totalCount = totalCount;
		this.finishedCount = finishedCount;
		this.failedCount = failedCount;
		this.progress = progress;
		this.error = error;
	}
}
