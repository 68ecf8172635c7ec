/*
 * Writes an app's launcher icon to a PNG in the app's private files directory and returns the
 * file's absolute path. The file name comes from the app name, so a later call for the same name
 * reuses the file without loading the icon. A non-bitmap drawable is first rendered onto a new
 * bitmap, which is recycled after writing.
 */
package com.torletro.spark.icon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torletro.util.MediaUtils;
import com.torletro.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class IconCache {
    public PackageManager packageManager;
    public Context        context;
    public static String  TAG = IconCache.class.getSimpleName();

    public IconCache(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public final String getIconPath(ResolveInfo appInfo, String appName) {
        // Replace characters that are not allowed in file names
        String iconFileName = appName.replaceAll("\\\\|/|\\?|:|\\*|\"|>|<|\\||\'", "_") + ".png";
        File iconPath = context.getFileStreamPath(iconFileName);
        // The cache is keyed only by the sanitized name. For example, "a/b" and "a:b" both map to
        // "a_b.png" and so share one file.
        if (iconPath.exists()) {
            return iconPath.getAbsolutePath();
        }
        Drawable iconDrawable = appInfo.loadIcon(this.packageManager);
        // True when the bitmap is created here, which makes this method responsible for recycling
        // it.
        boolean ownsBitmap = !(iconDrawable instanceof BitmapDrawable);
        Bitmap iconBm;
        if (!ownsBitmap) {
            iconBm = ((BitmapDrawable) iconDrawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1. The max clamps each side to at least
            // 1, because createBitmap rejects zero or negative sizes.
            iconBm = Bitmap.createBitmap(Math.max(1, iconDrawable.getIntrinsicWidth()),
                    Math.max(1, iconDrawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBm);
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
        }
        FileOutputStream fos = null;
        try {
            // A recycled bitmap cannot be compressed, so the path is returned without writing
            // anything.
            if (iconBm.isRecycled()) {
                return iconPath.getAbsolutePath();
            }
            // MODE_PRIVATE overwrites any partial file left by an earlier failed attempt.
            fos = context.openFileOutput(iconFileName, Context.MODE_PRIVATE);
            iconBm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception eio) {
            // On failure, the path is still returned even though the file may be missing or
            // incomplete.
            Logger.log("d", TAG, "Cannot get icon =" + appName);
        } finally {
            MediaUtils.closeQuietly(fos);
            // Only a bitmap drawn here is recycled; a bitmap taken from loadIcon may be shared
            // with other users.
            if (ownsBitmap && iconBm != null && !iconBm.isRecycled()) {
                iconBm.recycle();
            }
        }
        return iconPath.getAbsolutePath();
    }
}
