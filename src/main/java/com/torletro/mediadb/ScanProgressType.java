/*
 * Six scan kinds, each with an id, the scan_info column that holds its progress, and a category: 1
 * for both image kinds, 2 for both audio kinds and 3 for both video kinds. progressKeyOf maps an
 * id to that column name.
 */
package com.torletro.mediadb;

public enum ScanProgressType {
    IMAGE(1, "image_progress", 1),
    AUDIO(2, "audio_progress", 2),
    VIDEO(3, "video_progress", 3),
    IMAGE_EXT(4, "image_ext_progress", 1),
    AUDIO_EXT(5, "audio_ext_progress", 2),
    VIDEO_EXT(6, "video_ext_progress", 3);

    final int typeId;
    final String progressKey;
    final int category;

    ScanProgressType(int typeID, String progressKey, int category) {
        this.typeId = typeID;
        this.progressKey = progressKey;
        this.category = category;
    }

    /**
     * Ids 1 to 6 map to their constant's key, and anything else, for example 0 or 7, maps to
     * unknown_progress. The switch repeats the typeId values, so a new constant needs a new case.
     */
    public static String progressKeyOf(int type) {
        String progressKey = "unknown_progress";
        switch(type) {
            case 1:
                progressKey = IMAGE.progressKey;
                break;
            case 2:
                progressKey = AUDIO.progressKey;
                break;
            case 3:
                progressKey = VIDEO.progressKey;
                break;
            case 4:
                progressKey = IMAGE_EXT.progressKey;
                break;
            case 5:
                progressKey = AUDIO_EXT.progressKey;
                break;
            case 6:
                progressKey = VIDEO_EXT.progressKey;
                break;
        }
        return progressKey;
    }
}
