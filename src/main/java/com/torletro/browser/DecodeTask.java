/*
 * Runnable that the adapter submits to its single-thread local pool. It takes loaderLock, which
 * the notify in enqueue requires, and queues the path on the adapter's current dispatch thread
 * with reload always forced on.
 */
package com.torletro.browser;

final class DecodeTask implements Runnable
{
	final ThumbnailGridAdapter owner;
	
    private String path;

    private int position;

    private boolean forceReload;

    public DecodeTask(ThumbnailGridAdapter adapter, final String path, final int position)
    {
        this.owner = adapter;
        this.path = path;
        this.position = position;
        forceReload = true;
    }

    @Override
    public final void run()
    {
        DecodeDispatchThread thread = owner.decodeThread;
        synchronized(owner.loaderLock)
        {
            thread.enqueue(path, position, forceReload);
        }
    }
}
