package com.torletro.moovielive;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Routes navigation in the main and pop-up views: market links leave the app through an
 * ACTION_VIEW intent after any pop-up is closed, and every other URL loads in the view that asked
 * for it. onPageStarted closes the pop-up when it reaches one of two close-dialog pages or a page
 * on the portal's own host.
 */
final class MoovieliveWebViewClient extends WebViewClient {

	final MoovieliveActivity activity;

	MoovieliveWebViewClient (MoovieliveActivity activity) {
		this.activity = activity;
	}

	@Override public final boolean shouldOverrideUrlLoading (WebView view, String url) {
		Log.v(MoovieliveActivity.LOG_TAG, "shouldOverrideUrlLoading: " + url);

		// The main view is paused before the app is left; if no activity can take the link, it is
		// resumed so the page stays live.
		if (url != null && url.startsWith("market://")) {
			if (this.activity.popupWebView != null) {
				this.activity.popupWebView.onPause();
				this.activity.popupWebView.setVisibility(View.GONE);
				this.activity.popUpWindowContainer.removeView(this.activity.popupWebView);
				this.activity.popupWebView = null;
			}
			if (this.activity.mainWebView != null) {
				this.activity.mainWebView.onPause();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w(MoovieliveActivity.LOG_TAG, "No activity to handle: " + url, e);
				if (this.activity.mainWebView != null) {
					this.activity.mainWebView.onResume();
				}
			}
		} else {
			// Every other URL resumes the main view, even when the pop-up is the one navigating;
			// returning true means this client has loaded the URL itself.
			if (activity.mainWebView != null) {
				activity.mainWebView.onResume();
			}
			view.loadUrl(url);
		}
		return true;
	}

	@Override public final void onPageStarted (WebView view, String url, Bitmap favicon) {
		Log.v(MoovieliveActivity.LOG_TAG, "onPageStarted: " + url);

		Uri uri = Uri.parse(url);
		String domain = uri.getHost();

		// && binds tighter than ||, so the "fbconnect" exclusion applies only to the portal-host
		// test, not to the two close-dialog URLs.
		if (url != null && domain != null
			&& (url.startsWith("https://www.facebook.com/plugins/close_popup.php") ||
			domain.equals("www.videoportal.example") && !url.contains("fbconnect") ||
			url.startsWith("https://www.facebook.com/dialog/return/close")
		)) {
			if (this.activity.popupWebView != null) {
				this.activity.popupWebView.onPause();
				this.activity.popupWebView.setVisibility(View.GONE);
				this.activity.popUpWindowContainer.removeView(this.activity.popupWebView);
				this.activity.popupWebView = null;
			}
		}

		super.onPageStarted(view, url, favicon);
	}

}
