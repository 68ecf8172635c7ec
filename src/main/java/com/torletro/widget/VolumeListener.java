/*
 * Receives volume changes from VolumeBar as a fraction of the stream maximum, from 0 to 1.
 */
package com.torletro.widget;

public interface VolumeListener {
    void onVolumeChanged(float val);
}
