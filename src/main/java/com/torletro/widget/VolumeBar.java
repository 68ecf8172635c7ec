/*
 * Wraps a SeekBar as a music-stream volume control whose range runs from 0 to the stream's maximum
 * index, read from AudioManager. User drags go to VolumeSeekListener. It converts progress to a
 * fraction of that maximum, reports the fraction to the VolumeListener and calls updateThumb to
 * switch between the mute and normal thumb drawables.
 */
package com.torletro.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import com.torletro.powerdvd.PDA111031_01.R;

public final class VolumeBar {

    static String TAG = "VolumeBar";
    
    SeekBar   seekBar;
    final double      maxVolume;
    final Activity    activity;
    final VolumeListener listener;
    
    private int muteThumbRes = R.drawable.player_seekbar_volume_thumb_mute;
    private int thumbRes     = R.drawable.player_seekbar_volume_thumb;
    private Drawable thumb;
    
    private int currentThumbRes    = -1;
    private boolean dirty          = false;
    
    public VolumeBar(Activity activity, View source, final VolumeListener listener) {
        this.activity = activity;
        AudioManager audio = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        seekBar = (SeekBar)source;
        this.listener = listener;
        
        seekBar.setMax((int)maxVolume);
        seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
    }

    public final void updateThumb(boolean isMute) {
        int thumbId = isMute ? muteThumbRes : thumbRes;
        
        // Reloading is skipped when the requested drawable is already set; currentThumbRes starts
        // at -1, so the first call always loads one.
        if (currentThumbRes != thumbId) {
            currentThumbRes = thumbId;
            
            thumb = activity.getResources().getDrawable(thumbId);
            // The drawable's bounds are set to its intrinsic size before it is handed to the seek
            // bar as the thumb.
            thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
            seekBar.setThumb(thumb);
        }
    }
}
