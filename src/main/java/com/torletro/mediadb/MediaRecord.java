package com.torletro.mediadb;

/**
 * One row of the local "files" table as the scanner compares it with MediaStore.
 */
final class MediaRecord {
    final long id;
    final String path;
    final long dateModified;
    final int storageId;

    /**
     * All fields are final; a changed row needs a new record.
     */
    MediaRecord(long id, String path, long dateModified, int storageId) {
        this.id = id;
        this.path = path;
        this.dateModified = dateModified;
        this.storageId = storageId;
    }
}
