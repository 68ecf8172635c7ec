package com.torletro.dmr.spark.upnp.ssdp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread-pool to send M-SEARCH responses.
 */
public final class SearchResponder implements MessageSender
{
    final SsdpDevice owner;

    // Thread Pool
    int corePoolSize;
    int maxPoolSize;
    long keepAliveSeconds;
    ArrayBlockingQueue taskQueue;
    ThreadPoolExecutor executor;

    private SearchResponder(final SsdpDevice device)
    {
        owner = device;
        // ThreadPoolExecutor.AbortPolicy will throw RejectedExecutionException 
        corePoolSize = 10;
        maxPoolSize = 10; // maximum pool size
        keepAliveSeconds = 10; // time to keep a thread idle after completed a task
        taskQueue = new ArrayBlockingQueue(1);// queue
        executor =
                new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds,
                        TimeUnit.SECONDS, taskQueue);
    }

    /**
     * The byte argument is ignored.
     */
    public SearchResponder(final SsdpDevice device, final byte f)
    {
        this(device);
    }

    /**
     * Schedules the M-SEARCH response; runs it on the calling thread when the pool rejects it.
     */
    public final void send(final SsdpRequest req, final String ip, final int port)
    {
        try
        {
            executor.execute(new SearchTask(this, req, ip, port));
        }
        catch (final RejectedExecutionException e)
        {
            new SearchTask(this, req, ip, port).run();
        }
    }
}
