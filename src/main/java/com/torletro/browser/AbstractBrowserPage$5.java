/*
 * Links the bottom bar popup to the page: showing and dismissing each send an event name to the
 * page's script host, and the result callback passes the effective visibility and bar style to the
 * page.
 */
package com.torletro.browser;

import android.os.Build;
import android.view.View;

import com.torletro.powerdvd.PDA111031_01.R;

/**
 * Animates the blocking overlay as the bottom popup opens and closes, only from Ice Cream Sandwich
 * on, and tells the page the list was shown or hidden.
 */
final class AbstractBrowserPage$5 implements com.torletro.widget.PopupListener {

	public final void onPopupShown() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View appRoot = browser.getRootView().findViewById(R.id.viewBlockRootBrowser);
			if (appRoot != null) {
				appRoot.clearAnimation();
				// Clearing first cancels any animation still running. Setting VISIBLE makes the
				// overlay appear even if an earlier hide had removed it.
				appRoot.startAnimation(browser.showAnimation);
				appRoot.setVisibility(View.VISIBLE);
			}
		}
		onBottomBarEvent("'ShowPopupList', ''");
	}

	public final void onPopupDismiss() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View appRoot = browser.getRootView().findViewById(R.id.viewBlockRootBrowser);
			if (appRoot != null) {
				appRoot.clearAnimation();
				// Visibility is not changed here; the overlay stays as it is apart from what
				// hideAnimation and its listeners do.
				appRoot.startAnimation(browser.hideAnimation);
			}
		}
		onBottomBarEvent("'HidePopupList', ''");
	}

	private void onBottomBarEvent(String args) {
		// Events are dropped when there is no host or its script root has not loaded; for example,
		// "'ShowPopupList', ''" runs as onBottomBarEvent('ShowPopupList', '').
		if (browser.mHufHost != null && browser.mHufHost.jsRootLoaded())
			browser.mHufHost.runJS("onBottomBarEvent(" + args + ")");
	}

	public final void onPopupResult(boolean popupShowing, String barStyle) {
		browser.onVisibilityChanged(popupShowing, barStyle);
	}

	AbstractBrowserPage$5(AbstractBrowserPage abstractbrowserpage) {
		browser = abstractbrowserpage;
	}

	final AbstractBrowserPage browser;
}
