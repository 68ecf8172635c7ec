/*
 * Lists the app's pages, each with a layout resource and a text label. MusicBrowser and
 * PhotoBrowser share one layout. Entries with layout 0 have no page layout of their own. fromLabel
 * maps a label back to its entry.
 */
package com.torletro.layout;

import com.torletro.powerdvd.PDA111031_01.R;

public enum PageType {
	Home(R.layout.view_home, "Home"), About(R.layout.view_about, "About"), SidePanel(R.layout.view_sidepanel, "SidePanel"), DMSSetting(R.layout.view_dmssetting, "DMSSetting"), MusicPlayer(
			R.layout.view_musicplayer, "MusicPlayer"), PhotoPlayer(R.layout.view_photoplayer, "PhotoPlayer"), CloudSetting(R.layout.view_cloudsetting, "CloudSetting"), VideoSetting(
			R.layout.view_videosetting, "VideoSetting"), MusicBrowser(R.layout.view_content_browser, "MusicBrowser"), PhotoBrowser(R.layout.view_content_browser, "PhotoBrowser"), VideoBrowser(
			R.layout.view_content_browser_video, "VideoBrowser"), VideoPlayerDMR(R.layout.view_videoplayerdmr, "VideoPlayerDMR"), BackgroundSetting(R.layout.view_background_setting, "BackgroundSetting"),
			// Entries of the About page that open a dialog or an activity rather than a page.
			Activation(0, "Activation"), UserGuide(0, "UserGuide"), OpenSource(0, "OpenSource"), Rate(0, "Rate"), Notice(0, "Notice"), DebugSetting(0, "DebugSetting");

	final int	layoutRes;
	final String	label;

	private PageType(int layoutRes, String label) {
		this.layoutRes = layoutRes;
		this.label = label;
	}

	/**
	 * Linear search over values() with an exact, case-sensitive match. Returns null when no label
	 * matches, including for a label that differs only in case.
	 */
	public static PageType fromLabel(String label) {
		for (PageType pt : values()) {
			if (pt.label.equals(label))
				return pt;
		}
		return null;
	}
}
