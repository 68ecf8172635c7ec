/*
 * Music variant of ContentBrowser. It picks body and header backgrounds from the layout type, the
 * current content type and any user skin. It also resets to grid layout on deactivate, caches its
 * top bar style and switches the top bar for cloud navigation. It stores section-index maps and
 * exposes a JavaScript bridge that records the last music folder index.
 */
package com.torletro.layout;

import android.webkit.JavascriptInterface;

import com.torletro.browser.ContentBrowser;
import com.torletro.browser.LayoutType;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.LayoutDefaults;
import com.torletro.widget.TextStyle;
import com.torletro.widget.TopBarMode;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicBrowserPage extends ContentBrowser {
    private static final String TAG7 = MusicBrowserPage.class.getSimpleName();
    private TextStyle topBarSpec = null;

    public MusicBrowserPage(HufHost host) {
        super(host, PageType.MusicBrowser);
    }

    /**
     * Grid layout and folder content use the base background; list views use the user's skin
     * background, or the music list default when no skin is set.
     */
    @Override
    public int getBGDrawable() {
        int resId = -1;

        if (mBrowserType == LayoutType.Grid || mCurrContentType.compareTo("music_folder") == 0 || mCurrContentType.compareTo("dms_folder") == 0) {
            resId = super.getBGDrawable();
        } else {
            ApplicationPreferences appPreferences = ApplicationPreferences.getInstance(App.getAppContext());
            int skinID = (appPreferences != null) ? appPreferences.getBackgroundID() : -1;
            resId = (skinID != -1) ? skinID : R.drawable.musiclist_body_bg;
        }
        return resId;
    }

    /**
     * Returns -1 (no header background) in grid or folder views and whenever a skin is set; only
     * unskinned list views get the music list header.
     */
    @Override
    public int getHeadBGDrawable() {
        int resId = -1;
        if (mBrowserType != LayoutType.Grid && mCurrContentType.compareTo("music_folder") != 0 && mCurrContentType.compareTo("dms_folder") != 0) {
            ApplicationPreferences appPreferences = ApplicationPreferences.getInstance(App.getAppContext());
            int skinID = (appPreferences != null) ? appPreferences.getBackgroundID() : -1;
            resId = (skinID != -1) ? -1 : R.drawable.musiclist_top_bg;
        }
        return resId;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        mBrowserType = LayoutType.Grid; // Reset layout to grid after deactivate.
    }

    @Override
    public TextStyle getTopBarSpec() {
        // Built once on first request and reused afterwards.
        if(topBarSpec == null) {
            topBarSpec = new TextStyle();
            topBarSpec.text = "huf.MusicBrowserController";
            topBarSpec.color = LayoutDefaults.Music;
        }
        return topBarSpec;
    }

    @Override
    public void gotoCLCloud() {
        super.gotoCLCloud();
        // Runs after the base navigation so the top bar ends in CLCloud mode.
        this.mTopBar.setMode(TopBarMode.CLCloud);
    }

    /**
     * Keeps the caller's map and list objects themselves, so later changes to them show up here.
     */
    @Override
    public void setSectionIndexer(HashMap mapIndex, HashMap mapPosToCharIndex, ArrayList sectionList) {
        this.mMapIndex = mapIndex;
        this.mMapPosToCharIndex = mapPosToCharIndex;
        this.mSectionList = sectionList;
    }

    /**
     * Callable from page JavaScript through the WebView bridge; forwards to the layout manager.
     */
    @JavascriptInterface
    public void setLastMusicFolderIndex(int index) {
        getLayoutManager().setLastMusicFolderIndex(index);
    }
}
