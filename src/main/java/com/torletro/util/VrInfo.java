package com.torletro.util;

/**
 * What VrSupport found out about a photo or a video: whether it is a 360 panorama or VR video,
 * and whether it holds a stereo (over-under) pair.
 */
public final class VrInfo {
    final boolean panorama;
    final boolean vrVideo;
    final boolean stereo;

    /**
     * Package-private, so only this package builds it. VrSupport sets panorama only for photos and
     * vrVideo only for videos.
     */
    VrInfo(boolean panorama, boolean vrVideo, boolean stereo) {
        this.panorama = panorama;
        this.vrVideo = vrVideo;
        this.stereo = stereo;
    }

    public final boolean isPanorama() {
        return panorama;
    }

    public final boolean isVrVideo() {
        return vrVideo;
    }

    public final boolean isStereo() {
        return stereo;
    }
}
