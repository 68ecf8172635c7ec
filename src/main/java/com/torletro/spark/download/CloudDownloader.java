/*
 * Resolves a cloud item's path to a download URL, then downloads it into a local folder through
 * the inherited DownloadTask.run. The constructors split the target File into a bare name and a
 * parent folder, so run can pass the name through MediaUtils.fixFileName before joining them
 * again. run works in order: resolve the URL (blocking), check cancellation, check that external
 * storage is mounted, create the folder, and skip the download when a local file of the item's
 * recorded size already exists. Passing a cloud path switches both the URL source and the target
 * name to AlbumArt.jpg.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.util.MediaUtils;

import java.io.File;

public class CloudDownloader extends DownloadTask {
    private static final String TAG = CloudDownloader.class.getSimpleName();
    private String fileName2;
    private String folderPath;
    private Context context;
    /**
     * Null means the item's "path" entry is used for the URL request and the local name is kept;
     * non-null means this path is used instead and the file is saved as AlbumArt.jpg.
     */
    private String cloudPath = null;

    /**
     * @param context   android context
     * @param mediaInfo source cld info
     * @param localFile target local folder and file name
     * @param mode      download mode, manual, auto or other values
     */
    public CloudDownloader(Context context, MediaItem mediaInfo, File localFile,
                           DownloadMode mode) {
        super(mode);
        this.context = context;
        this.fileName2 = localFile.getName();
        this.folderPath = localFile.getParent();
        // The description is the item's cloud path, not the local file.
        this.description = mediaInfo.getString("path");
        this.mediaInfo = mediaInfo;
    }

    /**
     * @param context   android context
     * @param mediaInfo source cld info
     * @param localPath target local folder and file name
     * @param mode      download mode, manual, auto or other values
     */
    public CloudDownloader(Context context, MediaItem mediaInfo, File localPath,
                           DownloadMode mode, String cldPath) {
        super(mode);
        this.context = context;
        this.fileName2 = localPath.getName();
        this.folderPath = localPath.getParent();
        // When cloudPath is set, run writes to AlbumArt.jpg in folderPath instead of fileName2.
        this.description = cldPath;
        this.mediaInfo = mediaInfo;
        this.cloudPath = cldPath;
    }

    @Override
    public void run() {
        try {
            if (cloudPath == null) {
                // Blocks the calling thread until the cloud callback delivers a URL or an error.
                url = DownloadUtils.requestDownloadUrl(context,
                        mediaInfo.getString("path"));
            } else {
                url = DownloadUtils.requestDownloadUrl(context, cloudPath);
            }
        } catch (Exception e) {
            // A non-retriable error sets attemptCount to 3 before the -101 report; a retriable one
            // leaves attemptCount as it is.
            if (!DownloadUtils.isRetriableException(e)) {
                attemptCount = 3;
            }
            notifyStatus(-101, "Request download url failed");
            return;
        }

        // Checked only after the blocking URL request returns, so a cancel during that wait stops
        // the task before any storage work.
        if (cancelled.get()) {
            notifyStatus(-100, "Stop downloading");
            return;
        }
        Thread.currentThread().setName("MediaDownloader: " + url);
        String sdcardDir = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED reports -101 and stops.
        if (!sdcardDir.equals(android.os.Environment.MEDIA_MOUNTED)) {
            notifyStatus(-101, "External storage not mount");
            return;
        }

        File dir;
        try {
            dir = new File(folderPath);
            // The result of mkdirs is not checked, and an existing folder is fine; only a
            // SecurityException ends run, with a log entry and no status report.
            dir.mkdirs();
        } catch (SecurityException ex) {
            Log.e(TAG, "Folder created failed", ex);
            return;
        }
        fileName2 = MediaUtils.fixFileName(fileName2);
        try {
            //Skip download if duplicate
            File localFile = cloudPath == null ? new File(dir, fileName2)
                    : new File(dir, "AlbumArt.jpg");
            // A skip needs all three conditions. For example, a size of 2048 and a local file of
            // 2048 bytes completes at once, while a recorded size of 0 or less never skips.
            if (localFile.exists() && (mediaInfo.getLong("size") > 0)
                    && (localFile.length() == mediaInfo.getLong("size"))) {
                setFileName(localFile.getPath());
                notifyCompleted("Skip download because file exists in local with the same size.");
                return;
            }
            // The target path must be set before super.run. Any exception from the download is
            // only logged.
            super.setFileName(localFile.getPath());
            super.run();
        } catch (Exception ex) {
            Log.e(TAG, "Download from CLD failed", ex);
        }
    }

}
