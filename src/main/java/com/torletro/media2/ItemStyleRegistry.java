/*
 * Process-wide holder of style and metrics slots that other code assigns; it only stores them.
 * styleFor resolves a fixed string key to one of the LayoutStyle slots, and loadScales turns an
 * integer resource array into scale factors.
 */
package com.torletro.media2;

import android.content.res.Resources;

public final class ItemStyleRegistry {
    public LayoutStyle defaultStyle;
    public LayoutStyle photoFileStyle;
    public LayoutStyle photoFolderStyle;
    public LayoutStyle videoFileStyle;
    public LayoutStyle videoFolderStyle;
    public LayoutStyle musicFileStyle;
    public LayoutStyle musicFolderStyle;
    public LayoutStyle dmsStyle;
    public LayoutStyle dmsFolderStyle;
    public LayoutStyle photoDmsFileStyle;
    public LayoutStyle videoDmsFileStyle;
    public LayoutStyle musicDmsFileStyle;

    public GridMetrics photoMetrics;
    public GridMetrics videoMetrics;
    public GridMetrics musicMetrics;
    public FolderStyle photoFolderFolder;
    public FolderStyle videoFolderFolder;
    public FolderStyle musicFolderFolder;
    public FolderStyle dmsLayout;
    public FolderStyle dmsFolderLayout;
    public FolderStyle dmsRootLayout;

    private static ItemStyleRegistry instance;
    /**
     * Synchronized so that concurrent first calls still create a single instance; every slot
     * starts null until assigned.
     */
    public static synchronized ItemStyleRegistry getInstance() {
        if (instance == null) {
            instance = new ItemStyleRegistry();
        }
        return instance;
    }
    private ItemStyleRegistry() {}

    /**
     * Keys match exactly and case-sensitively; an unknown key, or a known key whose slot was never
     * assigned, returns null, and a null key throws. No key returns defaultStyle.
     */
    public LayoutStyle styleFor(String styleKey) {
        if (styleKey.compareTo("photo_file") == 0) //$NON-NLS-1$
            return photoFileStyle;
        if (styleKey.compareTo("photo_folder") == 0) //$NON-NLS-1$
            return photoFolderStyle;
        if (styleKey.compareTo("photo_dms_file") == 0) //$NON-NLS-1$
            return photoDmsFileStyle;
        if (styleKey.compareTo("video_file") == 0) //$NON-NLS-1$
            return videoFileStyle;
        if (styleKey.compareTo("video_folder") == 0) //$NON-NLS-1$
            return videoFolderStyle;
        if (styleKey.compareTo("video_dms_file") == 0) //$NON-NLS-1$
            return videoDmsFileStyle;
        if (styleKey.compareTo("music_file") == 0) //$NON-NLS-1$
            return musicFileStyle;
        if (styleKey.compareTo("music_folder") == 0) //$NON-NLS-1$
            return musicFolderStyle;
        if (styleKey.compareTo("music_dms_file") == 0) //$NON-NLS-1$
            return musicDmsFileStyle;
        if (styleKey.compareTo("dms_folder") == 0) //$NON-NLS-1$
            return dmsFolderStyle;
        if (styleKey.compareTo("dms") == 0) //$NON-NLS-1$
            return dmsStyle;

        return null;
    }

    /**
     * Resource values are stored in thousandths, so 1500 becomes 1.5f and 750 becomes 0.75f; an
     * empty array gives an empty result.
     */
    public static float[] loadScales(Resources r, int rid) {
        int[] data = r.getIntArray(rid);
        float[] result = new float[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = data[i] / 1000f;
        return result;
    }
}
