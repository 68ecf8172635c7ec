package com.torletro.spark.media;

/**
 * The columns of one audio row, as read from MediaStore for a page of music items.
 */
final class TrackRecord {
    final String id;
    final String title;
    final String album;
    final String albumId;
    final String filePath;
    /**
     * Size is held as a string; parse it before any arithmetic.
     */
    final String size;
    /** Filled in by MetadataBuilder when MediaStore had no duration. */
    String duration;
    final String mimeType;
    final String artist;
    final String displayName;
    final String songTrackId;
    final String isMusic;

    /**
     * Every value is a string, ids and size included, so comparisons are textual unless parsed
     * first.
     */
    TrackRecord(String id, String title, String album, String albumId, String filePath,
            String size, String duration, String mimeType, String artist, String displayName,
            String songTrackId, String isMusic) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.albumId = albumId;
        this.filePath = filePath;
        this.size = size;
        this.duration = duration;
        this.mimeType = mimeType;
        this.artist = artist;
        this.displayName = displayName;
        this.songTrackId = songTrackId;
        this.isMusic = isMusic;
    }
}
