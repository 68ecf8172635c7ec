/*
 * An immutable width and height pair, kept with its owning PhotoPlayer.
 */
package com.torletro.huf4android;

final class ImageSize {
	final PhotoPlayer owner;

	public final int width;
	public final int height;

	public ImageSize(PhotoPlayer owner, int w, int h) {
		this.owner = owner;
		this.width = w;
		this.height = h;
	}
}
