/*
 * Releasable receiver of previous, play/pause and next media key events.
 */
package com.torletro.widget;

import com.torletro.common.Releasable;

public interface MediaKeyListener extends Releasable
{
    void onMediaKeyPrevious();

    void onMediaKeyPlayPause();

    void onMediaKeyNext();
}
