/*
 * Maps cloud media items and web URLs to files under a cache root and downloads them there when no
 * usable copy exists. Static helpers build dot-prefixed, hash-named paths in separate subfolders
 * for precached media, thumbnails, playlist art, album art and video playback. Downloads go
 * through CloudManager for metadata and DownloadManager for file bytes, and results go back
 * through callbacks. One shared instance is reference counted: every get needs a matching release,
 * and the last release stops both background precache queues and their executor.
 */
package com.torletro.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.callback.CloudFileListener;
import com.torletro.common.Releasable;
import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.CloudMetadataReader;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.spark.download.DownloadMode;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The singleton and refCount are static, so all callers of get share one instance until the count
 * drops back to zero.
 */
public class CacheManager implements Releasable {
    final static String TAG = CacheManager.class.getSimpleName();

    private static CacheManager INSTANCE = null;
    private static int refCount = 0;

    /**
     * Each call adds one reference, even when it returns the instance that already exists.
     */
    public static synchronized CacheManager get(Context c) {
        if (INSTANCE == null) {
            INSTANCE = new CacheManager(c);
        }

        refCount++;

        return INSTANCE;
    }

    Context context = null;
    /**
     * Photo and music lists have their own queues because an enqueue flushes only its own queue,
     * so a new photo list does not cancel music precaching.
     */
    PrecacheQueue photoQueue = null;
    PrecacheQueue musicQueue = null;

    private ExecutorService executor;

    private CacheManager(Context context) {
        Log.v(TAG, "Construct instance");

        photoQueue = new PrecacheQueue(context);
        musicQueue = new PrecacheQueue(context);

        executor = Executors.newCachedThreadPool();

        // Only the application context is kept, so the singleton does not hold on to a caller's
        // activity.
        this.context = context.getApplicationContext();
        pendingItems = new ArrayList();
    }

    private ArrayList pendingItems;

    /**
     * Tries three places in order and stops at the first that fits. First the item's own filePath
     * tag, which must exist, match the size and have a cache key equal to the path's file name.
     * Then the local file found from the parent directory's metadata, which must match the size.
     * Last, the precache path built from path and revision. The last result may not exist, or may
     * be null when there is no cache root.
     */
    static File resolveCacheFile(Context context, MediaItem data) {
        File ret = null;

        String localPath = data.tags.getString("filePath");
        if (!TextUtils.isEmpty(localPath)) {
            ret = new File(localPath);
            if (ret.exists() && ret.length() == data.getLong("size") &&
                TextUtils.equals(MediaPaths.getCacheKey(context, ret), MediaPaths.getFileName(data.getString("path")))) {
                return ret;
            }
        }
        // Failures while reading metadata are swallowed, so any error here just falls through to
        // the precache path.
        try {
            ret = MediaPaths.getLocalFile(data, CloudMetadataReader.getMetadata(context, MediaPaths.getParentDirectory(data.getString("path"))));
            if (ret.exists() && ret.length() == data.getLong("size")) {
                return ret;
            }
        }
        catch (Exception e) {
        }
        ret = cacheFileFor(context, data);
        return ret;
    }

    private static File cacheFileFor(Context context, MediaItem data) {
        return getCacheFile(context, data.getString("path"), data.getInt("revision"));
    }

    /**
     * The name is "." plus the hash of path + "*" + revision, so a new revision of the same path
     * maps to a different file.
     */
    public static File getCacheFile(Context context, String path, int revision) {
        String targetFileName = "." + MediaUtils.hashKey(new String[]{path + "*" + revision});
        String precacheFolderPath = getPrecacheFolder(context);
        File targetFile = null;
        if (precacheFolderPath != null) {
            File precacheFolder = new File(precacheFolderPath);
            targetFile = new File(precacheFolder, targetFileName);
        }
        return targetFile;
    }

    public static void deleteCacheFile(Context context, MediaItem data) {
        File targetFile = null;
        // Thumbnail paths are stored in the thumbnail folder and not the precache folder, so the
        // path decides which file gets deleted.
        if (MediaPaths.isThumbPath(data.getString("path")))
            targetFile = getCacheThumbnailFile(context, data.getString("path"));
        else
            targetFile = cacheFileFor(context, data);

        if (targetFile != null && targetFile.exists() && targetFile.isFile()) {
            targetFile.delete();
        }
    }

    /**
     * Keyed by the whole URL with no revision, so a changed resource at the same URL reuses the
     * old file name.
     */
    public File getCacheFile(Context context, String url) {
        String targetFileName = "." + MediaUtils.hashKey(new String[]{url});
        String precacheFolderPath = getPrecacheFolder(context);
        File targetFile = null;
        if (precacheFolderPath != null) {
            File precacheFolder = new File(precacheFolderPath);
            targetFile = new File(precacheFolder, targetFileName);
        }
        return targetFile;
    }

    /**
     * The enqueue runs on the executor, so this bridge call returns without waiting on the queue's
     * lock or on the cancelling of its pending downloads.
     */
    @JavascriptInterface
    public void setPrecacheMusicItems(final String[] urls) {
        if (executor != null)
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The queue is checked at run time because release may have cleared it after
                    // this task was queued.
                    if (musicQueue != null)
                        musicQueue.enqueue(urls);
                }
            });
    }

    @JavascriptInterface
    public void setPrecachePhotoItems(final String[] urls) {

        if (executor != null)
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    if (photoQueue != null)
                        photoQueue.enqueue(urls);
                }
            });
    }

    /**
     * Return the cache root folder path, or null if there is none
     */
    public static String getCacheFolder(Context c) {
        return MediaUtils.getCacheFolderPath(c);
    }

    /**
     * Unlike the playlist and album-art helpers, this one does not create its folder, so the
     * returned path's parent may not exist yet.
     */
    public static File getCacheThumbnailFile(Context c, String url) {
        String cacheFolderPath = getCacheFolder(c);
        File cachePlaylistFile = null;
        if (cacheFolderPath != null) {
            String cachePlaylistFileName = "." + MediaUtils.hashKey(new String[]{url});
            cachePlaylistFile = new File(cacheFolderPath + "/media_thumbnails", cachePlaylistFileName);
        }
        return cachePlaylistFile;
    }

    public static File getPlaylistCacheThumbnailFile(Context c, String url) {
        String cacheFolderPath = getCacheFolder(c);
        File cachePlaylistFile = null;
        if (cacheFolderPath != null) {
            File playlistsFolder = new File(cacheFolderPath + "/media_playlists");
            // The folder is created if needed, and if it cannot be created or found the method
            // returns null.
            if (playlistsFolder.mkdirs() || playlistsFolder.exists()) {
                String cachePlaylistFileName = "." + MediaUtils.hashKey(new String[]{url});
                cachePlaylistFile = new File(cacheFolderPath + "/media_playlists", cachePlaylistFileName);
            }
        }
        return cachePlaylistFile;
    }

    public static File getAlbumArtCacheFile(Context c, String url) {
        String cacheFolderPath = getCacheFolder(c);
        File cachePlaylistFile = null;
        if (cacheFolderPath != null) {
            File playlistsFolder = new File(cacheFolderPath + "/media_albumArt");
            if (playlistsFolder.mkdirs() || playlistsFolder.exists()) {
                String cachePlaylistFileName = "." + MediaUtils.hashKey(new String[]{url});
                cachePlaylistFile = new File(cacheFolderPath + "/media_albumArt", cachePlaylistFileName);
            }
        }
        return cachePlaylistFile;
    }

    /**
     * Removes only the entries directly inside the folder and keeps the folder itself; File.delete
     * fails on a subfolder that is not empty.
     */
    public static void deleteAlbumArtCacheFolder(Context c) {
        String cacheFolderPath = getCacheFolder(c);
        if (cacheFolderPath != null) {
            File playlistsFolder = new File(cacheFolderPath + "/media_albumArt");
            if (playlistsFolder.exists() && playlistsFolder.isDirectory()) {
                String[] children = playlistsFolder.list();
                for (int i = 0; i < children.length; i++) {
                    new File(playlistsFolder, children[i]).delete();
                }
            }
        }
    }

    /**
     * Returns null when there is no cache root, and every precache path builder passes that null
     * on.
     */
    static String getPrecacheFolder(Context context) {
        String cacheRoot = getCacheFolder(context);
        return cacheRoot == null ? null : cacheRoot + "/media_precaches";
    }

    @JavascriptInterface
    public String getUrl(String _cloud_pathname, String _cloud_revision) {
        return getUrl(context, _cloud_pathname, _cloud_revision);
    }

    /**
     * Returns a path only when the resolved file actually exists on disk, and null otherwise.
     */
    public static String getUrl(Context context, String _cloud_pathname, String _cloud_revision) {
        MediaItem data = null;
        File cachedFile = null;

        // The file could be a local file
        try {
            data = CloudMetadataReader.getMetadata(context, _cloud_pathname);
            cachedFile = resolveCacheFile(context, data);
        }
        catch (Exception e) {
            // If metadata cannot be read, the name is built straight from the given path and
            // revision; _cloud_revision must parse as an int here.
            cachedFile = getCacheFile(context, _cloud_pathname, Integer.valueOf(_cloud_revision));
        }

        // cachedFile is null when there is no cache root.
        if (cachedFile != null && cachedFile.exists()) {
            return cachedFile.getPath();
        }
        return null;
    }

    /**
     * Resolve a url to a local cache file, downloading it when needed.
     * Supported urls are http-cld://_cloud_pathname and http[s]://...
     *
     * @param url
     * @param callback
     * @param listener
     */
    public void getCacheFile(final String url, DownloadMediaType type, final ResultCallback2 callback, final CloudFileListener listener) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("url is empty");

        File targetFile;
        if (url.indexOf("http-cld://") == 0) {
            final String path = url.substring("http-cld://".length());
            if (MediaPaths.isThumbPath(path)) {
                final File thumbnailFile = getCacheThumbnailFile(context, path);
                if (thumbnailFile == null) {
                    callback.notifyError(null);
                    return;
                }
                else if (thumbnailFile.exists()) {
                    callback.notifySuccess(thumbnailFile);
                    return;
                }
            }

            // Each acquire is matched by a release in both callbacks, so the manager is released
            // once whether the call fails or succeeds.
            final CloudManager cloudManager = CloudManager.acquire(context);
            cloudManager.downloadFile(path, false, new ResultCallback2() {
                @Override
                public void onError(Object o) {
                    cloudManager.release();
                    callback.notifyError((CloudException) o);
                }

                @Override
                public void onSuccess(Object o) {
                    MediaItem data = (MediaItem) o;
                    cloudManager.release();
                    File targetFile = resolveCacheFile(context, data);
                    if (targetFile == null) {
                        callback.notifyError(null);
                        return;
                    }
                    // A local or cached copy whose size equals the metadata size counts as
                    // complete, and nothing is downloaded.
                    if (targetFile.exists() && targetFile.length() == data.getLong("size")) {
                        callback.notifySuccess(targetFile);
                        return;
                    }

                    getCloudCacheFile(data, callback, listener);
                }
            });
        }
        else if (url.indexOf("http") == 0) {
            // Thumbnails go to the thumbnail folder; everything else goes to the precache folder
            // under the hashed URL.
            if (DownloadMediaType.THUMBNAIL == type) {
                targetFile = getCacheThumbnailFile(context, url);
            } else {
                targetFile = getCacheFile(context, url);
            }

            final DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.downloadFile(url, targetFile, type, DownloadMode.THUMBNAIL, new CloudFileListener() {
                @Override
                public void onError(Object o) {
                    downloadManager.release();
                    callback.notifyError((Exception) o);
                }

                @Override
                public void onSuccess(Object o) {
                    downloadManager.release();
                    callback.notifySuccess((File) o);
                }

                @Override
                public void onProgress(Object o) {
                    // Progress is forwarded only when a listener was given; the listener is
                    // optional, but callback is not.
                    if (listener != null) {
                        listener.onProgress((Integer) o);
                    }
                }
            });
        }
        else {
            throw new UnsupportedOperationException("Cannot recognize protocol: " + url);
        }

    }

    public void getCloudCacheFile(MediaItem item, final ResultCallback2 callback, final CloudFileListener listener) {
        // The path alone decides whether the file counts as a thumbnail, which sets both the
        // target folder and whether it gets rotated after the download.
        final boolean isThumb = MediaPaths.isThumbPath(item.getString("path"));
        final File targetFile;
        if (isThumb)
            targetFile = getCacheThumbnailFile(context, item.getString("path"));
        else
            targetFile = getCacheFile(context, item.getString("path"), item.getInt("revision"));

        DownloadMode mode = DownloadMode.THUMBNAIL;
        final DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.downloadMediaCloudFile(item, targetFile, mode, null, new CloudFileListener() {
            @Override
            public void onError(Object o) {
                downloadManager.release();
                callback.notifyError((Exception)o);
            }

            @Override
            public void onSuccess(Object o) {
                downloadManager.release();
                // Non-thumbnails are done once downloaded. Thumbnails also need the orientation
                // tag of the item named by refPath.
                if (!isThumb) {
                    callback.notifySuccess(targetFile);
                } else {
                    final CloudManager cloudManager = CloudManager.acquire(context);
                    cloudManager.downloadFile(item.tags.getString("refPath"), false, new ResultCallback2() {
                        @Override
                        public void onError(Object o) {
                            cloudManager.release();
                            // If the refPath lookup fails, the thumbnail is still reported as a
                            // success, only without rotation.
                            callback.notifySuccess(targetFile);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            MediaItem data = (MediaItem) o;
                            cloudManager.release();

                            int orientation = MediaUtils.normalizeOrientation(data.tags.getInt("orientation"));
                            // A positive normalized orientation is undone by rotating the opposite
                            // way, so 90 gives a rotation of -90; zero or less leaves the file as
                            // it is.
                            if (orientation > 0) BitmapUtil.rotateImageFile(targetFile, 0 - orientation);
                            callback.notifySuccess(targetFile);
                        }

                    });
                }
            }

            @Override
            public void onProgress(Object o) {
                if (listener != null) {
                    listener.notifyProgress((Integer)o);
                }
            }
        });
    }

    /**
     * Keeps at most one playback file: a usable resolved copy is reported at once, and otherwise
     * the media_playback folder is emptied except for this item's file before the download.
     */
    public void getCloudVideoCacheFile(MediaItem data, final CloudFileListener listener) {
        File targetFile;

        targetFile = resolveCacheFile(context, data);
        if (targetFile != null && targetFile.exists() && targetFile.length() == data.getLong("size")) {
            listener.notifySuccess(targetFile);
            return;
        }

        // With no cache root the listener gets an error with a null cause, and nothing else runs.
        final String precacheFolderPath = getCacheFolder(context);
        if (precacheFolderPath == null) {
            listener.notifyError(null);
            return;
        }

        File precacheFolder = new File(precacheFolderPath + "/media_playback");
        final String url = data.getString("path");
        // Adds the path's extension to the path+revision hash, so "/a/clip.mp4" gives "." + hash +
        // ".mp4". The path must contain a '.', or substring gets -1 and throws.
        final String targetFileName = "." + MediaUtils.hashKey(new String[]{data.getString("path") + "*" + data.getInt("revision")})
                + url.substring(url.lastIndexOf('.'), url.length());
        // Remove every other cached playback file
        File[] files = precacheFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Uses startsWith, so the target file and any name that begins with it are kept,
                // and every other file is deleted.
                return !file.getName().startsWith(targetFileName);
            }
        });

        // listFiles returns null when the folder does not exist yet, and this check skips the
        // delete loop in that case.
        if ((files != null) && (files.length>0)) {
            for (File f : files)
                f.delete();
        }

        targetFile = new File(precacheFolder, targetFileName);
        final File finalTargetFile = targetFile;
        final DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.downloadMediaCloudFile(data, finalTargetFile, DownloadMode.THUMBNAIL, null, new CloudFileListener() {
            @Override
            public void onError(Object o) {
                downloadManager.release();
                listener.notifyError((Exception) o);
            }

            @Override
            public void onSuccess(Object o) {
                downloadManager.release();
                listener.notifySuccess(finalTargetFile);
            }

            @Override
            public void onProgress(Object o) {
                Integer p = (Integer) o;
                listener.notifyProgress(p);
            }
        });
    }

    /**
     * Each call removes one reference; only when the count reaches zero is the shared state torn
     * down.
     */
    @Override
    public void release() {
        refCount--;
        if (refCount <= 0) {
            // Extra releases are logged and the count is reset to zero, so a later get starts
            // counting from one.
            if (refCount < 0) {
                Log.w(TAG, "Warning, reference count is less than zero.");
                refCount = 0;
            }
            // Clearing the singleton first means the next get builds a new instance with new
            // queues and a new executor.
            INSTANCE = null;

            Log.v(TAG, "Destroy instance");

            if (musicQueue != null) {
                musicQueue.flushPendingDownloads();
                musicQueue = null;
            }

            if (photoQueue != null) {
                photoQueue.flushPendingDownloads();
                photoQueue = null;
            }

            // shutdownNow also interrupts enqueue tasks that are still running or waiting.
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }
}
