/*
 * Fixed-size thread pool whose workers can be held back between tasks. pause sets a flag under the
 * lock, and each worker checks that flag in beforeExecute and waits on the condition until resume
 * clears it and wakes them. A task that is already running keeps going, and queued tasks wait in
 * the unbounded queue.
 */
package com.torletro.wonton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PausableExecutor extends ThreadPoolExecutor {

    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    private boolean paused = false;

    private PausableExecutor(int corePoolSize, int maximumPoolSize,
            TimeUnit unit, BlockingQueue<Runnable> queue) {
        super(corePoolSize, maximumPoolSize, 0L, unit, queue);
    }

    public static PausableExecutor create(int poolSize) {
        return new PausableExecutor(poolSize, poolSize,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        lock.lock();
        try {
            // A loop rather than a single await guards against spurious wakeups and against pause
            // being called again before this worker regains the lock.
            while (paused) {
                condition.await();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting restores the thread's flag and lets the task start even
            // if the pool is still paused.
            t.interrupt();
        }
        finally {
            lock.unlock();
        }
    }

    public final void pause() {
        if (!paused) {
            lock.lock();
            try {
                paused = true;
            } finally {
                lock.unlock();
            }
        }
    }

    public final void resume() {
        lock.lock();
        try {
            paused = false;
            // signalAll wakes every waiting worker, so all of them can take queued tasks at once.
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
