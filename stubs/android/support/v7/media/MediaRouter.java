// Stand-in for support-v7 mediarouter's MediaRouter. No route provider is present (no cast
// devices), so a discovery finds no route and callbacks are never called.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, neither getInstance nor addCallback checks that it runs on the main thread.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * The selector and flags are ignored, and a callback already added stays as it was.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        public static final int DEVICE_TYPE_UNKNOWN = 0;

        private final String id;
        private final int deviceType;

        RouteInfo(String id, int deviceType) {
            this.id = id;
            this.deviceType = deviceType;
        }

        public String getId() {
            return id;
        }

        public int getDeviceType() {
            return deviceType;
        }
    }
}
