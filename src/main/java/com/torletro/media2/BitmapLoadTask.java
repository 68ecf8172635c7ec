/*
 * Decodes one image into a Bitmap for an ImageLoadCallback request, choosing by path: content URIs
 * go through BitmapUtil, http paths are first downloaded as a thumbnail file, and anything else is
 * decoded as a local file. The request's cancellation flag is checked before starting, after the
 * download and after decoding, and a cancelled request yields null.
 */
package com.torletro.media2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.media2.util.ImageLoadCallback;
import com.torletro.media2.util.LoadRequest;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.util.BitmapUtil;
import com.torletro.util.HttpClientFactory;

import java.io.File;

final class BitmapLoadTask implements ImageLoadCallback {
    final MediaItem item;
    private String path;
    private int sampleSize;
    protected Activity activity;

    public BitmapLoadTask(MediaItem item, Activity activity, String pid, int sampleSize) {
        this.item = item;
        this.path = pid;
        this.activity = activity;
        this.sampleSize = sampleSize;
    }

    @Override
    public Object load(LoadRequest request) {
        Bitmap result = null;

        if (path != null && !path.isEmpty()) {
            if (!request.isCancelled()) {
                if (path.indexOf("content://") >= 0) {
                    result = BitmapUtil.decodeSampledBitmapFromUri(path, 512, 512, 2);
                } else {
                    // A successful download replaces the path field with the local file, so later
                    // loads on this task skip the network.
                    if (path.indexOf("http") == 0) {
                        File thumb = HttpClientFactory.downloadFile(activity, path, DownloadMediaType.THUMBNAIL, null);
                        if (request.isCancelled())
                            return null;
                        if (thumb != null && thumb.exists())
                            path = thumb.getPath();

                    }
                    // Still an http path here means the download gave no file, so there is nothing
                    // local to decode.
                    if (path.indexOf("http") == 0)
                        return null;

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel and no alpha; an inSampleSize of 4 decodes
                    // a quarter of the width and of the height.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inSampleSize = sampleSize;
                    result = BitmapFactory.decodeFile(path, opts);
                }

                if (request.isCancelled())
                    result = null;
            }
        }

        return result;
    }
}
