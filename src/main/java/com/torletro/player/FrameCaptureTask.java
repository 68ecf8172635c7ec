/*
 * Saves one video frame as a PNG on its own thread. The frame near the requested time is read from
 * the player's current dataUri with MediaMetadataRetriever and written to a FrameCapture folder in
 * app storage as fileName plus ".png", replacing any earlier file of that name. When no frame
 * comes back, it asks the player for a new capture one second earlier.
 */
package com.torletro.player;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.torletro.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;

final class FrameCaptureTask implements Runnable {
    final VideoPlayer player;
    final String fileName;
    final long positionMs;

    FrameCaptureTask(final VideoPlayer player, final String fileName, final long positionMs) {
        this.player = player;
        this.fileName = fileName;
        this.positionMs = positionMs;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("captureVideoFrame");

        if (player.dataUri != null)
            try {
                final File dir = new File(MediaUtils.getStorageDir(player.controller), "FrameCapture");
                if (!dir.exists())
                    dir.mkdirs();

                final File existsf = new File(dir, fileName + ".png");
                // The old capture is removed first, so a failed capture leaves no out-of-date
                // image under this name.
                if (dir.exists())
                    existsf.delete();

                final File f = new File(dir, fileName + ".png");
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                final Bitmap bmp;
                try {
                    retriever.setDataSource(player.controller, player.dataUri);
                    // The retriever takes microseconds, so 2500 ms becomes 2500000. The nearest
                    // sync frame may lie away from that exact time.
                    bmp = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    retriever.release();
                }

                if (bmp != null)
                    try {
                        final FileOutputStream out = new FileOutputStream(f);
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.e("VideoPlayer", "Fail to save bitmap", e);
                    }
                else {
                    // captureVideoFrame ignores negative times, so the retries end: 2500 leads to
                    // 1500, then 500, then -500, which starts nothing.
                    Log.e("VideoPlayer", "Fail to save bitmap position = " + positionMs);
                    // retry one second earlier
                    player.captureVideoFrame(positionMs - 1000L, fileName);
                }

                // Clearing dataUri makes later tasks do nothing until the next open sets it again.
                // It also makes isAviFile answer true, so the track queries return null.
                player.dataUri = null;
            } catch (Exception e) {
                Log.e("VideoPlayer", "Fail to save bitmap", e);
            }
    }
}
