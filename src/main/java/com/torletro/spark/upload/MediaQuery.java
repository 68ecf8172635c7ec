/*
 * Bundles the column names and content URI of one media store table. This lets the same selection
 * code in AutoUploader serve both images and videos.
 */
package com.torletro.spark.upload;

import android.net.Uri;

final class MediaQuery {

    final AutoUploader uploader;
    /**
     * Column holding each item's file path, used both for the DCIM prefix filter and as the
     * returned value.
     */
    public String      dataColumn;
    public String      bucketIdColumn;
    public String      bucketNameColumn;
    public String      dateAddedColumn;
    public Uri         contentUri;

    MediaQuery(AutoUploader uploader,
            String dataColumn,
            String bucketIdColumn,
            String bucketNameColumn,
            String dateAddedColumn,
            Uri contentUri) {
        this.uploader = uploader;
        this.dataColumn = dataColumn;
        this.bucketIdColumn = bucketIdColumn;
        this.bucketNameColumn = bucketNameColumn;
        this.dateAddedColumn = dateAddedColumn;
        this.contentUri = contentUri;
    }
}
