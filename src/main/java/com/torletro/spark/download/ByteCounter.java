/*
 * Holds a download task together with two public long byte counters.
 */
package com.torletro.spark.download;

final class ByteCounter {
    final DownloadTask task;
    public long downloadedBytes;
    public long totalBytes;

    ByteCounter(DownloadTask task) {
        this.task = task;
    }
}
