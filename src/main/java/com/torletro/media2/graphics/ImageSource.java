package com.torletro.media2.graphics;

/**
 * A source of image content that the media views draw from.
 */
public abstract class ImageSource {
}
