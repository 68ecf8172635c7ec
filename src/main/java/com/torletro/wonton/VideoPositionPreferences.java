/*
 * Stores per-video playback state for page script and native code. Resume points, subtitle names
 * and audio-track indexes are keyed by the path string followed directly by the id, with _SUBTITLE
 * or _AUDIO_TRACK appended for the last two; for example, path "/v.mp4" and id 12 give "/v.mp412".
 * Fixed keys hold the last played folder and file, a minimum resume duration, a DTS switch and a
 * play counter.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public final class VideoPositionPreferences extends BasePreferences {
    private static VideoPositionPreferences instance;

    /**
     * Show ad every N times
     */
    private static int adTriggerTimes = 1;

    private VideoPositionPreferences(Activity activity) {
        super(activity, "CLVideoPositionPreferences") ;
    }

    public static synchronized VideoPositionPreferences getInstance(Activity act)
    {
        if (instance == null) {
            instance = new VideoPositionPreferences(act) ;
        }

        return instance ;
    }

    @JavascriptInterface
    public final void saveResumePoint(String path, long id, long dur, long pos) {
        // A position above 1000 is saved as a string, and a position of 0 or one beyond the
        // duration deletes the record. Anything from 1 to 1000 within the duration leaves the
        // existing record as it was; for example, pos 500 with dur 60000 changes nothing.
        if (pos > 1000) {
            putString(path + String.valueOf(id), String.valueOf(pos));
        } else if (pos > dur || pos == 0) {
            deleteResumePoint(path, id);
        }
    }

    public final void saveResumeSubtitleName(String path, long id, String subTitle) {
        putString(path + String.valueOf(id) +"_SUBTITLE", subTitle);
    }

    public final String getResumeSubtitleName(String path, long id) {
        return getString(path + String.valueOf(id) +"_SUBTITLE");
    }

    public final void deleteResumeSubtitleName(String path, long id) {
        remove(path + String.valueOf(id) +"_SUBTITLE");
    }

    public final void saveResumeAudioTrackIndex(String path, long id, int index) {
        putInt(path + String.valueOf(id) +"_AUDIO_TRACK", index);
    }

    public final int getResumeAudioTrackIndex(String path, long id) {
        return getInt(path + String.valueOf(id) +"_AUDIO_TRACK");
    }

    public final void deleteResumeAudioTrackIndex(String path, long id) {
        remove(path + String.valueOf(id) +"_AUDIO_TRACK");
    }

    public final void setResumeVideoMinimumDuration(long second) {
        putLong("ResumeVideoMinimumDuration", second);
    }

    @JavascriptInterface
    public final long getResumeVideoMinimumDuration() {
        // When nothing is stored this returns 5 * 60 = 300, and the setter names its value in
        // seconds.
        return getLongWithDefault("ResumeVideoMinimumDuration", 5 * 60);
    }

    @JavascriptInterface
    public final void savePlayedPath(String key, String dirPath)
    {
        // Only the exact key PLAYED_FOLDER selects the folder slot; any other key, null included,
        // writes the file slot.
        if ("PLAYED_FOLDER".equals(key))
        {
            putString("PLAYED_FOLDER", dirPath);
        }
        else
        {
            putString("PLAYED_FILE", dirPath);
        }
    }

    @JavascriptInterface
    public final void deleteResumePoint(String path, long id)
    {
        remove(path + String.valueOf(id));
    }

    @JavascriptInterface
    public final void deletePlayedPath(String key)
    {
        if ("PLAYED_FOLDER".equals(key))
        {
            remove("PLAYED_FOLDER");
        }
        else
        {
            remove("PLAYED_FILE");
        }
    }

    @JavascriptInterface
    public final long getResumePoint(String path)
    {
        // The argument must already be the combined path-plus-id key, and Long.valueOf throws
        // NumberFormatException if the stored text is not a number.
        return Long.valueOf(getString(path));
    }

    @JavascriptInterface
    public final String getPlayedPath(String key)
    {
        if ("PLAYED_FOLDER".equals(key)) return getString("PLAYED_FOLDER");
        return getString("PLAYED_FILE");
    }

    @JavascriptInterface
    public final boolean isRecordExist(String path)
    {
        return getResumePoint(path) >= 0;
    }

    @JavascriptInterface
    public final  String getPlayedFolderKey()
    {
        return "PLAYED_FOLDER";
    }

    @JavascriptInterface
    public final String getPlayedFileKey()
    {
        return "PLAYED_FILE";
    }

    public final void setIsDTSEnable(boolean value) {
        putBoolean2("VideoIsDtsEnable", value);
    }

    public final boolean isDTSEnable() {
        return getBooleanWithDefault("VideoIsDtsEnable", false);
    }

    public final void setTimesOfPlaying(int times) {
        // Stores the count modulo adTriggerTimes, so 7 with a trigger of 3 stores 1; with the
        // initial trigger of 1, every count stores 0.
        putInt("PLAYING_TIMES", times % adTriggerTimes);
    }

    public final int getTimesOfPlaying() {
        return getInt("PLAYING_TIMES");
    }

    public final void setTriggerAdTimes(int times) {
        // Zero and negative values are ignored, which keeps the modulus in setTimesOfPlaying from
        // being zero. The value is static and is not written to preferences, so it lasts only for
        // the life of the process.
        if (times > 0)
        {
            adTriggerTimes = times;
        }
    }
}
