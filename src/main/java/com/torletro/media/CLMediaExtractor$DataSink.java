/*
 * Lists the five setDataSource overloads that an extractor backend accepts.
 * CLMediaExtractor.setDataSource picks exactly one for each DataSource and turns any IOException
 * into IllegalStateException.
 */
package com.torletro.media;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

interface CLMediaExtractor$DataSink {
    void setDataSource(Context context, Uri uri, Map headers) throws IOException;

    void setDataSource(String path, Map headers) throws IOException;

    void setDataSource(String path) throws IOException;

    void setDataSource(FileDescriptor fd) throws IOException;

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException;
}
