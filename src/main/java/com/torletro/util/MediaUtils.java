package com.torletro.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;

import com.torletro.huf4android.App;
import com.torletro.spark.bucket.MediaChangeObserver;
import com.torletro.wonton.ApplicationPreferences;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the players, browsers, caches and transfers: paths and names, MIME types,
 * number parsing, storage roots, script strings and web settings.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    // -- script and JSON text --

    /** The cache emptied when there is one, else a new builder of the given capacity. */
    public static StringBuilder obtainBuilder(StringBuilder cache, int capacity) {
        // A null cache gives a fresh builder. Otherwise the same instance comes back, and whatever
        // text it held is lost.
        if (cache == null)
            return new StringBuilder(capacity);
        // Clearing before ensureCapacity keeps the existing buffer, because capacity only grows.
        cache.setLength(0);
        cache.ensureCapacity(capacity);
        return cache;
    }

    /** Appends the value as a script string literal; null is written as null. */
    public static void appendJsArgument(String value, StringBuilder sb) {
        appendJsonString(value, sb);
    }

    /**
     * Appends the value as a quoted JSON string, which is also a valid script string literal;
     * null is written as null.
     */
    public static void appendJsonString(String value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
            return;
        }
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Control characters and the two line separators that end a script line.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }

    // -- web views --

    /** Script and DOM storage on, as the pages and their bridges need. */
    public static void configureWebSettings(WebSettings settings) {
        // WebView has script and DOM storage off by default. The encoding applies only to pages
        // that declare none.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
    }

    public static void setupWebSettings(WebSettings settings) {
        configureWebSettings(settings);
    }

    // -- keys and names --

    /** Upper-case hex digits of the bytes, two a byte. */
    public static String toHexString(byte[] bytes) {
        // Two chars a byte needs no regrowth. The & 0xff stops negative bytes from sign-extending,
        // so (byte) -1 gives "FF", not "FFFFFFFF".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        return sb.toString();
    }

    /** The MD5 of the parts joined, in hex: the same parts always give the same key. */
    public static String hashKey(String[] parts) {
        try {
            // Every Java platform has MD5 and UTF-8, so the wrapped exception is not expected in
            // practice.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Parts are hashed back to back with nothing between them, and a null part hashes as
            // the text "null". The result is always 32 hex digits.
            for (String part : parts)
                digest.update(String.valueOf(part).getBytes("UTF-8"));
            return toHexString(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String makeKey(String[] parts) {
        return hashKey(parts);
    }

    public static String buildToken(String[] parts) {
        return hashKey(parts);
    }

    /** The parts as one path between two others, as {@link #joinPaths} gives it. */
    public static String buildFolderName(String[] parts) {
        // Only the outer slashes of the joined text go: {"/a", "b/"} gives "a/b".
        return joinPaths(String.join("/", parts));
    }

    /** The name a video's frame capture is saved under; see {@link #getThumbnailPath}. */
    public static String buildFrameName(String[] parts) {
        return hashKey(parts);
    }

    public static String getThumbnailPath(String[] parts) {
        return hashKey(parts);
    }

    /** The hashed name, keeping the extension so that the type still shows. */
    public static String hashFileName(String name) {
        // For example, "clip.MP4" gives 32 hex digits then ".MP4". The extension keeps its case,
        // and the hash covers the whole name, extension included.
        String ext = getFileExtension(name);
        return hashKey(new String[]{name}) + (ext.length() > 0 ? "." + ext : "");
    }

    /** Characters that file systems refuse in a name are replaced by '_'. */
    public static String fixFileName(String name) {
        // Each of \ / : * ? " < > | and each control character 0x00-0x1F becomes one '_', so the
        // length is kept.
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    public static String replaceChars(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    /** The path without leading and trailing separators, ready to be put between two others. */
    public static String joinPaths(String path) {
        if (path == null)
            return "";
        int start = 0;
        int end = path.length();
        // Both loops stop when start meets end, so "///" gives "" and "//a/b/" gives "a/b". Inner
        // slashes are kept.
        while (start < end && path.charAt(start) == '/')
            start++;
        while (end > start && path.charAt(end - 1) == '/')
            end--;
        return path.substring(start, end);
    }

    // -- paths --

    /** What follows the last '.', or the whole text when it has none: "a/b.MP3" gives "MP3". */
    public static String getExtension(String path) {
        // This takes the last '.' anywhere in the path, so "a.b/c" gives "b/c". getFileExtension
        // looks only at the name.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The extension of the last path segment, or "" when its name has none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The last path segment. */
    public static String getFileName(String path) {
        // With no '/', lastIndexOf gives -1 and the whole path is the name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The last path segment without its extension: "/v/My.Movie.mp4" gives "My.Movie". */
    public static String getTitleFromPath(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a name that starts with a dot whole: ".nomedia" stays ".nomedia".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The file path behind a file or media content uri; any other uri is returned as text. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Media store rows keep the file path in "_data". Other providers may throw or
                // return null, and both fall through to the uri text.
                cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                    return cursor.getString(0);
            } catch (Exception e) {
                // not a media provider uri
            } finally {
                // The cursor is closed on every path, including the early return of the found
                // path.
                if (cursor != null)
                    cursor.close();
            }
        }
        return uri.toString();
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    /** The uri as a file uri when it leads to a file, else unchanged. */
    public static String resolveMediaPath(Context context, Uri uri) {
        String path = getPathFromUri(context, uri);
        return path.startsWith("/") ? Uri.fromFile(new File(path)).toString() : uri.toString();
    }

    /** A video's title as the browsers show it: the name without its extension. */
    public static String formatVideoTitle(String title) {
        return getTitleFromPath(title);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Length of the file, 0 when there is none. */
    public static long getFileSize(String path) {
        // File.length is 0 for a missing or unreadable file, so 0 does not prove an empty file.
        return new File(path).length();
    }

    /** The value that, with the path, keys a video's resume data: the file's size. */
    public static long getFileId(String path) {
        return getFileSize(path);
    }

    public static boolean hasText(String text) {
        // Whitespace-only text counts as no text here. isEmpty, by contrast, does not treat "  "
        // as empty.
        return text != null && text.trim().length() > 0;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** A non-empty path of an existing file. */
    public static boolean isValidPath(String path) {
        return hasText(path) && new File(path).exists();
    }

    public static boolean isValid(String path) {
        return isValidPath(path);
    }

    /** Visible sub-folders of the folder; hidden ones are not counted. */
    public static int countSubfolders(String path) {
        // listFiles is null when the path is not a folder or cannot be read, and that counts as 0.
        File[] children = new File(path).listFiles();
        int count = 0;
        if (children != null) {
            for (File child : children)
                if (child.isDirectory() && !child.isHidden())
                    count++;
        }
        return count;
    }

    public static int countFilesInPath(String path) {
        return countSubfolders(path);
    }

    public static boolean copyFile(String from, String to) {
        return copyFile(new File(from), new File(to));
    }

    public static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            // read gives -1 at the end, and each pass writes only the n bytes that read returned.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Both streams are closed even when opening or copying fails. Any failure makes the
            // result false, and an existing target is overwritten.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed or failed; nothing to do
        }
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    // -- MIME types --

    /** The MIME type from the name's extension, or null when it is not known. */
    public static String getMimeType(Context context, File file) {
        return mimeTypeOf(file.getName());
    }

    /** The MIME type of the decoder that the file's format needs, or null when not known. */
    public static String getDecoderName(String path) {
        return mimeTypeOf(path);
    }

    private static String mimeTypeOf(String name) {
        // MimeTypeMap is case-sensitive, so "MP4" is lowered first. A name without an extension
        // goes straight to the URLConnection guess, which may also give null.
        String ext = getFileExtension(name).toLowerCase(Locale.US);
        String type = ext.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
        return type != null ? type : URLConnection.guessContentTypeFromName(getFileName(name));
    }

    /** The number of tracks the file holds; 0 when it cannot be read. */
    public static int probeFile(Context context, File file) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // Any failure to open or read counts as 0 tracks. The extractor is released in either
            // case.
            extractor.setDataSource(context, Uri.fromFile(file), null);
            return extractor.getTrackCount();
        } catch (Exception e) {
            return 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * The extensions of the extra formats are taken out of the patterns ("%.ext") while the
     * extra formats are not supported. mediaType: 2 audio, 3 video.
     */
    public static String[] filterPatterns(int mediaType, String[] patterns) {
        // The setting is read on every call, so a change takes effect at the next listing.
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        if (pref.getIsSupportExtraFormat())
            return patterns;
        List<String> extra = extraFormats(pref, mediaType);
        List<String> kept = new ArrayList<String>();
        // A pattern "%.MKV" is matched by its lower-cased extension "mkv". The kept patterns keep
        // their order.
        for (String pattern : patterns)
            if (!extra.contains(getExtension(pattern).toLowerCase(Locale.US)))
                kept.add(pattern);
        return kept.toArray(new String[kept.size()]);
    }

    /** A pattern ("%.ext") is added for each extra format while they are supported. */
    public static String[] extendArray(int mediaType, String[] patterns) {
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        if (!pref.getIsSupportExtraFormat())
            return patterns;
        List<String> all = new ArrayList<String>(Arrays.asList(patterns));
        // Existing patterns stay first and in order, and a format already listed as "%.ext" is not
        // added twice.
        for (String ext : extraFormats(pref, mediaType))
            if (!all.contains("%." + ext))
                all.add("%." + ext);
        return all.toArray(new String[all.size()]);
    }

    private static List<String> extraFormats(ApplicationPreferences pref, int mediaType) {
        // Any media type other than 3 reads the music list.
        String formats = mediaType == 3 ? pref.getVideoExtraFormat() : pref.getMusicExtraFormat();
        List<String> list = new ArrayList<String>();
        // The text is split on runs of non-alphanumerics, so "MKV, ts;;flv" gives mkv, ts, flv.
        // The empty entry a leading separator makes is dropped.
        for (String ext : formats.toLowerCase(Locale.US).split("[^a-z0-9]+"))
            if (ext.length() > 0)
                list.add(ext);
        return list;
    }

    // -- numbers --

    public static int parseInt(String text) {
        // A value outside int range keeps only its low 32 bits, so "4294967297" gives 1.
        return (int) toLongOrDefault(text, 0);
    }

    public static int toInt(String text) {
        return parseInt(text);
    }

    public static long parseLong(String text) {
        return toLongOrDefault(text, 0);
    }

    public static long parseId(String text) {
        return parseLong(text);
    }

    /** The number in the text, or the default when there is none. */
    public static long toLongOrDefault(String text, long defaultValue) {
        try {
            // trim allows surrounding spaces. Null, blank, decimal and out-of-range text all give
            // the default.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The leading number of a version: "3" and "3.1.2" give 3; -1 when there is none. */
    public static int versionToInt(String version) {
        // Only the part before the first '.' counts: "" and "v3" give -1, and "10.0" gives 10.
        int dot = version.indexOf('.');
        return (int) toLongOrDefault(dot < 0 ? version : version.substring(0, dot), -1);
    }

    /**
     * Degrees of rotation from an EXIF orientation code (6: 90, 3: 180, 8: 270) or from a value
     * already in degrees (0, 90, 180, 270); anything else is 0.
     */
    public static int exifToDegrees(int orientation) {
        // EXIF codes 3, 6 and 8 map to degrees. Code 1 (normal) and the flips 2, 4, 5 and 7 fall
        // to the default and give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default:
                // 90, 180 and 270 pass through as degrees. 0, 360, negatives and any other value
                // give 0.
                return orientation > 0 && orientation < 360 && orientation % 90 == 0 ? orientation : 0;
        }
    }

    public static int normalizeOrientation(int orientation) {
        return exifToDegrees(orientation);
    }

    public static int toRotationDegrees(int orientation) {
        return exifToDegrees(orientation);
    }

    public static int convertOrientation(int orientation) {
        return exifToDegrees(orientation);
    }

    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int ms) {
        // Negative input counts as 0. For example, 65000 gives "01:05" and 3725000 gives
        // "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int h = seconds / 3600;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(int ms) {
        return formatTime(ms);
    }

    /** A setting of 0 hides (GONE), any other value shows. */
    public static int toVisibility(int setting) {
        return setting != 0 ? View.VISIBLE : View.GONE;
    }

    public static int visibilityFor(int setting) {
        return toVisibility(setting);
    }

    // -- device and display --

    public static Point getRealDisplaySize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static boolean isTablet(Activity activity) {
        // Size class LARGE or XLARGE counts as a tablet, while SMALL and NORMAL do not.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The Android id of the device; "" when there is none. */
    public static String getDeviceId(Context context) {
        // ANDROID_ID may be null, and "" is returned in its place.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getCacheSalt(Context context) {
        return getDeviceId(context);
    }

    /** Whether the launcher page is the root of one of the app's tasks. */
    public static boolean isMainPageActive(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (launch == null || manager == null)
            return false;
        ComponentName main = launch.getComponent();
        // Only each task's root activity is compared, so the launcher page sitting higher in a
        // stack does not count.
        for (ActivityManager.AppTask task : manager.getAppTasks())
            if (main.equals(task.getTaskInfo().baseActivity))
                return true;
        return false;
    }

    /** Starts or stops watching the media store for changed media. */
    public static void setMediaMonitoring(Context context, boolean enable) {
        if (enable)
            MediaChangeObserver.init(context.getApplicationContext());
        else if (MediaChangeObserver.getInstance() != null) // the browse service may have released it
            MediaChangeObserver.release();
    }

    // -- folders --

    /** The external cache folder, or null when external storage is not there. */
    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir.getPath() : null;
    }

    public static String getCacheFolderPath(Context context) {
        return getExternalCacheDir(context);
    }

    /** The app's external files folder, or its internal one when there is no external storage. */
    public static String getAppDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        // When there is no external storage the internal folder is used, so a path is returned
        // either way.
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    /** The app's private folder, where frame captures are kept. */
    public static File getStorageDir(Context context) {
        return context.getFilesDir();
    }

    public static File getDataDir(Context context) {
        return getStorageDir(context);
    }

    // -- storage roots --

    /**
     * Each mounted storage root with its id, as the media store numbers them: the n-th root
     * (from 1) has (n << 16) | 1, so the primary storage is 0x10001.
     */
    public static Map<String, Integer> getStorageIdMap(Context context) {
        List<String> roots = new ArrayList<String>();
        // The primary storage goes first, so it always gets 0x10001 when mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            roots.add(Environment.getExternalStorageDirectory().getPath());
        // Entries look like <root>/Android/data/<package>/files. Null entries and roots already
        // listed are skipped, so the primary is not numbered twice.
        for (File dir : context.getExternalFilesDirs(null)) {
            int end = dir == null ? -1 : dir.getPath().indexOf("/Android/data/");
            if (end > 0 && !roots.contains(dir.getPath().substring(0, end)))
                roots.add(dir.getPath().substring(0, end));
        }
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        // Ids follow list position, so the second root gets (2 << 16) | 1 = 0x20001. Removing a
        // volume renumbers the roots after it.
        for (int i = 0; i < roots.size(); i++)
            map.put(roots.get(i), ((i + 1) << 16) | 1);
        return map;
    }

    /** The id of the mounted storage root, or 0 when it is not one. */
    public static int getStorageId(Context context, String path) {
        // Only an exact root path matches. A file inside a root, or a root with a trailing '/',
        // gives 0.
        Integer id = getStorageIdMap(context).get(path);
        return id != null ? id : 0;
    }

    public static Map<String, Integer> getStorageFolders(Context context) {
        return getStorageIdMap(context);
    }

    public static Map<String, Integer> loadBuckets(Context context) {
        return getStorageIdMap(context);
    }

    /** The name the system gives the storage root with the id, else its folder name. */
    public static String getFolderName(Context context, int storageId) {
        for (Map.Entry<String, Integer> entry : getStorageIdMap(context).entrySet()) {
            // The Integer is unboxed before the comparison, so values match by number, not by
            // identity.
            if (entry.getValue() != storageId)
                continue;
            File root = new File(entry.getKey());
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getStorageVolume is null for a path outside any volume, and then the folder's own
            // name is used.
            StorageVolume volume = manager != null ? manager.getStorageVolume(root) : null;
            return volume != null ? volume.getDescription(context) : root.getName();
        }
        // An id with no mounted root gives "".
        return "";
    }

    public static String getBucketName(Context context, int storageId) {
        return getFolderName(context, storageId);
    }
}
