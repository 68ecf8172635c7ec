/*
 * Shows a web portal in a main WebView and opens a second WebView inside a FrameLayout container
 * whenever a page asks for a new window. The chrome and view clients in this package read and
 * write mainWebView, popupWebView and popUpWindowContainer directly, so these package-private
 * fields are shared state. The home button, Back and the lifecycle callbacks deal with an open
 * pop-up before the main view, and the main view is paused while a pop-up or another app is in
 * front.
 */
package com.torletro.moovielive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.VideoPositionPreferences;

public class MoovieliveActivity extends Activity {

	/**
	 * Also used as the log tag by the web view client.
	 */
	static final String LOG_TAG = MoovieliveActivity.class.getSimpleName();
	WebView             mainWebView = null;
	/**
	 * Null whenever no pop-up is open; every path that closes one hides it, removes it from the
	 * container and clears this field.
	 */
	WebView             popupWebView;
	FrameLayout         popUpWindowContainer;
	private View homeButton;

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater lf = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View wizardView = lf.inflate(R.layout.activity_moovielive, null);
		
		/* Set Background */
		ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
		// -1 means no saved background, or no preferences, so the default drawable is used.
		int bgID = -1;
		if (prefs != null) { bgID = prefs.getBackgroundID(); }
		if( bgID == -1 ){
			wizardView.setBackgroundResource(R.drawable.medialocation_bg);
		}
		else{
			wizardView.setBackgroundResource(bgID);
		}

		// Must come before the findViewById calls, which search this layout.
		setContentView(wizardView);

		if (this.mainWebView == null) {
			this.mainWebView = (WebView) findViewById(R.id.moovielive);

			if (this.mainWebView != null) {
				WebSettings webSettings = this.mainWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				this.mainWebView.setWebViewClient(new MoovieliveWebViewClient(this));
				// Lets pages open new windows, which reach MoovieliveChromeClient.onCreateWindow.
				webSettings.setSupportMultipleWindows(true);
				this.mainWebView.setWebChromeClient(new MoovieliveChromeClient(this));
				// The premium entry page loads when DTS is enabled or the build is not the free
				// version; otherwise the free entry page loads.
				if (VideoPositionPreferences.getInstance(this).isDTSEnable() || !App.getResBoolean(R.integer.CONFIG_IS_FREE_VER)) {
					this.mainWebView.loadUrl("http://www.videoportal.example/index.do?iap=premium");
				}
				else {
					this.mainWebView.loadUrl("http://www.videoportal.example/?utm_source=pmp");
				}
			}
		}

		this.homeButton = this.findViewById(R.id.TopButtonHomePage);
		if (this.homeButton != null) {
			this.homeButton.setOnClickListener(new View.OnClickListener() {
				// Closes any pop-up, pauses and drops the main view, then finishes whatever the
				// browsing history holds.
				@Override public void onClick (View v) {
					if (popupWebView != null) {
						popupWebView.setVisibility(View.GONE);
						popUpWindowContainer.removeView(popupWebView);
						popupWebView = null;
					}
					if (mainWebView != null) {
						mainWebView.onPause();
						mainWebView = null;
					}
					finish();
				}
			});
		}

		// The chrome client adds pop-up views to this container.
		this.popUpWindowContainer = (FrameLayout) findViewById(R.id.PopUpWindow);
	}

	@Override public void onBackPressed () {
		// Back closes an open pop-up first and resumes the main view paused when it opened;
		// otherwise it goes back in history, and only with no history does it finish.
		if (this.popupWebView != null) {
			this.popupWebView.onPause();
			this.popupWebView.setVisibility(View.GONE);
			this.popUpWindowContainer.removeView(this.popupWebView);
			this.popupWebView = null;
			if (this.mainWebView != null) {
				this.mainWebView.onResume();
			}
		} else if (this.mainWebView != null && this.mainWebView.canGoBack()) {
			this.mainWebView.goBack();
		} else {
			if (this.mainWebView != null) {
				this.mainWebView.onPause();
				this.mainWebView = null;
			}
			finish();
		}
	}

	@Override public void onResume () {
		// Both views resume before super.onResume and pause before super.onPause, so page content
		// is paused while the activity is hidden.
		if (this.mainWebView != null) {
			this.mainWebView.onResume();
		}
		if (this.popupWebView != null) {
			this.popupWebView.onResume();
		}
		super.onResume();
	}

	@Override public void onPause () {
		if (this.mainWebView != null) { this.mainWebView.onPause(); }
		if (this.popupWebView != null) { this.popupWebView.onPause(); }
		super.onPause();
	}

}
