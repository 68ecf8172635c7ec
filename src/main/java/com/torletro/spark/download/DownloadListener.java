package com.torletro.spark.download;

import com.torletro.callback.CloudFileListener;

public interface DownloadListener {
    /**
     * A general callback for reporting the success of transmission.
     *
     * @param msg The success of the received response.
     */
    public void onSuccess(final CloudFileListener msg);

    /**
     * A general callback for reporting the failure when receiving or
     * sending a http request.
     *
     * @param task      The corresponding task which tries to transmit.
     * @param errorCode The error code. E,g, 404.
     * @param msg       The error message.
     */
    public void onFailure(final DownloadTask task, final int errorCode, final String msg);
}
