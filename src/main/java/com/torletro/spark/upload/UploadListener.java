/*
 * Callbacks keyed by file path: progress changes as fractions, errors and completion.
 */
package com.torletro.spark.upload;

public interface UploadListener {
    void onProgress(String path, StartMode mode, float percentageDisplayPoints);
    void onError(String path, StartMode mode, Exception e);
    void onFinished(String path, StartMode mode);
}
