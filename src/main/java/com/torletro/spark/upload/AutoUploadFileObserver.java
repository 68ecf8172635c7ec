/*
 * Watches one folder and turns finished writes of matching photo or video files into delayed
 * uploads through the owning AutoUploader. When a visible subfolder is created, it hands the
 * subfolder back to the uploader so that folder gets its own watcher. An accepted file is uploaded
 * about three seconds after its first event. The uploader's pendingTimers map, guarded by its own
 * lock, stops a second event for the same path from scheduling another upload while one is
 * waiting.
 */
package com.torletro.spark.upload;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

final class AutoUploadFileObserver extends FileObserver {

    final AutoUploader uploader;
    /**
     * Base folder that is joined with the relative names onEvent receives.
     */
    private String     folderPath;

    public AutoUploadFileObserver(AutoUploader uploader, String path) {
        // Registers for CLOSE_WRITE, and for CREATE so that new subfolders are seen.
        super(path, FileObserver.CLOSE_WRITE | FileObserver.CREATE);
        this.uploader = uploader;
        folderPath = path;
    }

    @Override
    public final void onEvent(int event, String path) {
        // CLOSE_NOWRITE is also accepted, although the observer does not register for it.
        final boolean newFile = ((event & CLOSE_WRITE) == CLOSE_WRITE) || ((event & CLOSE_NOWRITE) == CLOSE_NOWRITE);
        final boolean newFolder = (event & CREATE) == CREATE;
        if (!newFile && !newFolder)
            return;
        if (TextUtils.isEmpty(path))
            return;
        // The event path is relative to the watched folder, e.g. "IMG_1.jpg" under
        // "/sdcard/DCIM/Camera" becomes "/sdcard/DCIM/Camera/IMG_1.jpg".
        final File file = new File(folderPath, path);
        // The entry may already have been removed or renamed by the time the event is handled.
        if (!file.exists())
            return;
        final String absolutePath = file.getAbsolutePath();
        if (file.isDirectory()) {
            // Folders whose names start with a dot are not watched, the same rule
            // VisibleDirectoryFilter applies during the initial tree walk.
            if (!path.startsWith(".")) {
                uploader.watchFolder(absolutePath);
            }
            return;
        } else if (!newFile) {
            return;
        } else {
            Log.v(AutoUploader.LOG_TAG, "Observe new file: " + absolutePath);
        }

        // check file extension
        boolean photo = false;
        // Matching is a case-sensitive suffix test on the name, so "a.jpg" qualifies but "a.JPG"
        // does not, and only kinds whose upload is enabled are checked.
        if (uploader.photoUploadEnabled) {
            for (String ext : AutoUploader.IMAGE_EXTENSIONS) {
                if (path.endsWith(ext)) {
                    photo = true;
                    break;
                }
            }
        }
        boolean video = false;
        if (uploader.videoUploadEnabled) {
            for (String ext : AutoUploader.VIDEO_EXTENSIONS) {
                if (path.endsWith(ext)) {
                    video = true;
                    break;
                }
            }
        }
        if (!photo && !video) {
            return;
        }
        // Final copies so the anonymous TimerTask can capture them.
        final boolean isPhoto = photo;
        final boolean isVideo = video;

        // Holding the shared map's lock makes the check and the put one atomic step against other
        // observers' event threads.
        synchronized (uploader.pendingTimers) {
            Timer timer = (Timer) uploader.pendingTimers.get(absolutePath);
            if (timer != null)
                return; // is pending
            timer = new Timer();
            // The task records the file's modification time in seconds as the new scan mark, which
            // saveLastScanTime never lets move backwards. It then uploads the file and clears the
            // path's pending entry.
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    long lastModifiedTime = (file.lastModified() / 1000);
                    if (isPhoto) {
                        uploader.saveLastScanTime(AutoUploader.AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE, lastModifiedTime);
                    } else if (isVideo) {
                        uploader.saveLastScanTime(AutoUploader.AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE, lastModifiedTime);
                    }
                    Log.v(AutoUploader.LOG_TAG, "Upload new file: " + absolutePath);
                    uploader.uploadFile(absolutePath);
                    uploader.pendingTimers.remove(absolutePath);
                }
            }, 3000);
            uploader.pendingTimers.put(absolutePath, timer);
        }
    }
}
