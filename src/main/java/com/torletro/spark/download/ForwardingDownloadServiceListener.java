/*
 * Relays download callbacks to a wrapped CloudFileListener. An error response is cast to Exception
 * and sent to fail; a completion response is cast to DownloadItem and its file sent to complete;
 * an Integer progress is sent to onProgress. Each is sent only when the wrapped listener is
 * non-null, and a response of another type throws ClassCastException.
 */
package com.torletro.spark.download;

import com.torletro.callback.CloudFileListener;

final class ForwardingDownloadServiceListener extends CloudFileListener
{
    final DownloadService service;
    final CloudFileListener forwardTo;

    ForwardingDownloadServiceListener(DownloadService service, CloudFileListener listener)
    {
        this.service = service;
        this.forwardTo = listener;
    }

    @Override
    public final void onError(Object response) {
        Exception e = (Exception) response;
        if (this.forwardTo != null)
            this.forwardTo.fail(e);
    }

    @Override
    public final void onComplete(Object response) {
        DownloadItem downloadItem = ((DownloadItem) response);
        if (this.forwardTo != null)
            this.forwardTo.complete(downloadItem.file);
    }

    @Override
    public final void onProgress(Object response) {
        Integer progress = (Integer) response;
        if (this.forwardTo != null)
            this.forwardTo.onProgress(progress);
    }

}
