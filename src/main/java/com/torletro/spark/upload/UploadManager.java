/*
 * Process-wide singleton that binds to the upload service and forwards enqueue, pause, resume and
 * cancel requests to it. Enqueue and cancel run on a cached thread pool, while pause and resume
 * run on the caller's thread. Every request first calls waitForService, which blocks until the
 * connection callback has stored the service or about three seconds pass. Per-mode lists hold
 * futures for manual and automatic uploads, and cancelUploads cancels and clears them. The service
 * reports back through notifyEvent, which forwards an UploadEvent to observers only while no
 * enqueue batch is in progress.
 */
package com.torletro.spark.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torletro.network2.ResultCallback2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadManager extends Observable 
{
    static String TAG = UploadManager.class.getSimpleName();
    final private int state = 2;
	
    private static UploadManager instance = null;
    
    protected Context context = null;
    /**
     * Callers of uploadFiles and cancelUploads return at once, while the pooled work may block in
     * waitForService.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Number of enqueue batches in progress; notifyEvent sends nothing to observers while this is
     * above zero.
     */
    AtomicInteger activeUploads = new AtomicInteger(0);
    /**
     * The connection callbacks set and clear this; it stays null until binding completes, which
     * happens asynchronously after the constructor.
     */
    public UploadService service = null;
    
    /**
     * Synchronized so that concurrent first calls create and bind only one manager; the context
     * passed on later calls is ignored.
     */
    public static synchronized UploadManager getInstance(Context context) 
    {
    	if (instance == null) {
    		instance = new UploadManager(context);
    	}
    	return instance;
    }
    
    private ServiceConnection connection = new ServiceConnection() 
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        { 
			Log.v(TAG, "[Service]: onServiceConnected");
			// Assumes the binder is an UploadBinder, which holds only when the service runs in
			// this process.
			service = ((UploadBinder)binder).service;
        }
        
        public final void onServiceDisconnected(ComponentName name) 
        { 
			service = null;
        }
    };
    
    private UploadManager(Context context) 
    {
    	super();
    	// The application context keeps the binding independent of any single activity.
    	this.context = context.getApplicationContext();
		// Fields have just been initialised, so this branch always runs; BIND_AUTO_CREATE starts
		// the service if it is not running.
		if (service == null) {
			Log.w(TAG, "upload service is null");
			this.context.bindService(new Intent(this.context, UploadService.class), connection, Context.BIND_AUTO_CREATE);
		}
    }
    
    private ArrayList manualUploads = new ArrayList();
    private ArrayList autoUploads = new ArrayList();
    /**
     * Returns the future list for MANUAL or AUTO, and null for any other mode.
     */
    public final ArrayList getQueue(StartMode mode)
    {
    	ArrayList queue = null;
    	switch (mode) 
    	{
        case MANUAL:
            queue = manualUploads;
            break;
        case AUTO:
            queue = autoUploads;
            break;
    	}
        return queue;
    }
    
    /** Queues the files of the items with the upload service; the callback hears null when done. */
    public final Future uploadFiles(ArrayList files, StartMode mode, ResultCallback2 callback)
    {
    	return executor.submit(new EnqueueFilesCallable(this, files, mode, callback));
    }

    /**
     * A null mode pauses both modes; this may block the caller for about three seconds and does
     * nothing if the service stays unavailable.
     */
    public final void pauseUploads(StartMode mode)
    {
    	if (waitForService()) 
    	{
	    	if (mode == null) 
	    	{
	    		service.pauseUploads(StartMode.MANUAL);
	    		service.pauseUploads(StartMode.AUTO);
	    	}
	    	else {
	    		service.pauseUploads(mode);
	    	}
    	}
    }
    
    /**
     * Mirrors pauseUploads, including the null-means-both rule and the blocking wait.
     */
    public final void resumeUploads(StartMode mode)
    {
    	if (waitForService()) 
    	{
	    	if (mode == null) 
	    	{
	    		service.resumeUploads(StartMode.MANUAL);
	    		service.resumeUploads(StartMode.AUTO);
	    	}
	    	else {
	    		service.resumeUploads(mode);
	    	}	    
    	}
    }
    
    public final void cancelUploads(final StartMode mode)
    {
    	// Runs on the pool because it may wait for the service.
    	executor.execute(new Runnable() {
    		public void run()
    		{
    	    	if (waitForService()) 
    	    	{		
    		    	ArrayList queue = getQueue(mode);
    		    	if (queue != null) { 
    		    		for (Iterator i = queue.listIterator(); i.hasNext(); )
    		    		{
    		    			Future f = (Future)i.next();
    		    			// cancel(true) also interrupts a task that has already started.
    		    			f.cancel(true);
    		    		}
    		    		queue.clear();
    		    	}
    		    	
    				UploadService service = UploadManager.this.service;
    				Log.v(UploadService.TAG, "Cancel all uploads...");
    				ConcurrentHashMap map = service.getUploads(mode);
    				// Holding the map's monitor makes cancelling, resetting the stats and
    				// reporting a single step for any code that also synchronizes on this map.
    				synchronized (map) 
    				{
    					service.cancelAllUploads(map);
    					UploadStats stats = service.getState(mode); 
    			    	// The started count is read before the reset, so an interruption is
    			    	// reported only when uploads had actually been started.
    			    	int taskCount = stats.getStartedCount();
    					if (stats != null) {
    						stats.reset();
    					}
    			    	if (taskCount > 0) {
    			    		service.reportStatus(mode, new InterruptedException());
    			    	}
    				}
    	    	}
    		}
    	});
    }
    
    final boolean waitForService()
    {
    	int wait = 0;
    	// Polls once a second; the wait counter passes 2 after the third sleep, so the method
    	// returns false after about three seconds without checking the service again.
    	while (service == null)
    	{
        	Log.w(TAG, "wait service to start up");
    		try {
				Thread.sleep(1000);
	    		if (++wait > 2) {
	    			Log.e(TAG, "Service not prepare well: todo -> error handle");
	    			return false;
	    		}
			}
    		catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
    	}
    	return true;
    }
    
    protected final void notifyEvent(StartMode type
    							   , boolean success
    	 						   , int doneCount
    							   , int totalCount
    							   , int failCount
    							   , float progress
    							   , Exception ex)
    {
		// setChanged runs every time, but observers are notified only when no batch is being
		// enqueued, so reports that arrive during a batch are not sent.
		setChanged();
		if (activeUploads.get() == 0) {
		 	notifyObservers(new UploadEvent(this, type, success, doneCount, totalCount, failCount, progress, ex));
		}
		 
		// flush queue
		if (success) {
			// A successful report clears the mode's futures, which leaves a later cancelUploads
			// nothing to cancel in that list.
			ArrayList queue = getQueue(type);
			if (queue != null) { queue.clear(); }
		}
    }
}
