/*
 * Per-stage input for runStage: the file to send, its key, timestamp, metadata, media type and
 * part count.
 */
package com.torletro.spark.upload;

import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;

import java.io.File;

final class StageInfo {

    File file;
    String cacheKey;
    long lastModified;
    MediaMetadata uploadInfo;
    MediaType sourceType;
    int partCount;

}
