/*
 * Synchronized per-mode counters of total, completed and failed tasks plus a running average of
 * progress over the tasks that have not failed.
 */
package com.torletro.spark.download;

public final class DownloadProgress {
    final DownloadService service;
    private int total;
    private int completed;
    private int failed;
    /**
     * Average progress fraction of the unfailed tasks, despite the name.
     */
    private float speed;

    private DownloadProgress(DownloadService service) {
        this.service = service;
        this.total = 0;
        this.completed = 0;
        this.failed = 0;
        this.speed = 0.0F;
    }

    DownloadProgress(DownloadService service, byte ignored) {
        this(service);
    }

    public final synchronized boolean isFinished() {
        // With no tasks 0 + 0 >= 0 holds, so an empty or reset tracker counts as finished.
        return this.completed + this.failed >= this.total;
    }

    public final synchronized int getTotal() {
        return this.total;
    }

    public final synchronized int incrementTotal() {
        float remaining = (float) this.total - (float) this.failed;
        // Adding a task with no progress yet scales the average by remaining/(remaining+1): one
        // remaining task at 0.8 becomes 0.4 across two.
        this.speed = remaining / (1.0F + remaining) * this.speed;
        return ++this.total;
    }

    public final synchronized int getCompleted() {
        return this.completed;
    }

    public final synchronized int incrementCompleted() {
        return ++this.completed;
    }

    public final synchronized int getFailed() {
        return this.failed;
    }

    public final synchronized int incrementFailed() {
        float remaining = (float) this.total - (float) this.failed;
        // The inverse rescale for dropping a task: with 4 remaining, 0.45 becomes 0.6. When the
        // last remaining task fails, no task is left to average over, and the speed is 0.
        this.speed = remaining > 1.0F ? remaining / (remaining - 1.0F) * this.speed : 0.0F;
        return ++this.failed;
    }

    public final synchronized float getSpeed() {
        return this.speed;
    }

    public final synchronized float updateSpeed(float step) {
        // Each step is spread over the tasks not failed, so with 4 such tasks a step of 0.2 raises
        // the average by 0.05.
        this.speed += 1.0F / (float) (this.total - this.failed) * step;
        return this.speed;
    }

    /**
     * Floors at zero and leaves speed unscaled.
     */
    public final synchronized void decrementTotal() {
        if (this.total > 0) {
            --this.total;
        }

    }

    public final synchronized void reset() {
        this.total = 0;
        this.completed = 0;
        this.failed = 0;
        this.speed = 0.0F;
    }
}
