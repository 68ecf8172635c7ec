/*
 * Stores the chosen equalizer preset index in the private file CLAudioPreferences through one
 * shared instance, and on read checks that index against the preset count from EqualizerPresets.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.content.Context;

import com.torletro.player.EqualizerPresets;

public final class AudioPreferences extends BasePreferences {
    private static AudioPreferences instance = null;

    private AudioPreferences(Activity activity) {
        super(activity, "CLAudioPreferences");
    }

    private AudioPreferences(Context context) {
        super(context, "CLAudioPreferences");
    }

    /**
     * Both getInstance overloads fill the same static field, so the first call of either one picks
     * the context and later arguments are ignored.
     */
    public static synchronized AudioPreferences getInstance(Activity activity) {
        if (instance == null) {
            instance = new AudioPreferences(activity);
        }
        return instance;
    }

    public static synchronized AudioPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPreferences(context);
        }
        return instance;
    }

    public final void saveEuqalizerSetting(int setting) {
        putInt("_EQUALIZER", setting);
    }

    public final int getEuqalizerSetting() {
        int presetIndex = getIntWithDefault("_EQUALIZER", 0);
        // A stored index at or above the preset count returns 0; with 10 presets a stored 12 gives
        // 0, while 3 gives 3.
        if (presetIndex < EqualizerPresets.getPresetCount()) {
            return presetIndex;
        }
        return 0;
    }
}
