/*
 * A background task that decodes the image at the first pair's Uri path and hands it, with the
 * pair's Options, to the owner's panorama view. It returns false without loading when VR is
 * unsupported, the argument or its Uri is null, or the controller has no panorama view. Otherwise
 * it shows the pano loading indicator, tags the view with the path and returns true.
 */
package com.torletro.huf4android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.util.VrSupport;
import com.torletro.widget.CLVrPanoramaView;
import com.google.vr.sdk.widgets.pano.VrPanoramaView.Options;

final class ImageLoaderTask extends AsyncTask<Pair<Uri, Options>, Void, Boolean> {
	final PhotoPlayer owner;

	ImageLoaderTask(PhotoPlayer owner) {
		this.owner = owner;
	}

	/**
	 * Decodes the bitmap in the background and loads it into the panorama view.
	 */
	@Override
	protected final Boolean doInBackground(Pair<Uri, Options>... params) {
		if (!VrSupport.isSupported()) {
			return false;
		}
		if (params == null || params[0] == null || params[0].first == null) {
			Log.d(PhotoPlayer.TAG, "ImageLoaderTask.doInBackground() skip!! due to null argument.");
			return false;
		}

		String imgPath = params[0].first.getPath();
		Options options = params[0].second;
		Bitmap bitmap = null;
		// The decode bounds are four times the display size. For example, a 1080×1920 display
		// allows up to 4320×7680. Decoding happens before the panorama view is checked.
		bitmap = BitmapHolder.decodeBitmap(owner.hufHost, imgPath, owner.displayWidth * 4, owner.displayHeight * 4, 0, true);

		CLVrPanoramaView panoView = owner.photoPlayerController.getPanoView();
		if (panoView == null) {
			Log.d(PhotoPlayer.TAG, "ImageLoaderTask.doInBackground() skip!! due to mPanoView = null");
			return false;
		}
		owner.photoPlayerController.showHidePanoLoading(true);
		panoView.setTag(imgPath);
		try {
			// An OutOfMemoryError while loading is only logged, and the task still returns true.
			panoView.loadImageFromBitmap(bitmap, options);
		} catch (OutOfMemoryError e) {
			Log.e(PhotoPlayer.TAG, "ImageLoaderTask.doInBackground() Error out of memory!!", e);
		}
		return true;
	}
}
