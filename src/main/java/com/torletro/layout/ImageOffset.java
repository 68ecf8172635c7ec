/*
 * Pairs an x offset and a y offset, as built by ImageEffectState.getCenterOffset, with its owning
 * controller.
 */
package com.torletro.layout;

final class ImageOffset {
    final PhotoPlayerController owner;
    float x;
    float y;

    ImageOffset(PhotoPlayerController owner, float xOffset, float yOffset) {
        this.owner = owner;
        x = 0f;
        y = 0f;
        y = yOffset;
        x = xOffset;
    }
}
