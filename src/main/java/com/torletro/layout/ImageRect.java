/*
 * Stores a float rectangle by its left, top, right and bottom edges, tied to a
 * PhotoPlayerController.
 */
package com.torletro.layout;

final class ImageRect {
    final PhotoPlayerController owner;
    float left;
    float top;
    float right;
    float bottom;

    public ImageRect(PhotoPlayerController photoPlayerController, float l, float t, float r, float b) {
        owner = photoPlayerController;
        left = l;
        top = t;
        right = r;
        bottom = b;
    }
}
