/*
 * Binder that gives a bound client the DownloadService it was built with.
 */
package com.torletro.spark.download;

import android.os.Binder;

public final class DownloadBinder extends Binder {
    final DownloadService service;

    public DownloadBinder(DownloadService service) {
        this.service = service;
    }
}
