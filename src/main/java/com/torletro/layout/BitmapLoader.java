/*
 * Loads one bitmap into an ImageView found under a PlayerDmrController's root view. Each load
 * takes its source from a resource id or a path and runs it through decodeSampled with the
 * optional clip rectangle, the rotation and the configured sample size. The result is then posted
 * to the UI thread. recycle2 sets a flag that keeps any still-pending post from setting the image,
 * and recycles the view's drawing cache. The loading and recycling methods are synchronized on the
 * loader, so they do not interleave.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.util.BitmapUtil;
import com.torletro.util.HttpClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class BitmapLoader {

    private static final String TAG = BitmapLoader.class.getSimpleName();

    private Activity activity = null;
    private PlayerDmrController page = null;
    ViewGroup container = null;
    ImageView imageView = null;

    private Rect clipRect = null;
    int rotation = -1;
    boolean recycled = false;

    /**
     * container and img are view ids, resolved once here under the page's root view; page must be
     * non-null.
     */
    public BitmapLoader(Activity activity,  PlayerDmrController page, int container, int img) {
        this.activity = activity;
        this.page = page;
        this.container = (ViewGroup) this.page.getRootView().findViewById(container);
        this.imageView = (ImageView) this.page.getRootView().findViewById(img);
    }

    /**
     * Needs at least four values, in left, top, right, bottom order, and only affects loads made
     * after this call.
     */
    public final void setClipRect(int[] cropinfo) {
        clipRect = new Rect(cropinfo[0], cropinfo[1], cropinfo[2], cropinfo[3]);
    }

    public final synchronized void loadResource(int drawableId) {
        final Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), drawableId);
        showBitmap(decodeSampled(bitmap));
    }

    /**
     * The prefix picks the source: content URIs go through the content resolver, http and https
     * URLs through a downloaded thumbnail file, paths starting with images through assets, and
     * anything else is read as a local file. A failed open leaves bitmap null, which is still
     * passed on; with no activity, nothing is loaded or shown.
     */
    protected final synchronized void loadFromPath(String filePath) {
        Bitmap bitmap = null;
        if (activity != null) {
            if (filePath.startsWith("content")) {
                Uri imageUri = Uri.parse(filePath);
                InputStream in = null;
                try {
                    in = activity.getContentResolver().openInputStream(imageUri);
                    bitmap= BitmapFactory.decodeStream(in);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (filePath.startsWith("http")) {
                File outputFile = HttpClientFactory.downloadFile(activity, filePath, DownloadMediaType.THUMBNAIL, null);
                if (outputFile != null && outputFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(outputFile.getPath());
                }
            } else if (filePath.startsWith("images")) { // is from assets
                try {
                    bitmap= BitmapFactory.decodeStream(activity.getAssets().open(filePath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                bitmap = BitmapUtil.decodeThumbnail(filePath, activity.getResources().getInteger(R.integer.thumbnail_maximum_size));
            }
            showBitmap(decodeSampled(bitmap));
        }
    }

    /**
     * recycled is read when the posted runnable runs, so a recycle2 call made before then keeps
     * the bitmap off the view.
     */
    private synchronized void showBitmap(final Bitmap bitmap) {
        Log.i(TAG, "setNewBitmap");
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if ((imageView != null) && (recycled == false)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    public final synchronized void recycle2() {
        Log.i(TAG, "recycle");
        recycled = true;
        // The loop body runs exactly once, for i equal to 0.
        for (int i = 0; i <= 0; i++) {
            if ((imageView != null) && (imageView.getDrawingCache() != null)) {
                imageView.getDrawingCache().recycle();
            }
        }
    }

    /**
     * The sample size is read from resources on every call; clipRect is null and rotation is -1
     * unless they were set before loading.
     */
    private synchronized Bitmap decodeSampled(Bitmap bitmap) {
        Log.i(TAG, "BitmapSampleSize "+ activity.getResources().getInteger(R.integer.BitmapSampleSize));
        return BitmapUtil.createThumbBitmap(activity, bitmap, clipRect,
            rotation, activity.getResources().getInteger(R.integer.BitmapSampleSize), false);
    }

}
