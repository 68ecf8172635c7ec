/*
 * Runs on the manager's executor to hand each media item's file path to the upload service under
 * one start mode, then calls the optional callback with a null result. If the service never
 * becomes available, it enqueues nothing and the callback is not called.
 */
package com.torletro.spark.upload;

import com.torletro.network2.ResultCallback2;
import com.torletro.media2.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class EnqueueFilesCallable implements Callable
{
	final UploadManager manager;
	final ArrayList files;
	final StartMode mode;
	final ResultCallback2 callback;
	
	public EnqueueFilesCallable(UploadManager manager
							  , ArrayList files
							  , StartMode mode
							  , ResultCallback2 callback)
	{
		this.manager = manager;
		this.files = files;
		this.mode = mode;
		this.callback = callback;
	}
	
	public final Object call() 
    {
    	return enqueueFiles();
    }
    
	private Void enqueueFiles() 
	{
    	if (manager.waitForService()) 
    	{    
    		// Raising the active count for the whole batch stops notifyEvent from telling
    		// observers about progress until every file has been handed over.
    		manager.activeUploads.incrementAndGet();
    		for (Iterator iter = files.iterator(); iter.hasNext(); ) 
    		{
    			MediaItem item = (MediaItem)iter.next();
    			manager.service.enqueue(new File(item.filePath), mode, null);
    		}
    		manager.activeUploads.decrementAndGet();
    		if (callback != null) { callback.onResult(null); }
    	}
		 
		return null;
	}
}
