/*
 * Holds the album-art URI and orientation string used for a playlist cover.
 */
package com.torletro.spark.media;

final class AlbumArtInfo {
	final String albumArtUri;
	final String orientation;

	AlbumArtInfo(String uri, String o)
	{
		albumArtUri = uri;
		orientation = o;		
	}
}
