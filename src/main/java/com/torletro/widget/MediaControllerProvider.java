/*
 * Releasable source of the media key listener currently in control.
 */
package com.torletro.widget;

import com.torletro.common.Releasable;

public interface MediaControllerProvider extends Releasable
{
    MediaKeyListener getCurrentController();
}
