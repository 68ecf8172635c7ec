package com.torletro.moovielive;

import android.os.Message;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Answers a page's request for a new window by building a pop-up WebView, adding it to the
 * activity's container and returning it through the message's transport.
 */
final class MoovieliveChromeClient extends WebChromeClient {

	final MoovieliveActivity activity;

	MoovieliveChromeClient(MoovieliveActivity activity){
		this.activity = activity;
	}

	@Override
	public final boolean onCreateWindow (WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// The main view stays paused while the pop-up is in front; closing the pop-up with Back
		// resumes it.
		if (this.activity.mainWebView != null) {
			this.activity.mainWebView.onPause();
		}

		this.activity.popupWebView = new WebView(this.activity);
		this.activity.popupWebView.setWebViewClient(new MoovieliveWebViewClient(this.activity));
		this.activity.popupWebView.getSettings().setJavaScriptEnabled(true);
		this.activity.popupWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.activity.popUpWindowContainer.addView(this.activity.popupWebView);
		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		// The new window gets content only after the transport carries the view and the message is
		// sent; returning true reports that a window was created.
		transport.setWebView(this.activity.popupWebView);
		resultMsg.sendToTarget();
		return true;
	};
}
