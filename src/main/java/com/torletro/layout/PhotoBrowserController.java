/*
 * Specialises ContentBrowser for photos. Activation also installs the upload handler, and the top
 * bar spec is built once and then cached. Going to the cloud view puts the top bar in PHOTO mode,
 * and bottom bar updates refresh tab selection on the UI thread when at the playlist root.
 * JavaScript can record the last photo folder index in the layout manager.
 */
package com.torletro.layout;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.browser.ContentBrowser;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.TextStyle;
import com.torletro.widget.TopBarMode;

public class PhotoBrowserController extends ContentBrowser {

    private static final String TAG4 = PhotoBrowserController.class.getSimpleName();
    private TextStyle topBarSpec = null;

    public PhotoBrowserController(HufHost hufHost) {
        super(hufHost, PageType.PhotoBrowser);
    }

    @Override
    public void activate() {
        Log.v(TAG4,"activate");
        super.activate();
        setUploadHandler(mUploadHandler);
    }

    @Override
    public TextStyle getTopBarSpec() {
        // Built on first request and reused afterwards, so every later caller gets the same
        // TextStyle.
        if (this.topBarSpec == null) {
            topBarSpec = new TextStyle();
            topBarSpec.text = "huf.PhotoBrowserController";
        }
        return topBarSpec;
    }

    @Override
    public void gotoCLCloud() {
        super.gotoCLCloud();
        mTopBar.setMode(TopBarMode.PHOTO);
    }

    @Override
    public void showHideBottomBar(boolean forceHide) {
        super.showHideBottomBar(forceHide);
        // Queued after the base class has updated the bar; the tab selection is refreshed only at
        // the playlist root.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (mBottomBar != null) {
                    if (mIsPlaylistRoot == true) {
                        mBottomBar.updateTabSelection();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void setLastPhotoFolderIndex(int index) {
        Log.i(TAG4, "setLastPhotoFolderIndex: "+ index + " called from JS");
        getLayoutManager().setLastPhotoFolderIndex(index);
    }

}
