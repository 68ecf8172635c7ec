/*
 * Download task that saves a URL to a file with a hashed name. run checks that external storage is
 * mounted, creates the target's parent folders, sets the task's file name to the hashed name in
 * that folder and then runs the inherited download. In THUMBNAIL mode, an existing hashed file
 * counts as a hit and is reported complete without downloading.
 */
package com.torletro.spark.download;

import android.os.Environment;
import android.util.Log;

import com.torletro.util.MediaUtils;

import java.io.File;

public class FileDownloader extends DownloadTask
{
    private static final String TAG = FileDownloader.class.getSimpleName();
    private File targetFile;

    /**
     * The URL serves as both url and description, the media type goes into state, and size becomes
     * expectedSize.
     */
    public FileDownloader(String url,
                          boolean resume,
                          int size,
                          File target,
                          DownloadMediaType type,
                          DownloadMode mode) {
        super(mode);
        super.setResumable(resume);
        this.expectedSize = size;
        this.url = url;
        this.description = url;
        this.state = type;
        this.targetFile = target;
    }

    @Override
    public void run()
    {
        Thread.currentThread().setName("FileDownloader: " + this.url);
        // When storage is not mounted, run returns without any notify call.
        if (Environment.getExternalStorageState().equals("mounted")) {
            try {
                File path = this.targetFile.getParentFile();
                path.mkdirs();
                try {
                    // The file used is the parent folder plus MediaUtils.hashFileName of the
                    // target's name, not targetFile itself.
                    String hashedFilename =
                            MediaUtils.hashFileName(this.targetFile.getName());
                    File hashedVideo = new File(path, hashedFilename);
                    super.setFileName(hashedVideo.getPath());

                    if (getDownloadMode() == DownloadMode.THUMBNAIL && hashedVideo.exists()) {
                        notifyCompleted("Thumbnail hit.");
                    } else {
                        super.run();
                    }
                } catch (Exception e) {
                    // Failures are only logged here, with no notify call from this method.
                    Log.e(TAG, "Download file failed", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Folder created failed", e);
            }
        }
    }

}
