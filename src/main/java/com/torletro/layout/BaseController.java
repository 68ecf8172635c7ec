/*
 * Gives page controllers shared behavior through a host whose layout manager is fetched as a
 * JavaScript-interface object. Media keys are forwarded to player functions in the host's script.
 * getRootView inflates the page for the controller's type, and loadBackground paints body and head
 * backgrounds from overridable drawable ids, where -1 means hidden. It also shows a translucent
 * mask on some setting pages when a custom background is saved. release clears the host, after
 * which the layout lookups return null and loadBackground does nothing.
 */
package com.torletro.layout;

import android.graphics.Color;
import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

// A controller is a manipulation unit on a context based layout.
// A controller which can be an object of a class inherit this base class
// can access a layout and switches between views, changes display values.

public abstract class BaseController implements PageView {
	
	/**
	 * The page type given here selects which layout getRootView inflates and whether
	 * loadBackground may show the mask.
	 */
	public BaseController(HufHost hufhost, PageType controllerType) {
		mHufHost = hufhost;
		mControllerName = controllerType;
	}
	
	public final HufHost getHufHost() { return mHufHost; }

	/**
	 * Returns null when the host is released. A registered object under "HUFLAYOUTMANAGER" that is
	 * not a LayoutManager would fail the cast.
	 */
	public final LayoutManager getLayoutManager() {
		if (mHufHost != null)
			return (LayoutManager) mHufHost.getJavaScriptInterface("HUFLAYOUTMANAGER");
		return null;
	}
	
	/**
	 * Subclasses return a drawable id to show a head background. The default of -1 hides the head
	 * background view.
	 */
	public int getHeadBGDrawable() { return -1; }

	// Button implementation
	@Override
	public void onMediaKeyPrevious() {
		// Passes null arguments to the script function. The host must be set for the call to reach
		// a page.
		HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onPreviousButtonClick", null);
	}
	@Override
	public void onMediaKeyNext() {
		HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onNextButtonClick", null);
	}
	@Override
	public void onMediaKeyPlayPause() {
		HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
	}
	
	@Override
	public void invokeViewBottomBarShowHide(boolean show) {
	}

	// Entry point implementation
	
	@Override
	public void release() { mHufHost = null; }

	@Override
	public View getRootView() {
		// The page is inflated for mControllerName on every call. The result is null if no layout
		// manager is available.
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager != null)
			return layoutManager.inflateView(mControllerName);
		return null;
	}

	@Override
	public void preConfigChanged() {
	}

	@Override
	public void activate() {
	}

	@Override
	public void postConfigChanged() {
	}

	@Override
	public void deactivate() {
	}
	
	public final void exitPage() {
		// Pops the top page through the layout manager and does nothing after release.
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager != null)
			layoutManager.popView(null);
	}

	@Override
	public void setDomVisibility(String dom, boolean isVisible, boolean animate) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		// Reapplies the backgrounds on resume, so a preference changed elsewhere is reflected.
		loadBackground(false);
	}

	@Override
	public void loadBackground(boolean isDuplicatedSurfaceView) {
		// Bails out after release or if no view can be inflated, so callers need no null checks.
		final View rootView = this.getRootView();
		if (mHufHost == null || rootView == null)
			return;
		
		View bgView = rootView.findViewById(R.id.PageBodyBG);
		if (bgView != null) {
			// getBGDrawable is supplied through PageView. A value of -1 hides the body background,
			// and any other value is applied and made visible.
			int bgDrawable = this.getBGDrawable();
			if (bgDrawable == -1)
				bgView.setVisibility(View.GONE);
			else {
				setViewBackgroundResource(bgView, bgDrawable);
				bgView.setVisibility(View.VISIBLE);
			}
		}
		
		View headBGView = rootView.findViewById(R.id.PageHeadBG);
		if (headBGView != null) {
			int headBGDrawable = this.getHeadBGDrawable();
			if (headBGDrawable == -1)
				headBGView.setVisibility(View.GONE);
			else {
				setViewBackgroundResource(headBGView, headBGDrawable);
				headBGView.setVisibility(View.VISIBLE);
			}
		}
		
		// The mask needs three things: preferences are available, a custom background is saved (id
		// not -1), and the page is one of the six listed types. On any other page, or with the
		// default id, the mask is hidden.
		ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
		if (prefs != null && prefs.getBackgroundID() != -1 &&
			(mControllerName == PageType.About || mControllerName == PageType.BackgroundSetting || mControllerName == PageType.SidePanel || 
			mControllerName == PageType.DMSSetting || mControllerName == PageType.CloudSetting || mControllerName == PageType.VideoSetting)) {
			
			// show mask
			View maskView = rootView.findViewById(R.id.PageBodyBGMask);
			if (maskView != null) {
				maskView.setVisibility(View.VISIBLE);
				// Alpha 127 of 255 gives roughly half-transparent black, which darkens the custom
				// image behind the page content.
				maskView.setBackgroundColor(Color.argb(127, 0, 0, 0));
			}
		}
		else {
			View maskView = rootView.findViewById(R.id.PageBodyBGMask);
			if (maskView != null)
				maskView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Accepts a null view and returns early.
	 */
	public static void setViewBackgroundResource(View view, int resourceId) {
		if (view == null)
			return;

		// Zero and negative ids both become 0, which setBackgroundResource treats as removing the
		// background. For example, -1 clears the view's background.
		if (resourceId <= 0)
			resourceId = 0; // set background none if resourceId not positive
		view.setBackgroundResource(resourceId);
	}
	
	/**
	 * Empty by default and meant for subclasses to override. It is not called from this class.
	 */
	public void updateNewBadge() {
	}

	/**
	 * Public and read directly by the option listeners, which reach the layout manager through
	 * mHufHost.
	 */
	public PageType mControllerName;
	public HufHost mHufHost = null;
}
