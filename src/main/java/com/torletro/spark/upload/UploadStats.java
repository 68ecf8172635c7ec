/*
 * Per-service counts of started, completed and failed uploads, plus a running mean of progress
 * across started uploads that have not failed. All reads and writes of the counts and the mean are
 * synchronized. The increment methods rescale the mean whenever the number of live items changes,
 * so addProgress keeps it an average.
 */
package com.torletro.spark.upload;

public final class UploadStats
{
	final UploadService service;
	
    private int startedCount;
    private int completedCount;
    private int failedCount;
    private float averageProgress;
    
    UploadStats(UploadService service) 
    {
    	this.service = service;
        this.startedCount = 0;
        this.completedCount = 0;
        this.failedCount = 0;
        this.averageProgress = 0;
    }
    
    // The names the progress panel reads.
    public int getTotal() {
        return getStartedCount();
    }

    public int getCompleted() {
        return getCompletedCount();
    }

    public float getSpeed() {
        return getAverageProgress();
    }

    public synchronized boolean isDone() {
        // True when every started upload has completed or failed, and also right after a reset,
        // when all counts are zero.
        return (completedCount + failedCount) == startedCount;
    }

    public synchronized int getStartedCount() { 
        return startedCount; 
    }
    
    public synchronized int incrementStarted() {
    	// rescale the average to one more counted item
    	float numerator = (startedCount - failedCount);
    	float divisor = numerator + 1;
    	// Example: two live items averaging 0.6 become three, and 2/3 × 0.6 = 0.4, so the new item
    	// counts as zero progress.
    	averageProgress = (numerator / divisor) * averageProgress;
        return ++startedCount;
    }
    
    public synchronized int getCompletedCount() {
        return completedCount;
    }
    
    public synchronized int incrementCompleted() {
        return ++completedCount;
    }

    public synchronized int getFailedCount() { 
        return failedCount; 
    }
    
    public synchronized int incrementFailed() {
    	// rescale the average to one less counted item
    	float numerator = (startedCount - failedCount);
    	float divisor = numerator - 1;
    	// With one live item left the divisor is zero, so the mean is set to 0 rather than
    	// divided.
    	averageProgress = divisor > 0 ? (numerator / divisor) * averageProgress : 0;
        return ++failedCount;
    }
    
    public synchronized float getAverageProgress() {
    	return averageProgress;
    }

	public synchronized float addProgress(float progress) 
	{
		// Each item's progress is weighted by one over the live count; with two live items, adding
		// 0.5 raises the mean by 0.25.
		averageProgress += (1.0F / (startedCount - failedCount)) * progress;
		return averageProgress;
	}
	
	public synchronized void reset() 
	{
		this.startedCount = 0;
	    this.completedCount = 0;
	    this.failedCount = 0;
	    this.averageProgress = 0;
	}
}
