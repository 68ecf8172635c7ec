/*
 * Runs each received search on a pool of ten threads, so the delayed reply doesn't hold up the
 * receive loop.
 */
package com.torletro.dms.spark.ssdp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SearchDispatcher implements SearchHandler {
    final SsdpDevice owner;
    int minThreads;
    int maxThreads;
    long keepAlive;
    ArrayBlockingQueue queue;
    private ThreadPoolExecutor executor;

    SearchDispatcher(SsdpDevice owner, byte b) {
        this(owner);
    }

    private SearchDispatcher(SsdpDevice owner) {
        this.owner = owner;
        this.minThreads = 10;
        this.maxThreads = 10;
        this.keepAlive = 10;
        // The queue holds one task: with ten tasks running and one waiting, the next search is
        // rejected.
        this.queue = new ArrayBlockingQueue(1);
        // Core and maximum are both ten, so the keep-alive never retires threads.
        this.executor = new ThreadPoolExecutor(this.minThreads, this.maxThreads, this.keepAlive, TimeUnit.SECONDS, this.queue);
    }

    protected final void finalize() {
        this.executor.shutdown();
    }

    public final void handle(AccessEntry message, String sourceAddr, int sourcePort) {
        try {
            // A rejected task runs inline below and blocks the receiving thread for its whole
            // random delay of up to five seconds.
            this.executor.execute(new SearchTask(this, message, sourceAddr, sourcePort));
        } catch (RejectedExecutionException e) {
            // pool and queue are full: run the task on the calling thread
            new SearchTask(this, message, sourceAddr, sourcePort).run();
        }
    }
}
