/*
 * Base for a cancelable task whose run calls execute3. isRetryable counts every call and allows a
 * retry only while the task is not cancelled, enabled is true, and the call is among the first
 * four, since counter values 0 through 3 pass. enabled starts false, so retries stay off until it
 * is set.
 */
package com.torletro.spark.browse2;

import com.torletro.network2.ResultCallback2;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThrottledTask extends CancelableTask
{

    public ThrottledTask(ResultCallback2 resultcallback)
    {
        attempts = new AtomicInteger(0);
        enabled = false;
        client = resultcallback;
    }

    public final ResultCallback2 getClient()
    {
        return client;
    }

    public abstract void cleanup();

    public abstract void execute3();

    public boolean isRetryable()
    {
        int i = attempts.getAndIncrement();
        return !cancelled.get() && enabled && i <= 3;
    }

    public void run()
    {
        execute3();
    }

    private AtomicInteger attempts;
    protected final ResultCallback2 client;
    public boolean enabled;
}
