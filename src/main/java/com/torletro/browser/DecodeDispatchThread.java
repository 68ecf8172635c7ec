/*
 * Runs a background loop that takes thumbnail requests from a queue keyed by path and hands each
 * one to a worker pool. Paths that begin with "http" go to a download pool with several threads,
 * and any other path goes to a decode pool with one thread. Producers call enqueue while they hold
 * the adapter's loaderLock, and the loop waits on that same lock, so the queue, the wait and the
 * notify all share one monitor. interrupt stops the loop, shuts both pools and empties the queue;
 * the adapter then builds a new instance to replace the stopped one.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.util.OrderedMap;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DecodeDispatchThread extends Thread
{
	final ThumbnailGridAdapter owner;

    private String TAG = "DecodeThread";

    /**
     * Loop flag, cleared only by interrupt; it is checked before and after each dispatch so that a
     * stop request ends the loop at the next check.
     */
    boolean status = true;

    /**
     * Pending requests keyed by path, so a second request for the same path takes the place of the
     * first; guarded by owner.loaderLock.
     */
    OrderedMap queue = new OrderedMap();
    /**
     * Remote paths already submitted for download; a path found here is dropped rather than
     * submitted twice. It is cleared by interrupt and again when the adapter restarts the remote
     * pool after a scroll.
     */
    public Set<String> pendingUrls = new HashSet<String>();

    /**
     * The adapter replaces both pools when scrolling stops, and the new remote pool has 5 threads
     * instead of 10. Each field is therefore read and used only under its matching decode lock.
     */
    ExecutorService localExecutor = Executors.newFixedThreadPool(1);
    ExecutorService remoteExecutor = Executors.newFixedThreadPool(10);

    public DecodeDispatchThread(ThumbnailGridAdapter adapter)
    {
    	this.owner = adapter;
    }

    /**
     * Pops one request under the queue lock and returns null if the queue is empty by then; run
     * treats null as nothing to do and loops again.
     */
    private DecodeRequest takeRequest()
    {
        synchronized(owner.loaderLock)
        {
            return (DecodeRequest) queue.pop();
        }
    }

    @Override
    public final void run()
    {
        Thread.currentThread().setName("DecodeThread for NativeGridView");

        while (status)
        {
            synchronized(owner.loaderLock)
            {
                // The loop guards against spurious wakeups and re-checks status, so the notifyAll
                // in interrupt releases the wait.
                while ((queue.size() <= 0) && status)
                {
                    try
                    {
                        Log.d(TAG, "waiting...");
                        owner.loaderLock.wait();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
            }

            if (!status) break;

            DecodeRequest task = takeRequest();
            if (task == null) continue;

            // A path that starts with "http" is remote. Remote requests that come in while the
            // grid is scrolling are dropped, not put back in the queue; the adapter preloads the
            // visible range again once scrolling stops.
            if (task.path.indexOf("http") == 0)
            {
                if (!owner.scrolling)
                {
                    synchronized(owner.remoteDecodeLock)
                    {
                        // Submitting to a pool that has been shut down throws
                        // RejectedExecutionException, so every submit checks isShutdown under the
                        // same lock that interrupt and the scroll listener hold when they shut
                        // down or replace the pool.
                        if (!remoteExecutor.isShutdown())
                        {
                            if (pendingUrls.contains(task.path)) continue;
                            pendingUrls.add(task.path);
                            remoteExecutor.submit(new ThumbnailDownloadTask(this, task.path, task.position));
                        }
                    }
                }
                else
                    continue;
            }
            else
            {
                synchronized(owner.localDecodeLock)
                {
                    if (!localExecutor.isShutdown())
                    {
                        localExecutor.submit(new ThumbnailDecodeTask(this, task.path, task.position, task.reload, ""));
                    }
                }
            }

            if (!status) break;
        }
    }

    /**
     * Add new decode task to the queue. The image will be decoded by order.
     *
     * The reload field indicate a decoded cached image will be replaced with the new one
     *
     * @param path Path of the file
     * @param position Position of the image in data collection
     * @param reload A flag to indicate auto replace if decoded image already exist in cache
     */
    final void enqueue(final String path, final int position, final boolean reload)
    {
        // Null or empty paths are ignored. The caller must hold owner.loaderLock, because notify
        // below throws IllegalMonitorStateException otherwise and the queue is shared with run.
        if ((path == null) || (path.length() <= 0)) return;

        DecodeRequest task = new DecodeRequest(this);
        task.path = path;
        task.position = position;
        task.reload = reload;

        // A repeated request for a waiting path removes the old entry and always carries reload =
        // true, whatever either request asked for.
        if(queue.contains(path))
        {
            queue.remove(path);
            task.reload = true;
        }

        queue.push(path, task);
        owner.loaderLock.notify();
    }

    /**
     * Terminate all decode task in the queue and interrupt the decode thread
     */
    @Override
    public final void interrupt()
    {
        // The flag is cleared first so the loop leaves at its next check. The pools are shut next,
        // then the queue is emptied and every waiter woken under loaderLock, so a waiting run sees
        // status false; super.interrupt also breaks off a wait already in progress.
        status = false;
        synchronized(owner.localDecodeLock)
        {
            localExecutor.shutdownNow();
        }
        synchronized(owner.remoteDecodeLock)
        {
            remoteExecutor.shutdownNow();
        }
        pendingUrls.clear();
        synchronized(owner.loaderLock)
        {
            queue.clear();
            owner.loaderLock.notifyAll();
        }
        super.interrupt();
    }
}
