/*
 * Holds a download task together with a public int retry count.
 */
package com.torletro.spark.download;

final class RetryCounter {
    final DownloadTask task;

    public int retryCount;
    
    RetryCounter(DownloadTask task) {
        this.task = task;
    }
}
