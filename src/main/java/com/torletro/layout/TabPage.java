package com.torletro.layout;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.i.notice.NoticeRowType;
import com.torletro.network2.BadgeListener;
import com.torletro.network2.NetworkManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdCallback;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.DtsPurchaseHelper;
import com.torletro.util.FbNativeAdManager;
import com.torletro.util.NoticeUtils;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;

/**
 * The Home page: the video, music and photo tabs that open the local browsers, the About button
 * with its "new" badge, the shopping cart (in-app purchase) and the native ad slot, which shows
 * the video portal button while no ad is held.
 */
public class TabPage extends BaseController implements BadgeListener {
    static final String LOG_TAG = "HomeController";

    /** The Home page in use; showAboutBadge draws the badge on it. */
    static TabPage current = null;

    /**
     * Told when the native ad slot is closed; the argument says whether the user closed it.
     */
    interface AdCloseListener {
        void onClose(boolean byUser);
    }

    final View.OnClickListener aboutClickListener = new AboutClickListener(this);
    AdCloseListener adCloseListener = null;

    /** Large screens use the "_full" ad layouts. */
    boolean isLargeLayout = false;
    com.facebook.ads.l facebookAd = null;
    com.facebook.ads.b adChoicesView = null;
    NativeContentAd contentAd = null;
    NativeAppInstallAd appInstallAd = null;
    /** Set while a native ad request runs; a badge that arrives meanwhile waits in badgePending. */
    boolean adLoading = false;
    boolean badgePending = false;

    private DtsPurchaseHelper iapHost = null;

    /**
     * Results come back through this object; each one ends the request in refreshAds.
     */
    private final AdCallback facebookAdCallback = new AdCallback() {
        @Override
        public void onAdLoaded(com.facebook.ads.l ad) {
            // Stored before refreshAds, so its check finds an ad and does not bring back the
            // portal button.
            facebookAd = ad;
            HufHost.runOnUiThread(mHufHost, new FbNativeAdShowRunnable(TabPage.this));
            refreshAds(TabPage.this);
        }

        @Override
        public void onAdFailed() {
            // A failure also ends the request, so a waiting badge is still shown.
            refreshAds(TabPage.this);
        }

        @Override
        public void onAdClosed() {
        }
    };

    public TabPage(HufHost hufHost) {
        super(hufHost, PageType.Home);
        // The newest Home page becomes current; release clears it only while it is still this one.
        current = this;
        // Compares the size bits only, so large and xlarge screens both count.
        isLargeLayout = (hufHost.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        NetworkManager nm = App.getServices();
        // Without network services no badge events reach this page; activate still sets the badge
        // from the notice center.
        if (nm != null) {
            nm.addBadgeListener(this);
        }
        View root = getRootView();
        if (root != null) {
            setClickListener(root, R.id.imageButtonAbout, aboutClickListener);
            setClickListener(root, R.id.buttonHomeVideo, new StorageVideoClickListener(this));
            setClickListener(root, R.id.buttonHomeMusic, new StorageMusicClickListener(this));
            setClickListener(root, R.id.buttonHomePhoto, new StoragePhotoClickListener(this));
            setClickListener(root, R.id.buttonMoovielive, new OpenMoovieliveClickListener(this));
            setClickListener(root, R.id.imageButtonShoppingCart, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DtsPurchaseHelper helper = getIAPHost();
                    if (helper != null) {
                        helper.queryPurchases(true);
                    }
                }
            });
        }
    }

    /**
     * A view missing from the layout is skipped rather than failing the constructor.
     */
    private static void setClickListener(View root, int id, View.OnClickListener listener) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    static void openPage(TabPage home, PageType page) {
        LayoutManager layoutManager = home.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.pushView(page.label);
        }
    }

    final void openVideoBrowser() {
        openPage(this, PageType.VideoBrowser);
    }

    final void openMusicBrowser() {
        openPage(this, PageType.MusicBrowser);
    }

    final void openPhotoBrowser() {
        openPage(this, PageType.PhotoBrowser);
    }

    /**
     * The purchase helper of the Home page, made on first use; MainPage hands it the purchase
     * result (request code 10001).
     */
    public final DtsPurchaseHelper getIAPHost() {
        // No helper is made while there is no host, so this can return null.
        if (iapHost == null && mHufHost != null) {
            iapHost = new DtsPurchaseHelper(mHufHost);
        }
        return iapHost;
    }

    /**
     * Clears the selection of the tabs, so none is highlighted when Home is shown again.
     */
    public final void resetTabbarHightlight() {
        View root = getRootView();
        if (root != null) {
            int[] tabs = { R.id.buttonHomeVideo, R.id.buttonHomeMusic, R.id.buttonHomePhoto };
            for (int id : tabs) {
                View tab = root.findViewById(id);
                if (tab != null) {
                    tab.setSelected(false);
                }
            }
        }
    }

    final void showContentAd() {
        HufHost.runOnUiThread(mHufHost, new GoogleContentAdShowRunnable(this));
    }

    final void showAppInstallAd() {
        HufHost.runOnUiThread(mHufHost, new GoogleAppInstallAdShowRunnable(this));
    }

    /**
     * Requests the Home native ad from the network that the preferences name. The managers
     * report a cached ad at once and load a new one only when their own rules allow it.
     */
    final void loadAds() {
        // One request at a time; a call while one runs does nothing.
        if (adLoading || mHufHost == null) {
            return;
        }
        ApplicationPreferences prefs = ApplicationPreferences.getInstance(mHufHost);
        // The same rule as the ad managers, which answer nothing when it forbids a request.
        if (!App.getResBoolean(R.bool.CONFIG_ENABLE_ADMOB) || !prefs.isAdMobIsShown()
                || (ProductActivation.isActivationEnabled() && ProductActivation.isActivated())) {
            // adLoading stays false here, so badges are shown at once.
            return;
        }
        // Any other type requests nothing.
        String nativeAdsType = prefs.getNativeAdsType();
        if (nativeAdsType.contentEquals(AdProvider.Facebook.toString())) {
            // Set before the request, as a cached ad may be reported at once and clear it again in
            // refreshAds.
            adLoading = true;
            // The manager is shared, so this replaces the callback of any earlier Home page.
            FbNativeAdManager.getInstance().callback = facebookAdCallback;
            FbNativeAdManager.getInstance().requestAd(mHufHost, prefs.getNativeAdId(AdProvider.Facebook, AdFormat.MAIN));
        } else if (nativeAdsType.contentEquals(AdProvider.Google.toString())) {
            adLoading = true;
            AdMobNativeAdManager.getInstance().callback = new NativeAdLoadListener(this);
            AdMobNativeAdManager.getInstance().requestAd(mHufHost, prefs.getNativeAdId(AdProvider.Google, AdFormat.MAIN));
        }
    }

    /**
     * Called after each ad result: the request is over, a waiting badge is shown, and without
     * any ad the video portal takes the ad slot again.
     */
    static void refreshAds(final TabPage home) {
        home.adLoading = false;
        // A badge held back during the request is shown now.
        if (home.badgePending) {
            showAboutBadge();
        }
        HufHost.runOnUiThread(home.mHufHost, new Runnable() {
            @Override
            public void run() {
                View root = home.getRootView();
                if (root == null) {
                    return;
                }
                // An ad from either network keeps the slot; with one, nothing is changed here.
                boolean hasAd = home.facebookAd != null || home.contentAd != null || home.appInstallAd != null;
                if (!hasAd) {
                    root.findViewById(R.id.layoutNativeAds).setVisibility(View.GONE);
                    root.findViewById(R.id.layoutMoovieLive).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    static void showAboutBadge() {
        // Read once into a local, so the page cannot change between the check and its use.
        TabPage home = current;
        if (home != null) {
            // Cleared before posting, so a later refreshAds does not show it again.
            home.badgePending = false;
            HufHost.runOnUiThread(home.mHufHost, new AboutBadgeShowRunnable(home));
        }
    }

    @Override
    public void onNewBadgeAdded() {
        // While a request runs, the badge waits for refreshAds.
        if (adLoading) {
            badgePending = true;
        } else {
            showAboutBadge();
        }
    }

    /**
     * The About button shows the "new" badge while the notice center has one for the More row.
     */
    @Override
    public void updateNewBadge() {
        View root = getRootView();
        if (root != null) {
            ImageButton aboutButton = (ImageButton) root.findViewById(R.id.imageButtonAbout);
            if (aboutButton != null) {
                aboutButton.setBackgroundResource(NoticeUtils.isNoticeEnabled(NoticeRowType.MoreItem)
                        ? R.drawable.state_btn_about_new : R.drawable.state_btn_about);
            }
        }
    }

    @Override
    public void activate() {
        updateNewBadge();
        // Asked again on each activation; the managers decide whether a new ad is loaded.
        loadAds();
    }

    @Override
    public int getBGDrawable() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(App.getAppContext());
        // -1 means no stored choice, and also covers missing preferences; the default background
        // is used then.
        int backgroundType = -1;
        if (preferences != null) {
            backgroundType = preferences.getBackgroundID();
        }
        return backgroundType == -1 ? R.drawable.medialocation_bg : backgroundType;
    }

    @Override
    public void release() {
        NetworkManager nm = App.getServices();
        if (nm != null) {
            nm.removeBadgeListener(this);
        }
        if (iapHost != null) {
            iapHost.release();
            iapHost = null;
        }
        // A newer Home page may already be current; leave it in place.
        if (current == this) {
            current = null;
        }
        super.release();
    }
}
