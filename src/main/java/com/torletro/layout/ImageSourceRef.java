/*
 * Holds the PhotoPlayer only weakly, so readers such as ImageEffectState must handle get()
 * returning null.
 */
package com.torletro.layout;

import com.torletro.huf4android.PhotoPlayer;

import java.lang.ref.WeakReference;

final class ImageSourceRef {
    final PhotoPlayerController owner;
    WeakReference imageRef;

    public ImageSourceRef(PhotoPlayerController owner, PhotoPlayer photoplayer) {
        this.owner = owner;
        imageRef = null;
        imageRef = new WeakReference(photoplayer);
    }
}
