/*
 * Names the two decoder streams for per-track input feeding and disabling.
 */
package com.torletro.media;

enum TrackType {
    Audio,
    Video,
}
