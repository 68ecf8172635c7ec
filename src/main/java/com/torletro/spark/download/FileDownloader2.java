/*
 * Downloads a given URL into a given local file through the inherited DownloadTask.run, keeping
 * the media type in state. run names the thread, needs mounted external storage, creates the
 * parent folder, and writes to a name passed through MediaUtils.fixFileName. In THUMBNAIL mode, an
 * existing file completes at once without downloading.
 */
package com.torletro.spark.download;

import android.os.Environment;
import android.util.Log;

import com.torletro.util.MediaUtils;

import java.io.File;

public class FileDownloader2 extends DownloadTask {
    private static final String TAG = FileDownloader2.class.getSimpleName();
    private File localFile;

    /**
     * Constructs a runnable download task for url.
     *
     * @param url         source url
     * @param localFile   target local folder and file name
     * @param mediaType   music, video or image
     * @param downloadMode manual, auto or thumbnail
     */
    public FileDownloader2(String url, File localFile, DownloadMediaType mediaType,
                           DownloadMode downloadMode) {
        super(downloadMode);
        this.url = url;
        this.description = url;
        this.state = mediaType;
        this.localFile = localFile;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("FileDownloader: " + url);
        String sdcardDir = Environment.getExternalStorageState();
        if (!sdcardDir.equals(android.os.Environment.MEDIA_MOUNTED)) {
            // Unlike the cloud downloaders, this returns without any status report.
            return;
        }
        try {
            // A bare file name has no parent; the resulting exception is caught by the outer
            // handler and logged as a folder failure.
            File dir = localFile.getParentFile();
            dir.mkdirs();
            try {
                String fixedName = MediaUtils.fixFileName(localFile.getName());
                File destFile = new File(dir, fixedName);
                // The file name is set before the thumbnail check, so it is set on both the skip
                // path and the download path.
                super.setFileName(destFile.getPath());
                // Only THUMBNAIL mode skips, on existence alone and regardless of size; other
                // modes always go on to super.run.
                if (getDownloadMode() == DownloadMode.THUMBNAIL && destFile.exists()) {
                    notifyCompleted("Thumbnail hit.");
                    return;
                }
                super.run();
            } catch (Exception ex) {
                Log.e(TAG, "Download file failed", ex);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Folder created failed", ex);
        }
    }
}
