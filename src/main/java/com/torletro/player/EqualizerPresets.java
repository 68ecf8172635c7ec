/*
 * Holds a fixed ten-band equalizer table of seven presets and hands out each preset's name, gains
 * and preamp value. The same index selects a row of presetGains, an entry of preamps and an entry
 * of presetNameIds, and each gain row lines up with bandFrequencies. When enabled, getPresetGains
 * returns a copy scaled so that no band exceeds maxGain in magnitude; otherwise it returns the
 * stored row.
 */
package com.torletro.player;

import android.content.res.Resources;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;

import java.util.Arrays;

public final class EqualizerPresets {    
    
    static boolean enabled = true;

    static float maxGain = 8f;
    
    /**
     * These are band centres in Hz, and each gain row has one value per entry here.
     */
    static long[] bandFrequencies = {
        31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    static int[] presetNameIds = {
        R.string.equalizer_flat,
        R.string.equalizer_bass_booster,
        R.string.equalizer_bass_reducer,
        R.string.equalizer_treble_booster,
        R.string.equalizer_lounge,
        R.string.equalizer_pop,
        R.string.equalizer_rock,
    };

    static float[][] presetGains = {
        {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f},
        {10.7f, 10.1f, 5.6f, 0.0f, -1.2f, -1.2f, 0.0f, 0.0f, 0.0f, 0.0f},
        {-12.0f, -11.0f, -10.5f, -9.5f, -8.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f},
        {-9.6f, -9.6f, -9.6f, -4.0f, 2.4f, 11.2f, 16.0f, 16.0f, 16.0f, 16.8f},
        {-9.7f, -8.5f, -2.4f, 2.7f, 9.1f, 0.5f, -1.5f, -1.3f, 0.0f, 0.0f},
        {1.9f, 4.2f, 7.9f, 5.9f, 1.6f, 0.0f, 0.0f, 1.9f, 4.8f, 7.4f},
        {4.0f, 4.0f, 2.4f, 0.0f, -4.0f, -5.6f, -3.2f, 0.0f, 2.4f, 6.0f}
    };

    static float[] preamps = new float[]
    {
        12f, 8f, 12f, 8f, 11f, 10f, 11f
    };
    
    static String[] getPresetNames(HufHost host)
    {
        Resources res = host.getResources();
        String[] presetNames = new String[presetNameIds.length];
        for (int i = 0; i < presetNameIds.length; i++)
        {
            presetNames[i] = res.getString(presetNameIds[i]);
        }
        
        return presetNames;
    }
    
    static long[] getBandFrequencies()
    {
        return bandFrequencies;
    }
    
    /**
     * The index must be 0 to 6, or the array access throws.
     */
    static float[] getPresetGains(int index)
    {
        if (enabled)
        {
            // The row is copied so that the scaling below never alters the shared table.
            float[] gains = Arrays.copyOf(presetGains[index], presetGains[index].length);
            float largestGain = 0;
            for (float g : gains)
            {
                if (Math.abs(g) > largestGain)
                {
                    largestGain = Math.abs(g);
                }
            }
            
            // Example: treble booster peaks at 16.8, so the scale is 8/16.8 ≈ 0.476 and its 16.0
            // bands become about 7.62; the flat preset peaks at 0 and comes back unscaled.
            if (largestGain > maxGain)
            {                
                float scaleFactor = maxGain / largestGain;
                for (int i = 0; i < gains.length; i++)
                {
                    gains[i] *= scaleFactor;
                }
            }
            
            return gains;
        }
        else
        {
            // This returns the table row itself, so a caller who writes to it changes the preset
            // for later calls.
            return presetGains[index];
        }
    }
    
    static float getPreamp(int index)
    {
        return preamps[index];
    }
    
    public static int getPresetCount()
    {
        return presetNameIds.length;
    }
}
