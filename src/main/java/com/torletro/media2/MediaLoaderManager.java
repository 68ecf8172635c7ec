/*
 * Owns the ThumbnailLoader instances for the current LayoutStyle, building each one from a
 * resource id field of that style. reload releases the existing loaders and creates a loader for
 * each id that FileUtils.isValidResource accepts, while refresh only releases. A static pool of
 * 100 empty RectF objects under keys 0 to 99 is built when the class loads.
 */
package com.torletro.media2;

import android.app.Activity;
import android.graphics.RectF;
import android.util.SparseArray;

import com.torletro.media2.graphics.ImageSource;
import com.torletro.media2.graphics.ThumbnailLoader;
import com.torletro.media2.graphics.ThumbnailSource;
import com.torletro.media2.util.FileUtils;

import java.util.ArrayList;

public final class MediaLoaderManager {
    ThumbnailLoader dmsLoader;

    ThumbnailLoader primaryLoader;
    ThumbnailLoader secondaryLoader;
    ThumbnailLoader tertiaryLoader;

    ThumbnailLoader loader;
    ArrayList pending;
    ArrayList loaders;
    Activity activity;

    RectF bounds;
    public LayoutStyle style;
    public boolean enabled;

    static SparseArray rectPool;
    static int poolSize;

    /**
     * A ThumbnailSource already marked released is reported as null so callers skip it; any other
     * source, including null, passes through unchanged.
     */
    static ImageSource filterSource(ImageSource src) {
        if (src instanceof ThumbnailSource && ((ThumbnailSource)src).released) {
            return null;
        }

        return src;
    }

    static {
        rectPool = new SparseArray();
        for (int i = 0; i < 100; i++) {
            rectPool.append(i, new RectF());
        }
        poolSize = 0;
    }

    /**
     * style, activity, loaders and pending must be set before this runs. Style fields map to
     * loaders as follows: alignment to primaryLoader, dividerId to loader, backgroundId to
     * secondaryLoader, iconId to tertiaryLoader and maxLines to dmsLoader.
     */
    public final void reload() {
        releaseLoaders();

        if (FileUtils.isValidResource(style.alignment))
            primaryLoader = new ThumbnailLoader(activity, style.alignment);
        if (FileUtils.isValidResource(style.dividerId))
            loader = new ThumbnailLoader(activity, style.dividerId);

        releaseSecondary();
        if (FileUtils.isValidResource(style.backgroundId))
            secondaryLoader = new ThumbnailLoader(activity, style.backgroundId);
        if (FileUtils.isValidResource(style.iconId))
            tertiaryLoader = new ThumbnailLoader(activity, style.iconId);
        if (FileUtils.isValidResource(style.maxLines))
            dmsLoader = new ThumbnailLoader(activity, style.maxLines);
    }

    private void releaseLoaders() {
        if (primaryLoader != null) {
            primaryLoader.release();
            primaryLoader = null;
        }
        // Releases each loader held in the list, then empties it and pending; loader and dmsLoader
        // are not touched here.
        for (Object object : loaders) {
            ThumbnailLoader loader = (ThumbnailLoader)object;
            loader.release();
        }
        loaders.clear();
        pending.clear();
    }

    public final void refresh() {
        releaseLoaders();
        releaseSecondary();
    }

    private void releaseSecondary() {
        if (secondaryLoader != null) {
            secondaryLoader.release();
            secondaryLoader = null;
        }
        if (tertiaryLoader != null) {
            tertiaryLoader.release();
            tertiaryLoader = null;
        }
    }
}
