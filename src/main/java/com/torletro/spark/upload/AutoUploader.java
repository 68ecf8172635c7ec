/*
 * Keeps one uploader per process that sends new DCIM photos and videos to the upload service for
 * the signed-in user. Starting a media kind runs a background catch-up scan of the media store
 * from a stored per-user timestamp. It then watches the DCIM folder tree with
 * AutoUploadFileObserver instances that report files as they are written. Both routes end in
 * uploadFile, which checks the history database so a path already uploaded for that user is
 * skipped; the upload callback adds each successful path to that history. Turning both kinds off
 * stops and drops every folder watcher.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.event.CloudEvent;
import com.torletro.mediacloud.event.CloudEventListener;
import com.torletro.mediacloud.event.SyncEvent;
import com.torletro.mediacloud.event.UploadEvent;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * This module monitors and uploads newly created photos or videos.
 */
public class AutoUploader {

    final static String   LOG_TAG = AutoUploader.class.getSimpleName();
    private static AutoUploader instance = null;
    /**
     * Suffixes the observer tests with a case-sensitive endsWith against file names.
     */
    final static String[] VIDEO_EXTENSIONS = new String[] { ".mp4" };
    final static String[] IMAGE_EXTENSIONS = new String[] { ".jpg" };

    Context               context       = null;
    CloudManager          session       = null;
    UploadHistoryDb       historyDb     = null;
    /**
     * Maps absolute file path to the Timer of its scheduled upload; observers hold its lock while
     * checking and adding entries.
     */
    HashMap               pendingTimers = new HashMap();

    /**
     * Maps folder path to its FileObserver so each folder is watched once; every access holds its
     * lock.
     */
    private HashMap       observers               = new HashMap();
    /**
     * Volatile because these are set on the caller's thread and read on scan and observer threads.
     */
    volatile boolean      photoUploadEnabled      = false;
    volatile boolean      videoUploadEnabled      = false;
    /**
     * On a SyncEvent, deletes every history row whose userId equals the event's code, so those
     * paths can be uploaded again.
     */
    private CloudEventListener userLogoutListener = new CloudEventListener(SyncEvent.class) {

        @Override
        public final void onEvent(CloudEvent event) {
            final SyncEvent syncEvent = (SyncEvent) event;
            if (historyDb != null) {
                String whereClause = "userId = " + syncEvent.code;
                historyDb.db.delete("history", whereClause, null);
            }
        }
    };

    /**
     * On an UploadEvent, clears both scan marks for the user id in the event's code. The next
     * getLastScanTime then returns the default 0, so the following catch-up scan matches every
     * DCIM item with a positive date added.
     */
    private CloudEventListener userLoginListener = new CloudEventListener(UploadEvent.class)
    {
        @Override
        public final void onEvent(CloudEvent event) {
            final UploadEvent uploadEvent = (UploadEvent) event;
            int userId = uploadEvent.code;
            CloudPreferences prefs = CloudPreferences.getInstance(context);
            prefs.removeAutoUploadLastScanTime(userId + "_" + AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE);
            prefs.removeAutoUploadLastScanTime(userId + "_" + AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE);
            prefs.release();
        }
    };
    /**
     * Column names and content URI for images, with videoQuery below for videos, so queryNewMedia
     * runs one query shape over either table.
     */
    MediaQuery            imageQuery    = new MediaQuery(this, Images.Media.DATA,
                                                MediaStore.Images.ImageColumns.BUCKET_ID,
                                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                                MediaStore.Images.ImageColumns.DATE_ADDED,
                                                Images.Media.EXTERNAL_CONTENT_URI);
    MediaQuery            videoQuery    = new MediaQuery(this, Video.Media.DATA,
                                                Video.VideoColumns.BUCKET_ID,
                                                Video.VideoColumns.BUCKET_DISPLAY_NAME,
                                                Video.VideoColumns.DATE_ADDED,
                                                Video.Media.EXTERNAL_CONTENT_URI);

    /**
     * Preference key suffixes, stored per user as "<userId>_<suffix>", e.g.
     * "42_AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE".
     */
    final static String AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE = "AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE";
    final static String AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE = "AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE";

    /**
     * Lazily creates the single instance under the class lock; the Context from the first call is
     * kept and later arguments are ignored.
     */
    public static synchronized AutoUploader getInstance(Context c) {
        if (instance == null) {
            instance = new AutoUploader(c);
        }
        return instance;
    }

    /**
     * Acquires the cloud session, registers both listeners on it, and opens the history database
     * at once, so construction does disk I/O on the calling thread.
     */
    private AutoUploader(Context c) {
        this.context = c;
        this.session = CloudManager.acquire(c);
        this.session.addListener(userLogoutListener);
        this.session.addListener(userLoginListener);

        historyDb = new UploadHistoryDb(context);
    }

    /**
     * Watchers are torn down only once video upload is also off, because both kinds share the same
     * folder observers.
     */
    public final void stopPhotoUpload() {
        photoUploadEnabled = false;
        stopWatchingIfIdle();
    }

    public final void stopVideoUpload() {
        videoUploadEnabled = false;
        stopWatchingIfIdle();
    }

    /**
     * The flag is set before the thread starts so observers created by the thread already accept
     * photo files.
     */
    public final void startPhotoUpload() {
        photoUploadEnabled = true;
        new Thread(new Runnable() {

            @Override
            public final void run() {
                // A negative value means no user is signed in; the catch-up scan is skipped but
                // watching still starts.
                long lastScanTime = getLastScanTime(AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE);
                if (lastScanTime >= 0 && UploadManager.getInstance(context).waitForService()) {
                    String[] files = queryNewMedia(imageQuery, lastScanTime);
                    // The mark advances to the current time before the found files are queued, so
                    // the next scan does not select them again; the history table separately
                    // prevents repeat uploads.
                    saveLastScanTime(AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE, (new Date().getTime() / 1000));
                    if (files != null && files.length > 0) {
                        for (String f : files) {
                            uploadFile(f);
                        }
                    }
                }
                // Watching starts after the scan whether or not the scan ran; watchFolder skips
                // folders already watched, so both start methods can call this without creating
                // duplicates.
                File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                watchFolderTree(dcimFolder);
            }
        }
        ).start();
    }

    /**
     * Same flow as startPhotoUpload, using the video query and the video scan mark.
     */
    public final void startVideoUpload() {
        videoUploadEnabled = true;
        new Thread(new Runnable() {

            @Override
            public final void run() {
                long lastScanTime = getLastScanTime(AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE);
                if (lastScanTime >= 0 && UploadManager.getInstance(context).waitForService()) {
                    String[] files = queryNewMedia(videoQuery, lastScanTime);
                    saveLastScanTime(AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE, (new Date().getTime() / 1000));
                    if (files != null && files.length > 0) {
                        for (String f : files) {
                            uploadFile(f);
                        }
                    }
                }
                File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                watchFolderTree(dcimFolder);
            }
        }
        ).start();
    }

    /**
     * Stores a scan mark in seconds for the signed-in user, clamped so it never moves backwards
     * and never lies in the future. Example: stored 1000 and now 5000; a scanTime of 900 stores
     * 1000, 7000 stores 5000, 3000 stores 3000.
     */
    void saveLastScanTime(String autoUploaderLastScanDate, long scanTime) {
        int userId = session.getUserId();
        if (userId == -1) {
            return;
        }
        long lastScanTime = getLastScanTime(autoUploaderLastScanDate);
        // getLastScanTime is negative only when the session has no user.
        if (lastScanTime < 0) {
            return;
        }
        if (scanTime < lastScanTime) {
            scanTime = lastScanTime;
        }
        long now = new Date().getTime() / 1000;
        if (scanTime > now) {
            scanTime = now;
        }
        String timeKey = userId + "_" + autoUploaderLastScanDate;

        CloudPreferences prefs = CloudPreferences.getInstance(context);
        prefs.setAutoUploadLastScantime(timeKey, scanTime);
        prefs.release();

    }

    /**
     * Does nothing while either kind is still enabled.
     */
    private void stopWatchingIfIdle() {
        if (!photoUploadEnabled && !videoUploadEnabled) {
            synchronized (observers) {
                for (FileObserver o : (Collection<FileObserver>) (observers.values())) {
                    if (o != null) {
                        o.stopWatching();
                    }
                }
                // Clearing the map lets a later start create fresh observers for the same paths.
                observers.clear();
            }
        }
    }

    /**
     * Depth-first walk that registers every visible subfolder before its parent and skips
     * dot-prefixed folders along with their contents. A null or non-directory argument, such as an
     * absent DCIM folder, does nothing.
     */
    private void watchFolderTree(File folderPath) {
        if (folderPath == null) {
            return;
        } else if (!folderPath.isDirectory()) {
            return;
        } else {
            File[] subFolders = folderPath.listFiles(new VisibleDirectoryFilter(this));
            // listFiles returns null when the folder cannot be read.
            if (subFolders != null && subFolders.length > 0) {
                for (File subFolder : subFolders) {
                    watchFolderTree(subFolder);
                }
            }
            watchFolder(folderPath.getAbsolutePath());
        }
    }

    /**
     * Called by the tree walk and by observers when a new folder appears; the lookup under the
     * map's lock allows at most one observer per path string.
     */
    void watchFolder(String path) {
        synchronized (observers) {
            FileObserver fo = (FileObserver) observers.get(path);
            if (fo == null) {
                fo = new AutoUploadFileObserver(this, path);
                observers.put(path, fo);
                Log.v(LOG_TAG, "Start watching folder: " + path);
                fo.startWatching();
            }
        }
    }

    /**
     * Queues a file for upload unless it is empty, missing, or already in history for the user, or
     * unless no user id above zero exists. The enqueue happens only if UploadManager already holds
     * a service; otherwise nothing is queued.
     */
    final void uploadFile(String path) {
        File f = new File(path);
        if (f.length() == 0) {
            Log.v(LOG_TAG, "Abort. Upload file size = 0: " + path);
            return;
        } else if (!f.exists()) {
            Log.v(LOG_TAG, "Abort. Upload file didn't exist: " + path);
            return;
        }
        int userId = session.getUserId();
        if (userId > 0) {
            String[] columns    = new String[] {"*"};
            String[] conditions = new String[] {String.valueOf(userId), path};
            // Uses bound arguments; the path match ignores case because of the column's NOCASE
            // collation.
            Cursor cursor = historyDb.db.query("history", columns, "userId = ? AND path = ?", conditions, null, null, null);
            boolean existed = (cursor != null && cursor.getCount() > 0);
            if (cursor != null)
                cursor.close();
            if (!existed) {

                UploadManager manager = UploadManager.getInstance(context);
                if (manager.service != null) {
                    manager.service.enqueue(f, StartMode.AUTO, uploadCallback);
                }

            } else {
                Log.v(LOG_TAG, "Abort. File had been uploaded before: " + path);
            }
        }
    }

    /**
     * Returns the stored mark in seconds for the signed-in user, 0 if none has been stored, or -1
     * when the session reports no user.
     */
    final long getLastScanTime(String autoUploaderLastScanDate) {
        int userId = session.getUserId();
        if (userId == -1) {
            return -1;
        }
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        long result = prefs.getAutoUploadLastScantime(
            userId + "_" + autoUploaderLastScanDate, 0);
        prefs.release();
        return result;
    }

    /**
     * Returns the file paths of media items under DCIM added after scanTime (in seconds), oldest
     * first, or null when the query fails or finds nothing, so callers must check for null.
     */
    private String[] queryNewMedia(MediaQuery query, long scanTime)
    {
        File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Log.v(LOG_TAG, "DCIM directory exists: " + dcimPath.exists());
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
                query.dataColumn,
                query.bucketIdColumn,
                query.bucketNameColumn,
                query.dateAddedColumn
        };
        // The LIKE prefix keeps only items whose path starts with the DCIM path, e.g.
        // "/sdcard/DCIM%"; the date test is strict, so an item added exactly at the mark is
        // excluded.
        String selection =    query.dataColumn      + " LIKE ? "
                                + "AND " + query.dateAddedColumn + " > ? ";
        String[] selectionArgs = new String[] {
                dcimPath.getAbsolutePath() + "%",
                String.valueOf(scanTime)
        };
        int dataColumnIndex = 0;
        int bucketIdColumnIndex = 0;
        int bucketNameColumnIndex = 0;
        int dateAddedColumnIndex = 0;
        // Image and video tables share the date_added column name, so the images constant also
        // sorts video rows by date added, in ascending order.
        Cursor c = resolver.query(query.contentUri,
                                projection,
                                selection,
                                selectionArgs,
                                MediaStore.Images.Media.DATE_ADDED);
        if (c == null) {
            Log.w(LOG_TAG,"cursor is null");
            return null;
        } else if (c.getCount() <= 0) {
            Log.v(LOG_TAG,"No new media file");
            c.close();
            return null;
        } else if (!c.moveToFirst()) {
            Log.v(LOG_TAG,"Cannot move cursor to the first");
            c.close();
            return null;
        } else {
            dataColumnIndex = c.getColumnIndexOrThrow(query.dataColumn);
            bucketIdColumnIndex = c.getColumnIndexOrThrow(query.bucketIdColumn);
            bucketNameColumnIndex = c.getColumnIndexOrThrow(query.bucketNameColumn);
            dateAddedColumnIndex = c.getColumnIndexOrThrow(query.dateAddedColumn);
            // Sized from the row count and filled in cursor order, one path per row.
            String[] result = new String[c.getCount()]; 
            Log.v(LOG_TAG, "cursor.getCount() = " + c.getCount());
            int i = 0;
        	do {
        	    String data        = c.getString(dataColumnIndex);
        	    Log.v(LOG_TAG, " > index: " +  i);
        	    Log.v(LOG_TAG, " > bucketId: " + c.getString(bucketIdColumnIndex));
        	    Log.v(LOG_TAG, " > bucketName: " + c.getString(bucketNameColumnIndex));
        	    // Date added is stored in seconds, so it is multiplied by 1000 for Date.
        	    Log.v(LOG_TAG, " > dateAdded: " + new Date(c.getLong(dateAddedColumnIndex) * 1000));
                Log.v(LOG_TAG,  " > data: " + data);
                result[i++] = data;
        	} while (c.moveToNext());
        	c.close();
        	return result;
        }
    }

    /**
     * On success the service passes back the uploaded path, which is recorded so later scans and
     * events skip it. onError records nothing, so a failed file can be offered again.
     */
    private ResultCallback2 uploadCallback = new ResultCallback2() {
        @Override
        public final void onError(Object err) {
        }

        @Override
        public final void onSuccess(Object result) {
            String path = (String) result;
            Log.v(LOG_TAG, "Upload complete: " + path);
            int userId = session.getUserId();
            if (userId > 0) {
                ContentValues values = new ContentValues(2);
                values.put("userId", userId);
                values.put("path", path);
                // A repeated (userId, path) pair breaks the primary key; SQLiteDatabase.insert
                // reports that by returning -1 instead of throwing.
                historyDb.db.insert("history", null, values);
            }
        }
    };

}
