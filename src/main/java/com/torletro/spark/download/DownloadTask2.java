package com.torletro.spark.download;

/**
 * The download task interface definition.
 * Wrap the target for real implementation.
 */
public interface DownloadTask2 extends Runnable {
    /**
     * @return The mode of tasks. MANUAL, AUTO or THUMBNAIL.
     */
    DownloadMode getDownloadMode();

    /**
     * @return Gets the address
     */
    String getTaskId();

    /**
     * Cancels this download task.
     */
    void cancel();

    /**
     * If being cancelled.
     */
    boolean isCancelled();

    /**
     * @return The listener of this task.
     */
    DownloadListener getListener();
}
