/*
 * Enumerates the media kinds a download can carry; toString returns each constant's label, which
 * matches its name.
 */
package com.torletro.spark.download;

public enum DownloadMediaType {

    UNKNOWN("UNKNOWN"),
    MUSIC("MUSIC"), VIDEO("VIDEO"), IMAGE("IMAGE"),
    THUMBNAIL("THUMBNAIL");

    private final String label;
    DownloadMediaType(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return this.label;
    }
}
