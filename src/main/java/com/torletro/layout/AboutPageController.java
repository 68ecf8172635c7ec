/*
 * Drives the About page: the constructor reads the app version, acquires a CloudManager and
 * registers the page as a badge listener with the network services, and release() undoes both, so
 * the two calls must pair. activate() binds each menu row to a page switch through the layout
 * manager, with the cloud row raising a block dialog instead. When the root view, host and core
 * are all present, it then sets labels and row visibility from activation state, build config,
 * preferences and core feature flags. The notice and wallpaper icons are refreshed from
 * activate(), from pageListener and from badge events posted to the UI thread.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.mediacloud.CloudManager;
import com.torletro.network2.BadgeListener;
import com.torletro.network2.NetworkManager;
import com.torletro.i.notice.NoticeRowType;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.NoticeUtils;
import com.torletro.widget.DialogBridge;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VideoPositionPreferences;

public class AboutPageController extends BaseController implements BadgeListener {

    //Const
    static final String TAG = AboutPageController.class.getSimpleName();
    private final int pageMode;

    //state
    String appVersion = "5.0.1";
    int appBuildNumber = 0;
    int pageState = 0;
    /**
     * Refreshes the notice icon each time it receives a page-change notification.
     */
    PageListener pageListener;
    /** Shows the page again once a serial number was accepted. */
    ActivationListener listener = new AboutPageController$1(this);

    //Manager
    CloudManager cloudManager;

    /**
     * Sets the page type to About, fills the version fields and acquires the resources that
     * release() gives back.
     */
    public AboutPageController(HufHost hufHost) {
        super(hufHost,PageType.About);
        pageMode = 1;
        pageListener = new PageListener() {
            @Override
            public void onPageChanged() {
                updateNewBadge();
            }
        };
        appVersion = App.getVersionName();
        appBuildNumber = App.getVersionCode();
        // The host is cast to Context, so a HufHost that is not a Context fails here with
        // ClassCastException.
        cloudManager = CloudManager.acquire((Context) hufHost);
        NetworkManager nm = App.getServices();
        // Registering lets onNewBadgeAdded fire; release() removes the same listener, and when no
        // services exist neither step happens.
        if (nm != null) {
            nm.addBadgeListener(this);
        }
        ApplicationPreferences appPrefs = ApplicationPreferences.getInstance(hufHost);
        // The debug row is made visible here only when the debug-view preference is on; otherwise
        // its layout visibility is left as it is.
        if (appPrefs.isShowDebugView()) {
            LinearLayout debugButton = ((LinearLayout) this.getRootView().findViewById(R.id.DebugSettingButton));
            if (debugButton != null) {
                debugButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Shows the block dialog telling that the cloud API is deprecated
    void showCloudApiDeprecatedDialog() {
        // Looks up the widget bridge by its JavaScript interface name; when the host or that
        // interface is missing, no dialog is shown.
        HufHost host = this.mHufHost;
        if (host != null) {
            DialogBridge widget = (DialogBridge) host.getJavaScriptInterface("HUFPALWIDGET");
            if (widget != null) {
                widget.showBlockDialog(R.string.Warning_cloud_api_deprecated);
            }
        }
    }

    /**
     * Releases the CloudManager at most once by nulling it afterwards, so a repeated call skips
     * it, and unregisters the badge listener added in the constructor.
     */
    @Override
    public void release() {
        super.release();
        if (cloudManager != null) {
            cloudManager.release();
            cloudManager = null;
        }
        NetworkManager nm = App.getServices();
        if (nm != null) {
            nm.removeBadgeListener(this);
        }
    }

    /**
     * Returns the stored background id, or medialocation_bg when preferences are unavailable or
     * store -1; a stored 0, for example, is returned as 0 and not replaced.
     */
    @Override
    public int getBGDrawable(){
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(App.getAppContext());
        int backgroundType = -1;
        if(preferences != null){
            backgroundType = preferences.getBackgroundID();
        }
        if(backgroundType == -1){
            return R.drawable.medialocation_bg;
        }
        return backgroundType;
    }

    /**
     * Runs each time the page is shown: click handlers are rebound, then labels and row visibility
     * are recomputed, so changes to activation or preferences appear on the next visit.
     */
    @Override
    public void activate() {

        super.activate();
        // Tap counter of the version label's handler (AboutPageController$8). It restarts at 0 on
        // every activation.
        pageState = 0;

        getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                exitPage();
            }
        });

        getRootView().findViewById(R.id.aboutPageAPVersion).setOnClickListener(new AboutPageController$8(this));

        getRootView().findViewById(R.id.AboutPageActivationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.Activation);
            }
        });

        getRootView().findViewById(R.id.AboutPageUserGuideButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.UserGuide);
            }
        });

        getRootView().findViewById(R.id.AboutPageDMSSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.DMSSetting);
            }
        });

        getRootView().findViewById(R.id.AboutPageVideoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.VideoSetting);
            }
        });

        // Unlike the other rows, the cloud row switches no page; it only raises the deprecation
        // block dialog.
        getRootView().findViewById(R.id.AboutPageCloudSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                showCloudApiDeprecatedDialog();
            }
        });

        getRootView().findViewById(R.id.AboutPageOpenSourceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.OpenSource);
            }
        });

        getRootView().findViewById(R.id.AboutPageRateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.Rate);
            }
        });

        getRootView().findViewById(R.id.AboutPageNoticeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.Notice);
            }
        });

        getRootView().findViewById(R.id.AboutPageBackgroundSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.BackgroundSetting);
            }
        });

        getRootView().findViewById(R.id.DebugSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getLayoutManager().switchPage(PageType.DebugSetting);
            }
        });

        // Everything below needs the root view, the host and its core; if any of them is null, the
        // click handlers stay bound but labels, visibility and badges are not updated.
        final View root = getRootView();
        if (root != null) {
            final HufHost host = this.mHufHost;
            if (host != null) {
                final HufPalCore core = host.getHufPalCore();
                if (core != null) {
                    // version
                    TextView versionNum = (TextView)root.findViewById(R.id.AboutPageVersionNum);
                    if(versionNum != null) {
                        versionNum.setText(appVersion);
                    }

                    // Activation
                    View activateButton = root.findViewById(R.id.AboutPageActivationButton);
                    if(activateButton != null) {
                        // The activation row is hidden once the product is activated and shown
                        // otherwise.
                        if (ProductActivation.isActivated()) {
                            activateButton.setVisibility(View.GONE);
                        }
                        else{
                            activateButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // Free
                    ApplicationPreferences appPrefs = ApplicationPreferences.getInstance(host.getApplicationContext());
                    VideoPositionPreferences videoPrefs = VideoPositionPreferences.getInstance(host);

                    View rateButton = root.findViewById(R.id.AboutPageRateButton);
                    if(rateButton != null) {
                        // Shown only for free or bundle builds where DTS is not fully on: a free
                        // build with DTS IAP enabled and DTS enabled hides the row, while the same
                        // build with DTS disabled shows it.
                        if (((App.getResBoolean(R.integer.CONFIG_IS_FREE_VER)) || App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) && (!appPrefs.isEnableDTSIAP() || !videoPrefs.isDTSEnable())) {
                            rateButton.setVisibility(View.VISIBLE);
                        } else {
                            rateButton.setVisibility(View.GONE);
                        }
                    }

                    // Activated or mobile version
                    TextView versionType = (TextView)root.findViewById(R.id.AboutPagePDVDVersion);
                    if(versionType != null) {
                        // The activated label needs both activated and activation-enabled; if
                        // either is false, the mobile label is used.
                        if (ProductActivation.isActivated() && ProductActivation.isActivationEnabled()) {
                            versionType.setText(R.string.PowerDVD_Activated_Version);
                        }
                        else {
                            versionType.setText(R.string.PowerDVD_Mobile_Version);
                        }
                    }

                    // Hide Cloud Settings
                    View cloudSetting = root.findViewById(R.id.AboutPageCloudSettingButton);
                    // The cloud row's visibility follows the core's cloud flag on every
                    // activation.
                    if (core.isEnableCLCloud()) {
                        cloudSetting.setVisibility(View.VISIBLE);
                    } else {
                        cloudSetting.setVisibility(View.GONE);
                    }

                    // Hide DMS Settings
                    View DMSSetting = root.findViewById(R.id.AboutPageDMSSettingButton);
                    // The DMS row stays visible if either DMS or DMR is enabled, and is hidden
                    // only when both are off.
                    if (!core.isEnabledDMS() && !core.isEnabledDMR()) {
                        DMSSetting.setVisibility(View.GONE);
                    }
                    else {
                        DMSSetting.setVisibility(View.VISIBLE);
                    }


                    // Badge
                    updateNewBadge();
                    // After the notice icon is refreshed, the MoreItem badge is cleared on the
                    // services' event source when services exist.
                    final NetworkManager nm = App.getServices();
                    if (nm != null) {
                        nm.eventSource.clearBadge(NoticeRowType.MoreItem);
                    }

                    updateBGNew();
                }
            }
        }
    }

    @Override
    public void updateNewBadge() {
        final View root = getRootView();
        if(root != null) {
            if (NoticeUtils.isNoticeEnabled(NoticeRowType.NoticeItem)) {
                ((ImageView)root.findViewById(R.id.AboutPageNoticeButtonIcon)).setImageResource(R.drawable.ico_notice_new);
            } else {
                ((ImageView)root.findViewById(R.id.AboutPageNoticeButtonIcon)).setImageResource(R.drawable.ico_notice);
            }
        }
    }

    /**
     * Shows the new-wallpaper icon when the stored background version is 0 or less, which includes
     * -1 when preferences are unavailable; any positive version gives the plain icon.
     */
    public void updateBGNew() {
        final View root = getRootView();
        if(root != null) {
            ApplicationPreferences preferences = ApplicationPreferences.getInstance(App.getAppContext());
            int bgVersion = -1;
            if(preferences != null){
                bgVersion = preferences.getBackgroundVersion();
            }

            if (bgVersion <= 0) {
                ((ImageView)root.findViewById(R.id.AboutBackgroundSettingButtonIcon)).setImageResource(R.drawable.ico_wallpaper_new);
            } else {
                ((ImageView)root.findViewById(R.id.AboutBackgroundSettingButtonIcon)).setImageResource(R.drawable.ico_wallpaper);
            }
        }
    }

    /**
     * Posts the icon refresh to the host's UI thread, so the ImageView is changed there whichever
     * thread delivers the badge event.
     */
    @Override
    public void onNewBadgeAdded() {
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNewBadge();
            }
        });
    }
}
