/*
 * Adapts download callbacks for the service: an error response is cast to Exception and a
 * completion response to DownloadItem. Each is passed to forwardTo's fail or complete only when
 * forwardTo is non-null, and progress updates are dropped.
 */
package com.torletro.spark.download;

import com.torletro.callback.CloudFileListener;

final class DownloadServiceListener extends CloudFileListener
{
    final DownloadService service;
    final CloudFileListener forwardTo;

    DownloadServiceListener(DownloadService service)
    {
        this.service = service;
        this.forwardTo = null;
    }

    @Override
    public final void onError(Object response)
    {
        Exception error = (Exception) response;
        if (this.forwardTo != null)
            this.forwardTo.fail(error);
    }

    @Override
    public final void onComplete(Object response) {
        DownloadItem downloadItem = ((DownloadItem) response);
        if (this.forwardTo != null)
            this.forwardTo.complete(downloadItem.file);
    }

    @Override
    public final void onProgress(Object response) {
        // no op
    }
}
