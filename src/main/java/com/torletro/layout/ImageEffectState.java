/*
 * Holds the animation state of one photo by id: five ImageEffectElement tracks plus a fit scale
 * and a fill scale. The image size comes from the PhotoPlayer behind the owner's weak reference,
 * and yTrack is the track set to the computed target scale. The zoom track's target chooses both
 * which scale is used and whether the display width or height limits centring.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.huf4android.PhotoPlayer;

final class ImageEffectState {
    final PhotoPlayerController owner;
    ImageEffectElement xTrack;
    ImageEffectElement yTrack;
    ImageEffectElement zoomTrack;
    ImageEffectElement angleTrack;
    ImageEffectElement alphaTrack;
    int imageId;
    float fitScale;
    float fillScale;

    ImageEffectState(PhotoPlayerController owner, int id) {
        this.owner = owner;
        xTrack = new ImageEffectElement(owner, 0f);
        // yTrack starts at 1 and is replaced by the target scale only if the image is already
        // complete.
        yTrack = new ImageEffectElement(owner, 1f);
        zoomTrack = new ImageEffectElement(owner, 0f);
        angleTrack = new ImageEffectElement(owner, 0f);
        alphaTrack = new ImageEffectElement(owner, 0f);
        fitScale = 1f;
        fillScale = 1f;
        imageId = id;
        if (this.isImageReady()) {
            computeScales();
            yTrack.setImmediately(getTargetScale());
        }
    }

    final boolean isAnimating() {
        return xTrack.running || yTrack.running || zoomTrack.running || angleTrack.running || alphaTrack.running;
    }

    /**
     * Scales are always recomputed, but yTrack only snaps to the new target when the image is
     * complete and isRotate is true.
     */
    final void applyScale(boolean isRotate) {
        computeScales();
        if ((this.isImageReady()) && (isRotate == true)) {
            yTrack.setImmediately(getTargetScale());
        }
    }

    /**
     * Returns -1 once the PhotoPlayer has been collected.
     */
    final int getImageWidth() {
        int width = -1;
        int imageId = this.imageId;
        PhotoPlayer photoPlayer = (PhotoPlayer)owner.surfaceRef.imageRef.get();
        if (photoPlayer != null) {
            width = photoPlayer.getImageWidth(String.valueOf(imageId));
        }
        return width;
    }

    final int getImageHeight() {
        int height = -1;
        int imageId = this.imageId;
        PhotoPlayer photoPlayer = (PhotoPlayer)owner.surfaceRef.imageRef.get();
        if (photoPlayer != null) {
            height = photoPlayer.getImageHeight(String.valueOf(imageId));
        }
        return height;
    }

    /**
     * A NullPointerException during the lookup counts as not ready.
     */
    final boolean isImageReady() {
        boolean ready = false;
        try {
            int imageId = this.imageId;
            PhotoPlayer photoPlayer = (PhotoPlayer)owner.surfaceRef.imageRef.get();
            if (photoPlayer != null) {
                ready = photoPlayer.isImageComplete(String.valueOf(imageId));
            }
        } catch (NullPointerException e) {
            Log.e(PhotoPlayerController.TAG, "PhotoPlayerController: isImageComplete- Null Pointer Exception");
            ready = false;
        }
        return ready;
    }

    private void computeScales() {
        float width = this.getImageWidth();
        float height = this.getImageHeight();
        float displayWidth = owner.getDisplayWidth();
        float displayHeight = owner.getDisplayHeight();
        // fitScale fits the image as it is, and fillScale fits it with width and height swapped: a
        // 4000x3000 image on a 1920x1080 display gives fit min(0.48, 0.36) = 0.36 and fill
        // min(0.64, 0.27) = 0.27.
        if ((width != 0f) && (height != 0f)) {
            fitScale = Math.min(displayWidth / width, displayHeight / height);
            fillScale = Math.min(displayWidth / height, displayHeight / width);
        }
    }

    /**
     * A whole-number zoom target such as 0 or 1 selects fitScale; a fractional one such as 0.5
     * selects fillScale.
     */
    final float getTargetScale() {
        return (zoomTrack.to % 1f == 0f ? fitScale : fillScale);
    }

    final ImageOffset getCenterOffset() {
        float offsetY;
        float offsetX;
        float scaledWidth = getImageWidth() * yTrack.to;
        float displayWidth = owner.getDisplayWidth();
        float limit = zoomTrack.to % 1.0f == 0.0f ? displayWidth : owner.getDisplayHeight();
        // Offsets are zero when the scaled width fits the limit; otherwise they split the
        // overflow, so a width of 4000 at scale 0.5 against 1920 gives x = -40 and y = 40.
        if (scaledWidth <= limit) {
            offsetX = 0.0f;
            offsetY = 0.0f;
        } else {
            offsetX = (limit - scaledWidth)/ 2.0f;
            offsetY = (scaledWidth - limit)/ 2.0f;
        }
        return new ImageOffset(owner, offsetX, offsetY);
    }
}
