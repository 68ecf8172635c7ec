/*
 * Receives counts, percent progress and finished flag from DownloadObserver on the UI thread.
 */
package com.torletro.spark.download;

public interface TransferListener {
    void onUploadProgress(int totalCount, int finishedCount, double progress, boolean finished);

    void onDownloadProgress(int totalCount, int finishedCount, double progress, boolean finished);
}
