/*
 * Seek bar listener for VolumeBar that reacts only to progress changes the user makes.
 */
package com.torletro.widget;

import android.util.Log;
import android.widget.SeekBar;

final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    
    final VolumeBar volumeBar;
    VolumeSeekListener(VolumeBar volumeBar) {
        this.volumeBar = volumeBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)  {
        // Programmatic progress changes return here without reporting anything.
        if (!fromUser) {
            return;
        }

        Log.i(VolumeBar.TAG, "onProgressChanged: " + progress);
        
        // For example, with a maximum of 15, progress 5 gives 5/15 ≈ 0.333, and progress 0 gives
        // 0, which selects the mute thumb.
        float volume = (float) (progress / volumeBar.maxVolume);
        seekBar.setProgress(progress);
        volumeBar.updateThumb(volume <= 0.0F);
        
        if (volumeBar.listener != null) {
            volumeBar.listener.onVolumeChanged(volume);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar1) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar1) {
    }


}
