/*
 * Builds a content URI for a track's album art and checks it by opening it for reading before
 * returning it. A non-negative album id uses the album-art table. Otherwise the per-track albumart
 * path under the audio media URI is used.
 */
package com.torletro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.IOException;

public class AlbumArtUtils {
    private final static String TAG = AlbumArtUtils.class.getSimpleName();
    private static final String AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static final String GENRES_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString();

    /**
     * Returns null when the art cannot be opened, the provider returns no descriptor, or both ids
     * are negative. For example, albumId 5 gives the album-art URI ending in /5, and mediaId 12
     * with albumId -1 gives the audio URI followed by /12/albumart.
     */
    public static Uri getAlbumArtUri(ContentResolver resolver, long mediaId, long albumId) {
        Uri albumArtUri = null;
        if (albumId >= 0 || mediaId >= 0) {
            ParcelFileDescriptor pfd = null;
            try {
                if (albumId < 0) {
                    albumArtUri = Uri.parse(AUDIO_URI + "/" + mediaId + "/albumart");
                    pfd = resolver.openFileDescriptor(albumArtUri, "r");
                } else {
                    albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
                    pfd = resolver.openFileDescriptor(albumArtUri, "r");
                }
                // Returning here still runs the finally block, so nothing is left open.
                if (pfd == null) {
                    return null;
                }
            } catch (Exception e) {
                // Any failure to open, such as missing art, is reported as a null URI rather than
                // thrown.
                albumArtUri = null;
            } finally {
                // The descriptor was only needed to prove the art exists, so it is always closed
                // before returning.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        } else {
            Logger.log("e", TAG, "Illegal Argument: mediaId=" + mediaId + " albumId=" + albumId);
        }
        return albumArtUri;
    }
}
