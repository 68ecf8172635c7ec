/*
 * Wraps the Android MediaStore content provider: it builds cursors over image, audio, video and
 * generic file rows, maps a row's MIME type and file extension to a four-field DLNA protocolInfo
 * string, and opens streams for media bytes, album art and JPEG thumbnails. The by-id queries fall
 * back to a fixed column projection when none is given. getProtocolInfoField chains those queries
 * with getCursorString and getProtocolInfo, then splits the result. Every instance query goes
 * through the content resolver of the Activity given to the constructor. Cursors and streams
 * returned to callers are left open for them to close.
 */
package com.torletro.dms.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.torletro.dms.spark.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The annotation silences lint's API-level checks for the class; FILES_URI does its own SDK_INT
 * check before calling MediaStore.Files.
 */
@SuppressLint("NewApi")
public class MediaQueryHelper {

    /**
     * Log tag taken from the class's simple name, so it follows a rename of the class.
     */
    static final String TAG = MediaQueryHelper.class.getSimpleName();

    /**
     * From Honeycomb on, the external files table URI comes from MediaStore.Files; earlier
     * releases parse the literal content URI instead. queryFileById appends ids to this base.
     */
    public static final Uri FILES_URI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? MediaStore.Files.getContentUri("external") : Uri.parse("content://media/external/file");

    /**
     * These three names are static, so a value set through a setter is shared by every instance of
     * the helper.
     */
    static String clientName = null;
    static String serverName = null;
    static String deviceId = null;

    // Columns for basic media info
    public static final String[] BASIC_PROJECTION = new String[] {
            /* 0 */ MediaStore.MediaColumns._ID,
            /* 1 */ MediaStore.MediaColumns.DATA,
            /* 2 */ MediaStore.MediaColumns.MIME_TYPE,
            /* 3 */ MediaStore.MediaColumns.TITLE };

    // Columns for files
    public static final String[] FILE_PROJECTION = new String[] {
            /* 0 */MediaStore.MediaColumns._ID,
            /* 1 */MediaStore.MediaColumns.DATA,
            /* 2 */MediaStore.MediaColumns.MIME_TYPE,
            /* 3 */MediaStore.MediaColumns.TITLE,
            /* 4 */MediaStore.MediaColumns.DATE_ADDED,
            /* 5 */MediaStore.MediaColumns.SIZE
    };

    // Columns for images
    public static final String[] IMAGE_PROJECTION = new String[] {
            /* 0 */ MediaStore.MediaColumns._ID,
            /* 1 */ MediaStore.MediaColumns.DATA,
            /* 2 */ MediaStore.MediaColumns.MIME_TYPE,
            /* 3 */ MediaStore.MediaColumns.TITLE,
            /* 4 */ MediaStore.MediaColumns.DATE_ADDED,
            /* 5 */ MediaStore.MediaColumns.SIZE,
            /* 6 */ MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            /* 7 */ MediaStore.Images.ImageColumns.DESCRIPTION,
            /* 8 */ MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC };

    // Columns for audios
    public static final String[] AUDIO_PROJECTION = new String[] {
            /* 0 */ MediaStore.MediaColumns._ID,
            /* 1 */ MediaStore.MediaColumns.DATA,
            /* 2 */ MediaStore.MediaColumns.MIME_TYPE,
            /* 3 */ MediaStore.MediaColumns.TITLE,
            /* 4 */ MediaStore.MediaColumns.DATE_ADDED,
            /* 5 */ MediaStore.MediaColumns.SIZE,
            /* 6 */ MediaStore.Audio.AudioColumns.DURATION,
            /* 7 */ MediaStore.Audio.AudioColumns.ALBUM,
            /* 8 */ MediaStore.Audio.AudioColumns.ARTIST,
            /* 9 */ MediaStore.Audio.AudioColumns.ALBUM_ID };

    // Columns for videos
    public static final String[] VIDEO_PROJECTION = new String[] {
            /* 0 */ MediaStore.MediaColumns._ID,
            /* 1 */ MediaStore.MediaColumns.DATA,
            /* 2 */ MediaStore.MediaColumns.MIME_TYPE,
            /* 3 */ MediaStore.MediaColumns.TITLE,
            /* 4 */ MediaStore.MediaColumns.DATE_ADDED,
            /* 5 */ MediaStore.MediaColumns.SIZE,
            /* 6 */ MediaStore.Video.VideoColumns.DURATION,
            /* 7 */ MediaStore.Video.VideoColumns.ALBUM,
            /* 8 */ MediaStore.Video.VideoColumns.ARTIST,
            /* 9 */ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            /* 10 */ MediaStore.Video.VideoColumns.DESCRIPTION,
            /* 11 */ MediaStore.Video.VideoColumns.LANGUAGE,
            /* 12 */ MediaStore.Video.VideoColumns.RESOLUTION,
            /* 13 */ MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC };

    /**
     * Source of the ContentResolver for every query and stream in this class.
     */
    private Activity activity = null;

    public MediaQueryHelper(Activity activity) {
        this.activity = activity;
    }

    public static void setClientName(String name) {
        clientName = name;
    }

    public static void setServerName(String name) {
        serverName = name;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Moves the cursor to the given row before reading, so the cursor's position changes as a side
     * effect. Returns null for a null cursor or column name, a negative or unreachable position, a
     * column absent from the projection, or a null cell.
     */
    public static String getCursorString(Cursor cursor, int position, String columnName) {
        String result = null;
        if (cursor != null && position >= 0 && columnName != null && cursor.moveToPosition(position)) {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0) {
                String value = cursor.getString(index);
                if (value != null) {
                    result = value;
                }
            }
        }
        return result;
    }

    public final Cursor queryImageById(String mediaId, String[] projection) {
        Cursor c = null;
        // Integer.parseInt throws NumberFormatException for a non-numeric id or one outside the
        // int range; the id is appended as the last path segment of the images table URI.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(mediaId));
        // A null projection selects IMAGE_PROJECTION, so callers may pass null to get the full
        // image column set.
        if(projection == null)
            projection = IMAGE_PROJECTION;
        c = activity.getContentResolver().query(uri, projection, null, null, null);
        return c;
    }

    public final Cursor queryAudioById(String mediaId, String[] projection) {
        Cursor c = null;
        // Same id-to-URI step as for images, against the audio table; parse failures propagate to
        // the caller.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(mediaId));
        // Defaults to AUDIO_PROJECTION, which includes duration, album, artist and album id.
        if(projection == null)
            projection = AUDIO_PROJECTION;
        c = activity.getContentResolver().query(uri, projection, null, null, null);
        return c;
    }

    public final Cursor queryVideoById(String mediaId, String[] projection) {
        Cursor c = null;
        // Same id-to-URI step against the video table.
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(mediaId));
        // Defaults to VIDEO_PROJECTION, the widest set of fourteen columns.
        if(projection == null)
            projection = VIDEO_PROJECTION;
        c = activity.getContentResolver().query(uri, projection, null, null, null);
        return c;
    }

    public final Cursor queryFileById(String mediaId, String[] projection) {
        Cursor c = null;
        // Uses FILES_URI, so this lookup spans the generic files table rather than a single media
        // type.
        Uri uri = ContentUris.withAppendedId(FILES_URI, Integer.parseInt(mediaId));
        // Defaults to FILE_PROJECTION, the six columns shared by all media rows.
        if(projection == null)
            projection = FILE_PROJECTION;
        c = activity.getContentResolver().query(uri, projection, null, null, null);
        return c;
    }

    /**
     * query media object
     *
     * @param mediaType
     *            Image, Audio or Video
     * @param projection
     *            columns to return; nothing is queried when null
     * @param selection
     *            filter for the rows
     * @param sortOrder
     *            order of the rows
     * @return the cursor, or null
     */
    public final Cursor queryMediaObject(String mediaType, String[] projection, String selection, String sortOrder) {
        Cursor c = null;
        // With a null projection no query is made and null is returned, unlike the by-id queries,
        // which substitute a default.
        if (projection != null) {
            if (mediaType.equalsIgnoreCase("Image")) {
                // The selection is passed with null arguments, so any values must already be
                // inlined in the selection string.
                c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
            } else if (mediaType.equalsIgnoreCase("Video")) {
                c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
            } else if (mediaType.equalsIgnoreCase("Audio")) {
                c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
            } else {
                // An unrecognised type is only logged; the method then returns null.
                Logger.debug(TAG, "[queryMediaObject] Query Type is not correct !");
            }
        }
        return c;
    }

    public static String getProtocolInfo(Cursor cursor, int position) {
        // The cursor must have been queried with MIME_TYPE and DATA columns; a null MIME type
        // gives null.
        String mimeType = getCursorString(cursor, position, MediaStore.MediaColumns.MIME_TYPE);
        // Both columns come from the same row; BASIC_PROJECTION carries both, so cursors from
        // getProtocolInfoField qualify.
        String filePath = getCursorString(cursor, position, MediaStore.MediaColumns.DATA);
        // Returns null when the row has no MIME type or DATA value, because getCursorString
        // returns null for a missing row or column.
        if (mimeType == null || filePath == null) {
            return null;
        }
        // The extension is the text after the last dot. Example: "/sdcard/clip.MTS" gives "MTS",
        // lowercased below to "mts"; a path without a dot, or ending in a dot such as "clip.",
        // gives "".
        int pos = filePath.lastIndexOf(".");
        String ext = (pos < 0 || pos + 1 >= filePath.length()) ? "" : filePath.substring(pos + 1);

        String result = "";
        ext = ext.toLowerCase();
        // MIME types are compared case-insensitively, and the first matching branch wins. Each
        // result has four colon-separated fields: transport, network, content format and DLNA
        // extras. getProtocolInfoField depends on that count.
        if (mimeType.equalsIgnoreCase("video/x-divx")) {
            result = "http-get:*:video/x-divx:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/3gpp") || mimeType.equalsIgnoreCase("video/3gpp2")) {
            result = "http-get:*:video/mp4:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/x-flv")) {
            result = "http-get:*:video/x-flv:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/mkv") || mimeType.equalsIgnoreCase("video/x-mkv") || mimeType.equalsIgnoreCase("video/x-matroska")) {
            result = "http-get:*:video/x-mkv:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/mpeg") || mimeType.equalsIgnoreCase("video/mpeg2")) {
            result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/x-msvideo") || mimeType.equalsIgnoreCase("video/avi")) {
            result = "http-get:*:video/avi:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
        } else if (mimeType.equalsIgnoreCase("video/x-ms-wmv")) {
            result = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/x-ms-asf")) {
            result = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("video/mp4")) {
            // For video/mp4 rows the extension decides the format. Example: MIME "video/mp4" with
            // path "a.m2ts" falls through to the m2ts branch and yields
            // "http-get:*:video/mpeg:DLNA.ORG_OP=01"; any other extension keeps video/mp4.
            if (ext.equalsIgnoreCase("mod")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("tod")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("vob")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("mts")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("m2ts")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("ts")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else {
                result = "http-get:*:video/mp4:DLNA.ORG_OP=01";
            }
        } else if (mimeType.equalsIgnoreCase("image/png")) {
            result = "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
        } else if (mimeType.equalsIgnoreCase("image/bmp") || mimeType.equalsIgnoreCase("image/x-ms-bmp")) {
            result = "http-get:*:image/bmp:DLNA.ORG_PN=BMP_LRG";
        } else if (mimeType.equalsIgnoreCase("image/jpeg")) {
            result = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";
        } else if (mimeType.equalsIgnoreCase("image/gif")) {
            result = "http-get:*:image/gif:*";
        } else if (mimeType.equalsIgnoreCase("audio/mp4")) {
            result = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("audio/amr")) {
            result = "http-get:*:audio/amr:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("audio/mpeg")) {
            // An audio/mpeg row whose file ends in ".mpeg" is advertised as video/mpeg; every
            // other extension gives the MP3 profile.
            if (ext.equalsIgnoreCase("mpeg")) {
                result = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else {
                result = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01";
            }
        } else if (mimeType.equalsIgnoreCase("audio/x-ms-wma")) {
            result = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("audio/x-wav")) {
            result = "http-get:*:audio/x-wav:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("audio/aac")) {
            result = "http-get:*:audio/aac:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("audio/x-wav")) {
            result = "http-get:*:audio/x-wav:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("application/ogg")) {
            // The Ogg container type application/ogg is advertised with an audio/ogg content
            // format.
            result = "http-get:*:audio/ogg:DLNA.ORG_OP=01";
        } else if (mimeType.equalsIgnoreCase("audio/mid") || mimeType.equalsIgnoreCase("audio/midi")) {
            result = "http-get:*:audio/midi:DLNA.ORG_OP=01";
        } else {

            Logger.debug(TAG, "[getProtocolInfo] Not support (mimetype, ext): (" + mimeType + ", " + ext + ")");
            // If content directory doesn't know what type should be used, set media type as * for protocol info
            if (mimeType.indexOf("video") >= 0 || mimeType.indexOf("audio") >= 0) {
                result = "http-get:*:" + mimeType + ":DLNA.ORG_OP=01";
            } else {
                result = "http-get:*:" + mimeType + ":*";
            }
        }

        return result;
    }

    /**
     * Get protocol information
     * @param type
     *            "Audio", "Video", "Image".
     * @param mediaId
     *            Media id.
     * @param index
     *            0:protocol, 1:network, 2:content_format_mimetype, 3:dlna_extras.
     * @return the requested field, or an empty string
     */
    public final String getProtocolInfoField(String type, String mediaId, int index) {
        // Empty string is the result for a negative id, no matching row, no MIME type or path, or
        // a protocolInfo string that does not split into exactly four fields.
        String result = "";
        // Long.parseLong throws NumberFormatException on a non-numeric id; the by-id queries later
        // parse it again as an int.
        long id = Long.parseLong(mediaId);

        // A negative id returns before any query is made.
        if(id < 0) {
            return result;
        }

        Cursor cursor = null;
        try {
            if (type.equalsIgnoreCase("Image")) {
                cursor = queryImageById(mediaId, MediaQueryHelper.BASIC_PROJECTION);
            } else if (type.equalsIgnoreCase("Video")) {
                cursor = queryVideoById(mediaId, MediaQueryHelper.BASIC_PROJECTION);
            } else if (type.equalsIgnoreCase("Audio")) {
                cursor = queryAudioById(mediaId, MediaQueryHelper.BASIC_PROJECTION);
            }
            // If the type-specific table gives no cursor or no rows, or the type is not Image,
            // Video or Audio, the lookup falls back to the generic files table. The first cursor
            // is closed before it is replaced, so only one cursor is open at a time.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
               cursor = queryFileById(mediaId, MediaQueryHelper.BASIC_PROJECTION);
            }
            if (cursor != null) {
               // Reads row 0 only; the by-id query targets a single id URI.
               String content = getProtocolInfo(cursor, 0);
               if (content == null) {
                  return result;
               }
               // Example: "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG" splits into four parts, so
               // index 2 returns "image/jpeg" and index 3 returns "DLNA.ORG_PN=JPEG_LRG". The
               // index must be in 0..3, or the array access throws.
               String[] values = content.split(":");
               if (values.length != 4) {
                  return result;
               }
               result = values[index];
            }
        } finally {
            // The finally block also runs on the early returns above, so the cursor is closed on
            // every path out of the try.
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Trying to get thumbnail from media and return byte array for it.
     *
     * @param type
     *            "Audio", "Video", "Image".
     * @param origId
     *            original id.
     * @return byte array of thumbnail.
     */
    public final ByteArrayOutputStream getThumbnailByteArray(String type, long origId) {
        ByteArrayOutputStream result = null;
        // Negative ids return null without touching the content resolver.
        if (origId < 0) {
            Logger.debug(TAG, "[getThumbnailByteArray] canot query thumbnail, type == " + type + ", origId = " + origId);
            return result;
        }

        Bitmap thumb = null;
        if (type.equalsIgnoreCase("Image")) {
            // Get image thumbnail.
            thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (thumb == null) {
                Logger.debug(TAG, "[getThumbnailByteArray] Cannot get MINI_KIND thumbnail: " + origId);
                thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (thumb == null) {
                    Logger.debug(TAG, "[getThumbnailByteArray] Cannot get MICRO_KIND thumbnail: " + origId);
                }
            }
        } else if (type.equalsIgnoreCase("Video")) {
            // Get video thumbnail.
            thumb = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        Logger.debug(TAG, "[getThumbnailByteArray] thumb = " + thumb);
        if (thumb != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // JPEG at quality 80. Closing a ByteArrayOutputStream has no effect on its buffer, so
            // the returned stream still holds the bytes. The bitmap is recycled only after a
            // successful compress.
            if (thumb.compress(Bitmap.CompressFormat.JPEG, 80, bos)) {
                Logger.debug(TAG, "[getThumbnailByteArray] Thumbnail size = " + bos.size() + " byte(s)");
                result = bos;
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                thumb.recycle();
            } else {
                Logger.debug(TAG, "[getThumbnailByteArray] cannot generate thumbnail");
            }
        } else {
            Logger.debug(TAG, "[getThumbnailByteArray] thumb = null");
        }
        return result;
    }

    /**
     * Load audio album art through content provider
     *
     * @param mediaId
     *            media id number
     * @return InputStream
     */
    public final InputStream getAudioAlbumArt(String mediaId) {
        InputStream inputStream = null;
        // Long.parseLong throws NumberFormatException for non-numeric input; only negative numbers
        // are rejected with a null return.
        long id = Long.parseLong(mediaId);

        if (id < 0) {
            Logger.error(TAG, "[getAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
            return null;
        }

        Uri uri = null;
        try {
            // The album art URI is the audio table URI followed by "/<id>/albumart". The returned
            // stream is left open for the caller to close.
            uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + mediaId + "/albumart");
            inputStream = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException exception) {
            Logger.debug(TAG, "[getAudioAlbumArt] FileNotFoundException = " + exception.getMessage());
        } catch (IllegalStateException exception) {
            Logger.debug(TAG, "[getAudioAlbumArt] IllegalStateException = " + exception.getMessage());
        }

        return inputStream;
    }

    /**
     * Open stream by media id and uri through content provider
     *
     * @param mediaId
     *            media id number
     * @param baseUri
     *            media base URI
     * @return InputStream, null for any error
     */
    final InputStream openMediaStream(String mediaId, Uri baseUri) {
        InputStream inputStream = null;

        Uri uri = null;
        // Appends the parsed id to whichever base URI the caller supplies, so the same method
        // serves image, audio, video or file tables.
        uri = ContentUris.withAppendedId(baseUri, Long.parseLong(mediaId));

        if (uri == null) {
            return null;
        }

        try {
            // On success the caller owns the stream and must close it; both caught exceptions
            // leave the result null.
            inputStream = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException exception) {
            Logger.debug(TAG, "[getMediaStreamImp] FileNotFoundException = " + exception.getMessage());
        } catch (IllegalStateException exception) {
            Logger.debug(TAG, "[getMediaStreamImp] IllegalStateException = " + exception.getMessage());
        }
        return inputStream;
    }

    /**
     * Judge whether album art exists for the given music item.
     *
     * @param mediaId
     *            media id number
     * @return whether or not album art exists
     */
    public final boolean hasAudioAlbumArt(long mediaId) {
        boolean hasItem = false;
        Uri uri = null;
        InputStream stream = null;
        long streamLength = 0;

        if (mediaId < 0) {
            Logger.error(TAG, "[hasAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
            return false;
        }

        try {
            // Builds the same "/<id>/albumart" URI as getAudioAlbumArt, but only probes it.
            uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + mediaId + "/albumart");
            stream = activity.getContentResolver().openInputStream(uri);
            if(stream != null) {
                // available() reports how many bytes can be read without blocking. A positive
                // value is taken as proof that art exists; zero is treated as no art.
                streamLength = stream.available();
            }
        } catch (FileNotFoundException exception) {
            Logger.debug(TAG, "[hasAudioAlbumArt] FileNotFoundException = " + exception.getMessage());
        } catch (IllegalStateException exception) {
            Logger.debug(TAG, "[hasAudioAlbumArt] IllegalStateException = " + exception.getMessage());
        } catch (IOException exception) {
            Logger.debug(TAG, "[hasAudioAlbumArt] IOException = " + exception.getMessage());
        }

        // The stream is closed here only when art was found; a close failure is ignored, since the
        // answer is already known.
        if (stream!= null && streamLength > 0) {
            hasItem = true;
            try {
                stream.close();
            } catch (IOException exception) {
            }
        }
        return hasItem;
    }
}
