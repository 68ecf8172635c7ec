/*
 * Tracks whether any Cast-category media route can be reached and shows or hides a cast button to
 * match, and separately asks a UPnP media server plugin for local play-to and album-art URIs.
 * initRouterOnUIThread has to run before activate, or no discovery starts. activate registers
 * MediaRouterCallback, which adds and removes matching route ids in mCastDevice and changes the
 * button only when that set goes from empty to non-empty or back, and deactivate unregisters it
 * and empties the set. The static URI methods stand alone: they find the plugin on the host, pass
 * it a two-item JSON-style array and strip quotes and backslashes from the reply.
 */
package com.torletro.util.cast;

import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.View;

import com.torletro.dms.access.NativeBridge;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.util.MediaStoreUtils;

import java.util.HashSet;
import java.util.Set;

public class CastHelper {
	private static final String TAG = CastHelper.class.getSimpleName();

	private MediaRouter mMediaRouter;
	View mCastImage = null;
	/**
	 * Set only when a callback is really registered, so an activate made while the router is still
	 * null can be retried later.
	 */
	private boolean mIsMediaRouterCallbackRegisted = false;
	/**
	 * Holds the ids of routes that passed isContainChromeCastDevice; as a set, a route reported
	 * twice counts once, and whether it is empty decides the button's visibility.
	 */
	Set mCastDevice = new HashSet();

	private MediaRouter.Callback mMediaRouterCallback = new MediaRouterCallback();
	private MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
		.addControlCategory("com.google.android.gms.cast.CATEGORY_CAST")
		.build();


	public void initRouterOnUIThread(HufHost host) {
		if (host == null) {
			Log.w(TAG, "initRouterOnUIThread() null argument!!");
		} else {
			// With a null host the router stays null, and activate and deactivate then skip every
			// router call.
			mMediaRouter = MediaRouter.getInstance(host.getApplicationContext());
		}
	}

	public void initCastUI(View castImage, final View.OnClickListener listener) {
		mCastImage = castImage;
		if (mCastImage != null) {
			// The wrapper turns clicks into a no-op when the listener is null.
			mCastImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(v);
				}
			});
		}
	}

	public void updateCastIcon() {
		if (mCastImage != null) {
			mCastImage.setVisibility(mCastDevice.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	public void activate() {
		// Already registered, so the set may already hold routes and only the button needs
		// refreshing.
		if (mIsMediaRouterCallbackRegisted) {
			updateCastIcon();
		} else {
			// Kept hidden until the callback reports a matching route.
			if (mCastImage != null)
				mCastImage.setVisibility(View.GONE);
			if (mMediaRouter != null) {
				mIsMediaRouterCallbackRegisted = true;
				// active scan plus discovery request
				mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, 5);
			}
		}
	}

	public void deactivate() {
		mIsMediaRouterCallbackRegisted = false;
		if (mMediaRouter != null) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		// The button is left as it is here; the next activate sees the cleared flag, hides the
		// button and discovers routes again from an empty set.
		mCastDevice.clear();
	}


	/**
	 * Unknown media types map to an empty type string, which is still sent to the plugin.
	 */
	private static String toDMSItemTypeFromMediaType(MediaType mediaType) {
		switch (mediaType.value) {
			case "Photo":
				return "Image";
			case "Video":
				return "Video";
			case "Music":
				return "Audio";
			default:
				return "";
		}
	}

	public static String getLocalPlayToUrlFromDMS(HufHost host, String UpnpId, MediaType mediaType) {
		return getLocalPlayToUrlFromDMS(host, UpnpId, toDMSItemTypeFromMediaType(mediaType));
	}

	private static String getLocalPlayToUrlFromDMS(HufHost host, String UpnpId, String type) {
		String result = "";
		if (host == null || UpnpId == null) {
			Log.d(TAG, "getLocalPlayToUrlFromDMS() skip! due to null argument.");
			return result;
		}
		NativeBridge DMSPlugin = (NativeBridge) host.getJavaScriptInterface("HufUPnPDMSPlugin");
		if (DMSPlugin == null) {
			Log.d(TAG, "getLocalPlayToUrlFromDMS() skip! due to no UPnPDMSWrapperPlugin.");
			return result;
		}


		String ResId = String.valueOf(MediaStoreUtils.getMediaId2(host.getContentResolver(), UpnpId));
		// For a Photo item whose id resolves to 42 this builds ["Image","42"].
		String params = "[\"" + type + "\",\"" + ResId + "\"]";
		try {
			result = DMSPlugin.callNativeUPnPMethod("getLocalPlayToUri", params);
			if (result != null) {
				result = result.replace("\\", "");
				result = result.replace("\"", "");
			} else {
				result = "";
			}
		} catch (Exception e) {
			Log.d(TAG, "getLocalPlayToUrlFromDMS() callNativeUPnPMethod fail!!", e);;
		}
		return result;
	}

	public static String getLocalAlbumArtUri(HufHost host, String UpnpId) {
		String result = "";
		if (host == null || UpnpId == null) {
			Log.d(TAG, "getLocalAlbumArtUri() skip! due to null argument.");
			return result;
		}
		NativeBridge DMSPlugin = (NativeBridge) host.getJavaScriptInterface("HufUPnPDMSPlugin");
		if (DMSPlugin == null) {
			Log.d(TAG, "getLocalAlbumArtUri() skip! due to no UPnPDMSWrapperPlugin.");
			return result;
		}


		String ResId = String.valueOf(MediaStoreUtils.getMediaId2(host.getContentResolver(), UpnpId));
		// Album art is always requested with the Audio type, whatever the item is.
		String params = "[\"Audio\",\"" + ResId + "\"]";
		try {
			result = DMSPlugin.callNativeUPnPMethod("getLocalAlbumArtUri", params);
			if (result != null) {
				result = result.replace("\\", "");
				result = result.replace("\"", "");
			} else {
				result = "";
			}
		} catch (Exception e) {
			Log.d(TAG, "getLocalAlbumArtUri() callNativeUPnPMethod fail!!", e);;
		}

		return result;
	}



	class MediaRouterCallback extends MediaRouter.Callback {
		/**
		 * A route matches only if it is non-null, has a non-zero device type and has an id
		 * containing cast in any letter case.
		 */
		private boolean isContainChromeCastDevice(MediaRouter.RouteInfo info) {
			if (info != null && info.getDeviceType() != 0 &&
					info.getId().toLowerCase().contains("cast")) {
				return true;
			}
			return false;
		}
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
			if (!isContainChromeCastDevice(info)) {
				return;
			}
			// The button is shown only when the set grows from empty; a known id that
			// onRouteChanged adds again leaves the size unchanged, so nothing happens.
			int oldSize_mCastDevice = mCastDevice.size();
			mCastDevice.add(info.getId());

			if (oldSize_mCastDevice == 0 &&
					mCastDevice.size() > oldSize_mCastDevice &&
					mCastImage != null) {
				mCastImage.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
			onRouteAdded(router, info);	// no difference between add and change.
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
			if (!isContainChromeCastDevice(info)) {
				return;
			}
			// The button is hidden only when this removal empties the set; removing an id that was
			// never tracked keeps the size, so the button stays as it is.
			int oldSize_mCastDevice = mCastDevice.size();
			mCastDevice.remove(info.getId());
			if (mCastDevice.size() == 0 &&
					mCastDevice.size() < oldSize_mCastDevice &&
					mCastImage != null) {
				mCastImage.setVisibility(View.GONE);
			}
		}
	}
}
