/*
 * Names the commands that PlayerCommandThread can queue.
 */
package com.torletro.player;

enum PlayerCommandType {
    OPEN_VIDEO,
    RELEASE_MEDIAPLAYER
}
