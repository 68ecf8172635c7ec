/*
 * Creates threads named prefix-N, where N counts up from 0 through an atomic counter so concurrent
 * calls get distinct names. Each thread sets its Android priority to 10 at the start of its own
 * run, because Process.setThreadPriority(int) applies to the calling thread.
 */
package com.torletro.spark.browse2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class PriorityThreadFactory implements ThreadFactory
{
    private final AtomicLong counter = new AtomicLong();
    private final String namePrefix;
    final int priority;

    public PriorityThreadFactory(String prefix)
    {
        namePrefix = prefix;
        priority = 10;
    }

    public final Thread newThread(final Runnable r)
    {
        return new Thread(r, namePrefix + "-" + counter.getAndIncrement())
        {
            public final void run()
            {
                android.os.Process.setThreadPriority(priority);
                super.run();
            }

        };
    }

}
