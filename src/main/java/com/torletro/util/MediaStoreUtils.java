/*
 * Helpers that query the platform MediaStore files table through a ContentResolver. They map a
 * path or URI to a row id, a row id back to its stored path, and a URI to its MIME type, and they
 * find the largest id in use. They also classify media types. Each query closes its cursor. Most
 * of them turn query errors and permission denials into a log entry and a default result of 0 or
 * null, so callers must treat those values as "not found".
 */
package com.torletro.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MediaStoreUtils {
    private final static String TAG = MediaStoreUtils.class.getSimpleName();

    /**
     * Shared by the id, path and max-id queries and by isInFilesUri, so all of them look at the
     * same external files collection.
     */
    public static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    /**
     * Matches on scheme and authority only, case-insensitively, so any content URI from the media
     * provider qualifies whatever its path.
     */
    public static boolean isMediaUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme()) && "media".equalsIgnoreCase(uri.getAuthority());
    }

    // get media store's id of specified path/url
    // - if input is a media content url, return its last path segment as the id immediately,
    // - if input is a file path or file url, search the _data column of the storage by its canonical path and return its _id column as result
    // - otherwise, if nothing is found, or on errors, return zero
    public static long getMediaId2(ContentResolver resolver, String uri) {
        long iRet = 0;
        if (uri != null) {
            Uri theUri = Uri.parse(uri);
            // No query is made here; the id comes only from the URI text.
            if (isMediaUri(theUri)) {   // if a media uri, return the _id directly
                iRet = MediaUtils.parseId(theUri.getLastPathSegment());
            } else if ("file".equalsIgnoreCase(theUri.getScheme()) || uri.startsWith("/")) {
                // a file uri
                // resolve to the canonical path
                String path = null;
                try {
                    // Uri.parse keeps a bare path such as /sdcard/a.mp3 as its path, so both plain
                    // paths and file URIs end up here. The canonical form resolves links and ".."
                    // parts so it can compare equal to the stored path.
                    path = new File(theUri.getPath()).getCanonicalPath();
                } catch (Exception e) {
                    // On failure the path stays null, the query is skipped and the result is 0.
                    Log.w(TAG, "getMediaId() getCanonicalPath failed!! uri: " + uri + ", " + e);
                }

                if (path != null && resolver != null) {
                    Cursor cursor = null;
                    try {
                        // This is an exact string match on the data column. If several rows match,
                        // only the first row's id is used.
                        cursor = resolver.query(FILES_URI, new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + " = ?", new String[]{path}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                            if (columnIndex >= 0) {
                                cursor.moveToFirst();
                                iRet = cursor.getLong(columnIndex);
                            }
                        }
                    } catch (SQLiteException e) {
                        Log.e(TAG, "getMediaId() query failed!! uri: " + uri, e);
                    } catch (SecurityException e) {
                        // A permission denial is logged with its message when one exists, and the
                        // result stays 0.
                        String message = e.getMessage();
                        Log.e(TAG, "getMediaId() query content failed!! uri:" + uri + (message != null ? (", " + message) : ""));
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return iRet;
    }

    // get the file path of the media specified by the id
    public static String getPathById(ContentResolver resolver, int id){
        final String[] columns = new String[] { MediaStore.Files.FileColumns.DATA };
        final String sel = MediaStore.Files.FileColumns._ID+"=?";
        final String[] selArgs = new String[] { String.valueOf(id) };
        String path = null;
        Cursor cursor = resolver.query(FILES_URI, columns, sel, selArgs, null);
        if (cursor!=null) {
            if(cursor.getCount()>0){
               cursor.moveToPosition(0);
               path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }


    // get the maximum value of MediaStore._ID in all.
    public static long getMaxId3(ContentResolver resolver) {
        long iRet = 0;
        Cursor cursor = null;
        try {
            String where = null;

            // The aggregate is aliased as max_id so it can be found by name below. A null
            // selection means every row is considered.
            cursor = resolver.query(FILES_URI, new String[]{"max(" + MediaStore.Files.FileColumns._ID + ") as max_id"}
                                    , where, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    int columnIndex = cursor.getColumnIndex("max_id");
                    if (columnIndex >= 0) {
                        cursor.moveToFirst();
                        iRet = cursor.getLong(columnIndex);
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getMaxId() query failed!!", e);
        } catch (SecurityException e) {
            // Unlike the SQL error, a permission denial is logged only at debug level and gives 0.
            Log.d(TAG, "getMaxId() query failed!!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return iRet;
    }

    /**
     * Queries the given URI itself, not the files table, and reads the MIME type from the first
     * row. The result is null for null arguments, no rows, a missing column, a NULL value, or a
     * query failure.
     */
    public static String getMimeType2(ContentResolver resolver, Uri uri) {
        String iRet = null;
        if (resolver != null && uri != null) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[]{MediaStore.Files.FileColumns.MIME_TYPE}, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                        if (columnIndex >= 0) {
                            cursor.moveToFirst();
                            // A NULL column value leaves the result null rather than reading it as
                            // a string.
                            if (cursor.isNull(columnIndex) == false) {
                                iRet = cursor.getString(columnIndex);
                            }
                        }
                    }
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "getMimeType() query failed!! uri: " + uri, e);
            } catch (SecurityException e) {
                String message = e.getMessage();
                Log.e(TAG, "getMimeType() query content failed!! uri:" + uri + (message != null ? (", " + message) : ""));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Log.d(TAG, "getMimeType() null argument!");
        }
        return iRet;
    }

    /**
     * This is a substring test, so the files URI with an id or other path appended also counts.
     */
    public static boolean isInFilesUri(Uri uri) {
        return uri != null && uri.toString().contains(FILES_URI.toString());
    }

    // get media type (1:image, 2:audio, 3:video) from a MIME type, 0 otherwise
    public static int getMediaTypeFromMime(String mime) {
        int iRet = 0;
        if (mime != null) {
            // Lowercasing makes the prefix test case-insensitive, so "Video/MP4" is classed as
            // video. A type such as "text/plain" stays 0.
            String lowMime = mime.toLowerCase();
            if (lowMime.startsWith("image/")) {
                iRet = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            } else if (lowMime.startsWith("audio/")) {
                iRet = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            } else if (lowMime.startsWith("video/")) {
                iRet = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            }
        }
        return iRet;
    }

    /**
     * Gives a short label for logging or display and never returns null. An unlisted value such as
     * 7 gives "unknown7".
     */
    public static String getMediaTypeName(int mediaType) {
        String iRet = null;
        switch (mediaType) {
        case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
            iRet = "audio";
            break;
        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            iRet = "image";
            break;
        case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
            iRet = "none";
            break;
        case MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST:
            iRet = "playList";
            break;
        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
            iRet = "video";
            break;
        default:
            iRet = "unknown" + mediaType;
            break;
        }
        return iRet;
    }

}
