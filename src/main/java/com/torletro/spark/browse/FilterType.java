package com.torletro.spark.browse;

/**
 * What a browse filter matches: the album name or the artist name of the tracks.
 */
public enum FilterType {
	/**
	 * Adding a constant means every switch over FilterType must handle it.
	 */
	Album,
	Artist
}
