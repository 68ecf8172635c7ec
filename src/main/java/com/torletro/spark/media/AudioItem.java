package com.torletro.spark.media;

/**
 * The audio columns of one search hit, looked up by its id while a search batch is built.
 */
final class AudioItem {
    /**
     * The owner ties the item to the handler building the batch; nothing in this class reads it.
     */
    final SearchKeywordHandler2 owner;
    final String id;
    final String title;
    final String album;
    final String artist;
    /** "1" for music, "0" for other audio such as ringtones. */
    final String isMusic;

    /**
     * Every column is kept as a string, including the id used for the lookup.
     */
    AudioItem(SearchKeywordHandler2 owner, String id, String title, String album, String artist,
            String isMusic) {
        this.owner = owner;
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.isMusic = isMusic;
    }
}
