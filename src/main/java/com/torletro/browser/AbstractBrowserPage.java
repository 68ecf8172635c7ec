/*
 * Base controller for browser pages that owns a top bar and a bottom bar and keeps them in step
 * with page activation. The bars are created lazily: activate makes both, setTitle makes the top
 * bar, and the three bottom-list data setters make the bottom bar, so JavaScript can feed data
 * before the page is shown. deactivate tears the bottom bar down completely but keeps the top bar.
 * Most UI work is posted through HufHost.runOnUiThread, because @JavascriptInterface methods are
 * invoked off the UI thread. Per-view visibility recorded by setViewVisible is replayed onto the
 * root view on each activate.
 */
package com.torletro.browser;

import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.BaseController;
import com.torletro.layout.PageType;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.PopupListener;
import com.torletro.widget.SearchModes;
import com.torletro.widget.TextStyle;
import com.torletro.widget.TopBar;
import com.torletro.wonton.ApplicationPreferences;

public abstract class AbstractBrowserPage extends BaseController {
    static final String TAG = AbstractBrowserPage.class.getSimpleName();
    /**
     * setViewVisible fills this map and applyViewVisibility replays it, so a flag set before the
     * views exist takes effect at the next activate; entries are never removed.
     */
    protected SparseBooleanArray viewVisibility = new SparseBooleanArray(); // Key: id;
                                                                              // value:
                                                                              // visibility
    public TopBar mTopBar = null;
    public BottomBar mBottomBar = null;
    Animation showAnimation = null;
    Animation hideAnimation = null;
    /**
     * This flag is passed to showHideBottomBar on every activate, and deactivate resets it to
     * false.
     */
    boolean bottomBarShown = false;

    public AbstractBrowserPage(HufHost host, PageType page) {
        super(host, page);

        Log.v(TAG, "initAnimation");
        hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The static field declared further down is initialized at class load, before any instance
        // exists, so both fades last 100 ms.
        hideAnimation.setDuration(ANIMATION_DURATION_MS);
        // The fades are the bottom list popup's input-blocking overlay (see AbstractBrowserPage$5).
        // The fade-out ends by setting it to GONE, because an AlphaAnimation alone leaves the view
        // laid out but transparent.
        hideAnimation.setAnimationListener(new AbstractBrowserPage$1(this));

        showAnimation = new AlphaAnimation(0.0f, 1.0f);
        showAnimation.setDuration(ANIMATION_DURATION_MS);
        showAnimation.setAnimationListener(new AbstractBrowserPage$4(this));
    }
    
    @Override
    public int getBGDrawable() {
        // A value of -1 means either that no preferences instance was available or that no
        // background is stored; both cases fall back to the default drawable, and any other value
        // is returned unchanged as the resource id.
        int deftID = -1;
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        if (pref != null)
            deftID = pref.getBackgroundID();
        
        if (deftID == -1)
            return R.drawable.bg;
       
        return deftID;
    }

    /**
     * This is an empty hook for subclasses.
     */
    protected void onVisibilityChanged(boolean aVisibility, String aPageName) {}

    /**
     * Does nothing before the bottom bar is created or after deactivate has released it.
     */
    protected final void dismissBottomBarMenu() {
        if (mBottomBar != null)
            mBottomBar.dismiss();
    }

    @Override
    public void preConfigChanged() {
        if (mTopBar != null)
            mTopBar.closeAllPopup();

        dismissBottomBarMenu();
    }

    @Override
    public void postConfigChanged() {}

    private static long ANIMATION_DURATION_MS = 100;

    @Override
    public void activate() {
        // Each bar is built only when its field is null. The spec assigned to currentModule is set
        // only on this path, not when setTitle creates the bar, but the root view is re-pointed on
        // every activation.
        if (mBottomBar == null) {
            mBottomBar = new BottomBar(mHufHost);
            mBottomBar.popupListener = bottomBarListener;
        }
        if (mTopBar == null) {
            mTopBar = new TopBar(mHufHost);
            mTopBar.currentModule = this.getTopBarSpec();
        }
        mTopBar.setRootView(this.getRootView());

        // The bars must exist before the stored bar state and view visibilities are reapplied.
        showHideBottomBar(bottomBarShown);

        applyViewVisibility();
    }

    @Override
    public void deactivate() {
        // The popup is hidden, then the shared listener's dismiss handling runs directly, as if
        // the user had dismissed it. After that the bar is released and nulled, so the next
        // activate or data setter builds a fresh one.
        if (mBottomBar != null) {
            mBottomBar.showBottomListPopup(getRootView(), false);

            bottomBarListener.onPopupDismiss();
            
            showHideBottomBar(false);
            bottomBarShown = false;
            mBottomBar.resetHufHost();
            mBottomBar.recycle();
            mBottomBar = null;
        }
    }

    @Override
    public void setDomVisibility(final String aParentDomId, final boolean aVisibility, final boolean isCompBrowserPage) {
        HufHost.runOnUiThread(mHufHost, new AbstractBrowserPage$6(this, aParentDomId, aVisibility, isCompBrowserPage));
    }

    /**
     * Synchronized with applyViewVisibility so a write from another thread cannot interleave with
     * a replay. aVisibility must not be null, because it is unboxed when stored.
     */
    protected final synchronized void setViewVisible(int aResId, Boolean aVisibility) {
        viewVisibility.put(aResId, aVisibility);
    }

    /**
     * Each true entry becomes VISIBLE and each false entry GONE, so hidden views take no space. An
     * id that is absent from the current root makes findViewById return null; the resulting
     * exception is caught and that entry is skipped.
     */
    private synchronized void applyViewVisibility() {
        View root = getRootView();
        for (int i = 0; i < viewVisibility.size(); ++i) {
            try {
                int id = viewVisibility.keyAt(i);

                int visibility = View.GONE;
                if (viewVisibility.valueAt(i))
                    visibility = View.VISIBLE;

                root.findViewById(id).setVisibility(visibility);
            } catch (Throwable th) {
                continue;
            }
        }
    }

    @JavascriptInterface
    public void resetTopBar() {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (mTopBar != null)
                    mTopBar.resetTopBar();
            };
        });
    }

    @JavascriptInterface
    public void setTitle(final String aTitle) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (mTopBar == null) {
                    mTopBar = new TopBar(mHufHost);
                }
                mTopBar.setRootView(getRootView());
                mTopBar.setTitle(aTitle);
            };
        });
    }

    /**
     * activate and initModule use this spec to configure the top bar.
     */
    abstract public TextStyle getTopBarSpec();

    /**
     * Re-applies the spec and closes the popups on bars that already exist; it never creates a
     * bar.
     */
    public void initModule() {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (mTopBar != null) {
                    mTopBar.applySpec(getTopBarSpec());
                    mTopBar.setRootView(getRootView());
                    mTopBar.closeAllPopup();
                }
                if (mBottomBar != null) {
                    mBottomBar.showBottomListPopup(getRootView(), false);
                }
            }
        });
    }

    @JavascriptInterface
    public void setBottomBarStyle(String BarStyle) {

        // This runs on the calling thread and is a no-op before the bottom bar exists; the style
        // is not remembered for a bar created later.
        if (mBottomBar != null) {
            mBottomBar.setBarStyle(BarStyle);
        }
    }

    @JavascriptInterface
    public void resetHighlightCommand() {
        if (mBottomBar != null)
            mBottomBar.resetSelectedId();
    }

    public int getSearchLayoutMode() {
        // Reports SearchModes.DEFAULT while no top bar exists.
        return (mTopBar == null) ? SearchModes.DEFAULT : mTopBar.getSearchMode();
    }

    @JavascriptInterface
    public String getBottomBarStyle() {
        if (mBottomBar != null) {
            return mBottomBar.getCurrentBarStyle();
        } else {
            return "";
        }
    }

    /**
     * Builds the bar of the current style into the page, or empties it; search input and search
     * results other than the photo and music context menus keep it hidden.
     */
    public void showHideBottomBar(boolean aSetShow) {
        // The show or hide choice is posted, so it takes effect only when the UI thread runs the
        // runnable.
        HufHost.runOnUiThread(mHufHost, new AbstractBrowserPage$10(this, aSetShow));
    }

    /**
     * Instance field initializers run right after super(), before the constructor body, so this
     * single listener already exists when activate or any data setter attaches it to a new
     * BottomBar.
     */
    private PopupListener bottomBarListener = new AbstractBrowserPage$5(this);

    @JavascriptInterface
    public void appendBottomListDataProvider(final String aJSON) {
        // Like the two setters below, this creates the bottom bar with the shared listener if it
        // is missing, so list data can arrive before activate.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (mBottomBar == null) {
                    mBottomBar = new BottomBar(mHufHost);
                    mBottomBar.popupListener = bottomBarListener;
                }
                mBottomBar.appendBottomListData(aJSON);
            }
        });
    }

    @JavascriptInterface
    public void setBottomListDataProvider(final String aJSON) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (mBottomBar == null) {
                    mBottomBar = new BottomBar(mHufHost);
                    mBottomBar.popupListener = bottomBarListener;
                }
                mBottomBar.setListData(aJSON);
            }
        });
    }

    @JavascriptInterface
    public void setBottomListDataProviderTopItem(final String aJSON) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (mBottomBar == null) {
                    mBottomBar = new BottomBar(mHufHost);
                    mBottomBar.popupListener = bottomBarListener;
                }
                // Runs synchronously inside the posted runnable, not posted again, so it sees the
                // bar created just above.
                new AbstractBrowserPage$3(AbstractBrowserPage.this, aJSON).run();
            }
        });
    }
}
