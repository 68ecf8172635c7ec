package com.torletro.spark.download;

/**
 * Represents download task mode.
 */
public enum DownloadMode {
    /**
     * Only THUMBNAIL changes behavior in FileDownloader2, where an existing file is reused.
     */
    MANUAL,    //purpose: download manually
    AUTO,      //purpose: download automatically
    THUMBNAIL  //purpose: download thumbnail
}
