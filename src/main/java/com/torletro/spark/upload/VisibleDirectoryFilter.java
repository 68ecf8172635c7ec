/*
 * Accepts only directories whose names do not start with a dot, keeping hidden folders out of the
 * DCIM tree walk.
 */
package com.torletro.spark.upload;

import java.io.File;
import java.io.FileFilter;

final class VisibleDirectoryFilter implements FileFilter {

    final AutoUploader uploader;

    VisibleDirectoryFilter(AutoUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final boolean accept(File f) {
        return f != null && f.isDirectory() && !f.getName().startsWith(".");
    }

}
