/*
 * Listens to MediaRouter route events for a VideoPlayerController. Added and changed routes go
 * through the same checks: a route with a known device type and an id containing cast, in any
 * case, enables the controller's cast icon. The icon is made visible only while the current media
 * path ends in .mp4, in any case.
 */
package com.torletro.layout;

import android.support.v7.media.MediaRouter;
import android.view.View;

final class CastRouteCallback extends MediaRouter.Callback {
    private final VideoPlayerController controller;

    CastRouteCallback(VideoPlayerController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route){
        if(route != null) {
            if (route.getDeviceType() != MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN) {
                // validate that this route is a cast device
                if(route.getId().toLowerCase().contains("cast")){
                    controller.enableCastIcon();
                    if (controller.castIcon != null && controller.mediaPath != null) {
                        // For example, movie.MP4 shows the icon, while movie.mkv leaves its
                        // visibility as it was.
                        if (controller.mediaPath.toLowerCase().endsWith(".mp4")) {
                            controller.castIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route){
        if(route != null) {
            if (route.getDeviceType() != MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN) {
                // validate that this route is a cast device
                if(route.getId().toLowerCase().contains("cast")){
                    controller.enableCastIcon();
                    if (controller.castIcon != null && controller.mediaPath != null) {
                        if (controller.mediaPath.toLowerCase().endsWith(".mp4")) {
                            controller.castIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
