/*
 * Serves as the base Activity for WebView pages. A subclass supplies the layout id and page URL,
 * and onCreate builds the WebView, attaches HufHost$1 and HufHost$2, registers Java objects for
 * the page's script, then loads the URL. When loading finishes, HufHost$2 sets pageLoaded and
 * calls setupPage, which invokes huf.setupPage through CallJSFunction. Script calls from any
 * thread other than the one that ran onCreate are queued on mHandler and run there by HufHost$3.
 * The class also routes volume and media keys and runtime permission requests, and onDestroy tears
 * the WebView down in a fixed order.
 */
package com.torletro.huf4android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TableLayout;

import com.torletro.bridge.HufPalRegistry;
import com.torletro.bridge.JsBridge;
import com.torletro.common.Releasable;
import com.torletro.layout.LayoutManager;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdStatsManager;
import com.torletro.util.FlurryLogger;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.wonton.PreferenceUtils;
import com.torletro.widget.ControllerHolder;
import com.torletro.widget.DialogBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressLint("Registered")
public abstract class HufHost extends Activity implements JsBridge {
    /**
     * Log tag shared with the HufHost$ helper classes in the same package.
     */
    final static String TAG = HufHost.class.getSimpleName();

    public final static String INTENT_OPENWEBPAGE_EXTRA = "openwebpage";
    /**
     * Created in onCreate on the same thread that records mThreadId, so runnables posted here by
     * CallJSFunction run on that thread.
     */
    public Handler mHandler = null;
    private HufPalCore mHufPalCore = null;

    /**
     * Id of the thread that ran onCreate; CallJSFunction evaluates script directly only when
     * called on this thread.
     */
    private long mThreadId;

    public AudioManager mAudioManager = null;

    public static final int CAPTURE_ACTIVITY_REQUEST_CODE = 100;
    public static final int VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE = 101;
    public static final int WIFI_SETTINGS_REQUEST_CODE = 102;
    public static final int USER_GUIDE_ACTIVITY_REQUEST_CODE = 103;
    public static final int MIRACAST_SETTINGS_REQUEST_CODE = 104;
    public static final int LICENSE_PAGE_ACTIVITY_REQUEST_CODE = 105;
    public static final int PLAYLIST_REORDER_ACTIVITY_REQUEST_CODE = 106;
    public static final int VIDEO_PLAYLIST_REORDER_ACTIVITY_REQUEST_CODE = 107;
    public static final int PHOTO_PLAYLIST_REORDER_ACTIVITY_REQUEST_CODE = 108;
    public static final int ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE = 109;
    public static final int CAST_ACTIVITY_REQUEST_CODE = 110;

    /**
     * Shared by every host and handed to MediaUtils.obtainBuilder under jsCallLock whenever a
     * script string is built.
     */
    private static StringBuilder jsBuilderCache = null;
    /**
     * Static, so script building is serialized across all HufHost instances, not just within one.
     */
    private static Object jsCallLock = new Object();
    protected AudioPlayer audioPlayer = null;

    /**
     * Static lock guarding each instance's own checkedFilePaths list, so operations on different
     * hosts also wait on one another.
     */
    private static Object checkedFilePathLock = new Object();
    private ArrayList checkedFilePaths = new ArrayList();

    protected LayoutManager layoutManager = null;

    protected abstract int getContentViewId();

    protected abstract String getWebPageUrl();

    protected abstract void onVolumeChanged();

    protected abstract void onHeadsetChanged();

    WebView mWebView = null;
    private WebSettings mWebSettings = null;

    /**
     * Maps each name given to addJavascriptInterface to its Releasable, so
     * releaseJavaScriptInterface can release and detach every one.
     */
    private Map javaScriptInterfaces;

    public ControllerHolder mKeyboardManager = null; // remote_control

    /**
     * At most one receiver is held at a time, because regRingerModeChangedReceiver unregisters the
     * previous one first.
     */
    private BroadcastReceiver ringerModeReceiver = null;

    private ComponentName mMediaButtonComponent = null;
    public String mPageParam = null;
    private AccessEntry noisyAudioReceiver = null;

    /**
     * Set by onBackPressed; once true, setupPage no longer calls into the page.
     */
    boolean backPressed = false;
    private boolean backToMusicPlayer = false;

    /**
     * Only one pending callback is kept, so a second permission request before the first result
     * replaces the first callback.
     */
    private PermissionCallback permissionCallback = null;
    /**
     * Rationale flag sampled just before a request and compared with the flag after a denial in
     * onRequestPermissionsResult.
     */
    private boolean shouldShowRationale = false;
    public Runnable mActivityResultHandler = null;

    private boolean inBackGround = false;

    /**
     * Called by HufHost$2 after each finished page load. With a page parameter the script receives
     * it as the single argument; with none, the null array makes huf.setupPage get no arguments,
     * as in huf.setupPage().
     */
    protected void setupPage() {
        if (!backPressed) {
            final String[] param = new String[1];
            param[0] = mPageParam;
            if (mPageParam != null)
                CallJSFunction("huf.setupPage", param);
            else
                CallJSFunction("huf.setupPage", null);
        }
    }

    public HufHost()
    {
        javaScriptInterfaces = new HashMap();
    }

    public final void setPageParam(String param)
    {
        mPageParam = param;
    }

    /**
     * Registering replaces any earlier receiver, unregistering it first so this Activity never
     * holds two ring-mode receivers from this method.
     */
    public void regRingerModeChangedReceiver(BroadcastReceiver ringeModeReceiver) {
        if(ringerModeReceiver != null){
            unregRingerModeChangedReceiver();
        }
        IntentFilter ringerModeChangedFilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
        ringerModeReceiver = ringeModeReceiver;
        registerReceiver(ringerModeReceiver, ringerModeChangedFilter);
    }

    /**
     * Does nothing when no receiver is held, so onDestroy can call it unconditionally.
     */
    public void unregRingerModeChangedReceiver() {
        if(ringerModeReceiver != null){
            unregisterReceiver(ringerModeReceiver);
            ringerModeReceiver = null;
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debug builds track every live host in HufPalRegistry; onDestroy removes it again and
        // onResume marks it current.
        if (App.isDebuggable()) HufPalRegistry.getInstance((Context) this).addHost(this);
        setContentView(getContentViewId());
        // From Honeycomb on, lifts all StrictMode thread checks on this thread, so disk and
        // network work on the main thread is not flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Log.d(TAG, "Disable the detection of everything of StrictMode");
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.i("DeviceInfo", "density: " + metrics.density);
        Log.i("DeviceInfo", "screen: (S:1, N:2, L:3, XL:4): " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        Log.i("DeviceInfo", "densityDpi (TV:213, XH:320, H:240, M:160, L:120): " + metrics.densityDpi);
        Log.i("DeviceInfo", "MODEL: " + Build.MODEL);
        Log.i("DeviceInfo", "PRODUCT: " + Build.PRODUCT);
        Log.i("DeviceInfo", "MANUFACTURER: " + Build.MANUFACTURER);
        Log.i("DeviceInfo", "BRAND: " + Build.BRAND);
        Log.i("DeviceInfo", "DEVICE: " + Build.DEVICE);

        // The core object also receives this host as its JsBridge and is exposed to the page as
        // HUFPALCORE.
        mHufPalCore = new HufPalCore(this, this);
        mHandler = new Handler();
        mThreadId = Thread.currentThread().getId();


        noisyAudioReceiver = new AccessEntry(this);

        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Only MainPage claims the media buttons, pointing them at
        // HufHost$MediaButtonIntentReceiver; from API 14 MediaNotification also registers its
        // remote client with the same component.
        if (this instanceof MainPage) {
            mMediaButtonComponent = new ComponentName(this.getPackageName(), HufHost$MediaButtonIntentReceiver.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonComponent);
            // Supported in ics or later
            if (Build.VERSION.SDK_INT >= 14) {
                MediaNotification.registerRemoteClient(mMediaButtonComponent);
            }
        }

        // The WebView is created here, not taken from the layout, and must exist before any
        // addJavascriptInterface call, which dereferences it.
        mWebView = new WebView(this);
        mWebSettings = mWebView.getSettings();
        MediaUtils.configureWebSettings(mWebSettings);

        mWebView.setWebChromeClient(new HufHost$1(this));

        mWebView.setWebViewClient(new HufHost$2(this));

        // Interfaces are added before loadUrl so the page sees them on its first load; subclasses
        // add more in registerExtraJavascriptInterface.
        addJavascriptInterface(mHufPalCore, "HUFPALCORE");
        addJavascriptInterface(new DialogBridge(this), "HUFPALWIDGET");
        registerExtraJavascriptInterface();
        String htmlPath = getWebPageUrl();
        mWebView.loadUrl(htmlPath);

        // The ad statistics table is filled only when the current layout contains adLogLayout;
        // other layouts skip this block.
        AdStatsManager adStatsManager = AdStatsManager.getInstance();
        TableLayout adLogLayout = (TableLayout) findViewById(R.id.adLogLayout);
        if (adLogLayout != null) {
            adStatsManager.table = adLogLayout;
            adStatsManager.handler = new Handler(Looper.getMainLooper());
            adStatsManager.externalCacheDir = Environment.getExternalStorageDirectory() + "/Android/data/" + App.getAppContext().getPackageName() + "/cache";
            adStatsManager.logFilePath = adStatsManager.externalCacheDir + "/AdLog.cache";
            Log.d(adStatsManager.TAG, "FB AD Log externalCacheDir:" + adStatsManager.externalCacheDir);
            Log.d(adStatsManager.TAG, "FB AD Log externalCacheFile:" + adStatsManager.logFilePath);
            File directory = new File(adStatsManager.externalCacheDir);
            // mkdirs returns false both on failure and when the folder already exists, so only the
            // two checks together mean failure.
            if (!directory.mkdirs() && !directory.exists()) {
                Logger.log("e", adStatsManager.TAG, "Failed to create " + adStatsManager.externalCacheDir);
            } else {
                try {
                    File logFile = new File(adStatsManager.logFilePath);
                    // An existing log file is read back; otherwise save writes one so later loads
                    // find it. Any exception here is only printed, and the visibility step below
                    // still runs.
                    if (logFile.exists()) {
                        adStatsManager.load();
                    } else {
                        adStatsManager.save();
                    }
                    adStatsManager.updateCell(R.id.rowMain1, R.id.cellMainRequestCount, adStatsManager.counts.mainRequest);
                    adStatsManager.updateCell(R.id.rowMain2, R.id.cellMainFBSuccessCount, adStatsManager.counts.mainFbSuccess);
                    adStatsManager.updateCell(R.id.rowMain3, R.id.cellMainFBFailCount, adStatsManager.counts.mainFbFail);
                    adStatsManager.updateCell(R.id.rowMain4, R.id.cellMainAdMobSuccessCount, adStatsManager.counts.mainAdMobSuccess);
                    adStatsManager.updateCell(R.id.rowMain5, R.id.cellMainAdMobFailCount, adStatsManager.counts.mainAdMobFail);
                    adStatsManager.updateCell(R.id.rowMain6, R.id.cellMainFBImpression, adStatsManager.counts.mainFbImpression);
                    adStatsManager.updateCell(R.id.rowVideo1, R.id.cellVideoRequestCount, adStatsManager.counts.videoRequest);
                    adStatsManager.updateCell(R.id.rowVideo2, R.id.cellVideoFBSuccessCount, adStatsManager.counts.videoFbSuccess);
                    adStatsManager.updateCell(R.id.rowVideo3, R.id.cellVideoFBFailCount, adStatsManager.counts.videoFbFail);
                    adStatsManager.updateCell(R.id.rowVideo4, R.id.cellVideoAdMobSuccessCount, adStatsManager.counts.videoAdMobSuccess);
                    adStatsManager.updateCell(R.id.rowVideo5, R.id.cellVideoAdMobFailCount, adStatsManager.counts.videoAdMobFail);
                    adStatsManager.updateCell(R.id.rowVideo6, R.id.cellVideoFBImpression, adStatsManager.counts.videoFbImpression);
                    adStatsManager.updateCell(R.id.rowMusic1, R.id.cellMusicRequestCount, adStatsManager.counts.musicRequest);
                    adStatsManager.updateCell(R.id.rowMusic2, R.id.cellMusicFBSuccessCount, adStatsManager.counts.musicFbSuccess);
                    adStatsManager.updateCell(R.id.rowMusic3, R.id.cellMusicFBFailCount, adStatsManager.counts.musicFbFail);
                    adStatsManager.updateCell(R.id.rowMusic4, R.id.cellMusicAdMobSuccessCount, adStatsManager.counts.musicAdMobSuccess);
                    adStatsManager.updateCell(R.id.rowMusic5, R.id.cellMusicAdMobFailCount, adStatsManager.counts.musicAdMobFail);
                    adStatsManager.updateCell(R.id.rowMusic6, R.id.cellMusicFBImpression, adStatsManager.counts.musicFbImpression);
                    // Total rows are sums across the main, video and music sections, e.g. requests
                    // of 3, 5 and 2 show 10.
                    adStatsManager.updateCell(R.id.rowTotal1, R.id.cellTotalRequestCount, adStatsManager.counts.mainRequest + adStatsManager.counts.videoRequest + adStatsManager.counts.musicRequest);
                    adStatsManager.updateCell(R.id.rowTotal2, R.id.cellTotalSuccessCount, adStatsManager.getTotalSuccessCount());
                    adStatsManager.updateCell(R.id.rowTotal3, R.id.cellTotalFailCount, adStatsManager.getTotalFailCount());
                    adStatsManager.updateCell(R.id.rowTotal4, R.id.cellTotalImpression, adStatsManager.counts.mainFbImpression + adStatsManager.counts.videoFbImpression + adStatsManager.counts.musicFbImpression);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (adStatsManager.showLog)
                adStatsManager.table.setVisibility(View.VISIBLE);
            else
                adStatsManager.table.setVisibility(View.GONE);
        }

        // When the stored language code differs from the current locale, the notice timestamp is
        // reset to 0 and the new code stored, but only if App's pair has a non-null second;
        // otherwise the stored code stays and the check repeats on the next create.
        String wrapLanguageCode = PreferenceUtils.getString2("LanguageCode", "", this);
        String currentLocaleString = Locale.getDefault().toString();
        if(!wrapLanguageCode.equals(currentLocaleString)){
            App smartTV = App.getInstance();
            if(smartTV.pair != null && smartTV.pair.second != null) {
                PreferenceUtils.setNoticeLastModified(smartTV, 0L);
                PreferenceUtils.saveString("LanguageCode", Locale.getDefault().toString(), smartTV);
            }
        }
    }

    /**
     * Set by HufHost$2 once the page has finished loading, so its scripts can be called.
     */
    boolean pageLoaded = false;

    /**
     * True once HufHost$2 has seen a page finish loading; nothing here resets it to false.
     */
    public boolean jsRootLoaded() {
        return pageLoaded;
    }

    /**
     * Evaluates the script at once on the calling thread, without the try wrapper or thread check
     * that CallJSFunction adds.
     */
    public void runJS(String script) {
        evaluateJavascriptWrap2(mWebView, "javascript:" + script);
    }

    public AccessEntry getNoisyAudioReceiver(){
        return noisyAudioReceiver;
    }

    /**
     * Hook for subclasses to add their own interfaces; it runs in onCreate after the two standard
     * ones and before the page URL is loaded.
     */
    protected void registerExtraJavascriptInterface() {
        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground clears the flag set from a notification intent, so it only holds
        // between onNewIntent and the next pause.
        backToMusicPlayer = false;
        inBackGround = true;
        super.onPause();
    }

    public boolean isBackToMusicPlayer(){
        return backToMusicPlayer;
    }

    public boolean isInBackGround(){
        return inBackGround;
    }
    @Override
    protected void onNewIntent(Intent intent){
        Log.d(TAG, "onNewIntent");
        // The flag is read only when the intent carries extras; an intent without extras keeps the
        // previous value.
        if(intent != null && intent.getExtras() != null){
            backToMusicPlayer = intent.getBooleanExtra("NOTIFICATION_TO_MUSICPLAYER", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackGround = false;

        if (App.isDebuggable()) HufPalRegistry.getInstance((Context) this).setCurrentHost(this);

        // WebView timers are process-wide, so resuming them here affects every WebView in the app.
        if (mWebView != null)
            mWebView.resumeTimers();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (App.isDebuggable()) HufPalRegistry.getInstance((Context) this).removeHost(this);
        // Order matters: script is disabled and interfaces are released while mWebView still
        // exists, the clients are cleared so HufHost$2 cannot call setupPage on a dying host, and
        // the field is nulled last so queued HufHost$3 runnables log instead of touching it.
        if (mWebView != null) {
            mWebSettings.setJavaScriptEnabled(false);
            mWebSettings = null;

            releaseJavaScriptInterface();

            mWebView.setWebChromeClient(null);

            mWebView.setWebViewClient(null);

            mWebView.loadData("", "text/html", null);
            mWebView.freeMemory();

            mWebView.destroy();
            mWebView = null;
        }

        // Only MainPage registered this component in onCreate, hence the null check.
        if (mMediaButtonComponent != null)
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonComponent);

        mHufPalCore = null;

        unregRingerModeChangedReceiver();
    }

    @SuppressLint("NewApi")
    @Override
    @JavascriptInterface
    public void onBackPressed() {
        // The default back handling is not called; the page's huf.pal.popHostActivity decides what
        // back does, and the flag stops later page loads from rerunning setupPage.
        backPressed = true;
        CallJSFunction("huf.pal.popHostActivity", null);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys always change the music stream with the system UI shown, return true and
        // notify the subclass; other keys go to the Activity default.
        boolean isProcessed = true;
        Log.d(TAG, "onKeyDown " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: // Volume up
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                onVolumeChanged();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN: // Volume down
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                onVolumeChanged();
                break;
            default:
                isProcessed = super.onKeyDown(keyCode, event);
                break;
        }
        return isProcessed;
    }

    // remote control
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Media keys reach the current controller, fetched anew on each key and stored on the
        // holder, only when a keyboard manager and its provider exist; unhandled keys fall through
        // to the default.
        boolean isProcessed = false;
        Log.d(TAG, "onKeyUp " + keyCode);
        if (mKeyboardManager != null) {
            ControllerHolder keyboardManager = mKeyboardManager;
            Log.d("KeyboardManager", "onDispatchKeyEvent keycode = " + keyCode);
            if (keyboardManager.controllerProvider != null) {
                keyboardManager.mediaKeyListener = keyboardManager.controllerProvider.getCurrentController();
                if (keyboardManager.mediaKeyListener == null) {
                    Log.e("KeyboardManager", "mController == null");
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            keyboardManager.mediaKeyListener.onMediaKeyPlayPause();
                            isProcessed = true;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            keyboardManager.mediaKeyListener.onMediaKeyNext();
                            isProcessed = true;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            keyboardManager.mediaKeyListener.onMediaKeyPrevious();
                            isProcessed = true;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                Log.e("KeyboardManager", "mKeyboardManagerListener not yet init");
            }
            if (isProcessed) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean isDebugMode() {
        return App.getResInteger(R.integer.CONFIG_DEBUGMODE) != 0;
    }

    /**
     * A null WebView or script only logs and returns. API 19 and later evaluate the string
     * directly; older versions load it as a javascript: URL.
     */
    static void evaluateJavascriptWrap2(WebView webView, String script) {

        if (webView == null || script == null) {
            Log.i(TAG, "evaluateJavascriptWrap()" + ((webView == null) ? " WebView is null!!" : "") + ((script == null) ? " script is null!!" : ""));
            return;
        }

        if (Build.VERSION.SDK_INT >= 19)
            webView.evaluateJavascript(script, null);
        else
            webView.loadUrl(script);
    }

    /**
     * Builds a call string such as javascript:try{huf.setupPage(arg);}catch(e){console.log(e)},
     * with each argument formatted by MediaUtils.appendJsArgument, so a script error is logged to
     * the console instead of thrown. atFront puts the call ahead of those already queued.
     */
    public void CallJSFunction(final String function, final String[] para, boolean atFront) {
        int paraCount = 0;
        int parLengh = 0;

        if (para != null) {
            paraCount = para.length;
        }

        // Null arguments add nothing to the length estimate; e.g. arguments of 10 and 30
        // characters give 40, and the builder is requested with capacity 44.
        for (int i = 0; i < paraCount; i++) {
            if (para[i] != null)
                parLengh += para[i].length();
        }

        synchronized (jsCallLock) {
            final StringBuilder sb = MediaUtils.obtainBuilder(jsBuilderCache, (int) (parLengh * 1.1));
            sb.append("javascript:try{");
            sb.append(function);
            sb.append("(");

            // Arguments are comma-separated; a null or empty array yields a call with no
            // arguments.
            for (int i = 0; i < paraCount; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                MediaUtils.appendJsArgument(para[i], sb);
            }

            sb.append(");}catch(e){console.log(e)}");

            final long postThreadId = mThreadId;
            final long runningThreadId = Thread.currentThread().getId();
            // Direct evaluation happens only on the creating thread with a live WebView; otherwise
            // HufHost$3 carries the builder to mHandler, so a call from a worker thread, or before
            // the WebView exists, runs later on that thread.
            if (postThreadId != runningThreadId || mWebView == null) {
                Runnable jsRunnable = new HufHost$3(this, sb);

                if (atFront) {
                    mHandler.postAtFrontOfQueue(jsRunnable);
                } else {
                    mHandler.post(jsRunnable);
                }
            } else {
                evaluateJavascriptWrap2(mWebView, sb.toString());
            }
        } // synchronized (jsCallLock)
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    //****** implements from JsBridge *****//

    public HufPalCore getHufPalCore() {
        return mHufPalCore;
    }

    @Override
    public void CallJSFunction(String function, String[] parater) {
        CallJSFunction(function, parater, false);
    }

    @Override
    public void AddJSFunction(String function, String[] parater) {
        CallJSFunction(function, parater, false);
    }

    @Override
    public void InsertJSFunction(String function, String[] parater) {
        CallJSFunction(function, parater, true);
    }

    /**
     * Requires mWebView, so it works only between its creation in onCreate and onDestroy. A
     * repeated name replaces the earlier map entry, so only the latest object is released later.
     */
    @SuppressLint({"NewApi", "JavascriptInterface"})
    public void addJavascriptInterface(Releasable jsInterface, String name) {
        mWebView.addJavascriptInterface(jsInterface, name);
        javaScriptInterfaces.put(name, jsInterface);
    }

    public Releasable getJavaScriptInterface(String name)
    {
        return (Releasable)javaScriptInterfaces.get(name);
    }

    /**
     * Releases each registered object and, from API 11, detaches it from the WebView by name, then
     * empties the map; onDestroy calls it while mWebView is still set.
     */
    public void releaseJavaScriptInterface()
    {
        Set set = javaScriptInterfaces.keySet();
        for(Iterator it = set.iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            ((Releasable)javaScriptInterfaces.get(name)).release();
            if (Build.VERSION.SDK_INT >= 11)
                mWebView.removeJavascriptInterface(name);
        }
        javaScriptInterfaces.clear();
    }

    /**
     * True when at least one activity accepts a plain intent with this action under
     * MATCH_DEFAULT_ONLY.
     */
    public boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List resolveInfo =
            packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Does nothing when the host is null, so callers holding a possibly absent host need no check.
     */
    public static void callJSFunction(HufHost host, String funcName, String[] param) {
        if (host != null) {
            host.CallJSFunction(funcName, param);
        }
    }

    public static void runOnUiThread(HufHost host, Runnable runnable) {
        if (host != null) {
            host.runOnUiThread(runnable);
        }
    }

    @Override
    protected void onStart() {
        // Each visible period opens an analytics session; onStop closes it and writes the ad
        // statistics through AdStatsManager.save.
        super.onStart();
        FlurryLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryLogger.endSession(this);
        AdStatsManager.getInstance().save();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void handleIAPNoAction() {
    }

    public void handleIAPUpgradeAction() {
    }

    public void handleIAPCheckGoogleAccountAction() {
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /// <summary>
    /// Get how many pending checked file still alive.
    /// <summary>
    public int getCheckedFilePathSize() {
        int size = 0;
        // Reads under the lock, so the count is consistent with an add or remove running on
        // another thread.
        synchronized (checkedFilePathLock) {
            size = checkedFilePaths.size();
        }
        return size;
    }

    /// <summary>
    /// Add the checked file to cached checkedFilePaths.
    /// <summary>
    public void addCheckedFilePath(String path) {
        synchronized (checkedFilePathLock) {
            // Duplicates are ignored, so each path appears at most once; indexOf uses equals, so
            // equal strings count as the same path.
            if (checkedFilePaths.indexOf(path) == -1)
                checkedFilePaths.add(path);
        }
    }

    /// <summary>
    /// Remove checked file path from cached checkedFilePaths.
    /// <summary>
    public void removeCheckedFilePath(String path) {
        synchronized (checkedFilePathLock) {
            // Removal goes by index through remove(int) rather than remove(Object); because add
            // keeps paths unique, one removal clears the path fully.
            int index = checkedFilePaths.indexOf(path);
            if (index != -1)
                checkedFilePaths.remove(index);
        }
    }

    /// <summary>
    /// Call this function when start and end selection mode.
    /// This will clear all checked file path.
    /// <summary>
    public void clearCheckedFilePath() {
        synchronized (checkedFilePathLock) {
            checkedFilePaths.clear();
        }
    }

    /// <summary>
    /// Get index of the checked file.
    /// <summary>
    public int getIndexOfCheckedFilePath(String path) {
        // -1 means the path is not checked; otherwise the index is its position in insertion
        // order, which shifts down when earlier paths are removed.
        int index = -1;
        synchronized (checkedFilePathLock) {
            index = checkedFilePaths.indexOf(path);
        }
        return index;
    }

    @SuppressLint("NewApi")
    public void requestPermission(PermissionType permissionType, PermissionCallback callback) {
        // The rationale flag is sampled before asking so the result handler can compare it. Unlike
        // the array overload, this always asks, even when the permission is already granted.
        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType.getPermissionName());
        this.permissionCallback = callback;
        requestPermissions(new String[]{permissionType.getPermissionName()}, permissionType.getFlag());
    }

    @SuppressLint("NewApi")
    public void requestPermissions(PermissionType[] permissionTypes, PermissionCallback callback) {
        // permissionTypes must have at least one entry, since index 0 supplies the rationale flag.
        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionTypes[0].getPermissionName());
        this.permissionCallback = callback;
        List<String> requestedPermissions = new ArrayList<>();
        for(int i = 0; i < permissionTypes.length; i++) {
            if(checkSelfPermission(permissionTypes[i].getPermissionName())!=PackageManager.PERMISSION_GRANTED){
                requestedPermissions.add(permissionTypes[i].getPermissionName());
            }
        }
        // If every permission is already granted, the callback fires at once and no request is
        // made.
        if (requestedPermissions.isEmpty()) {
            if (permissionCallback != null) {
                permissionCallback.onPermissionGranted();
            }
            return;
        }
        String[] requestedPermissionArray = requestedPermissions.toArray(new String[requestedPermissions.size()]);
        // Only the missing permissions are requested, but the request code combines the flags of
        // all given types.
        requestPermissions(requestedPermissionArray, PermissionHelper.combineFlags(permissionTypes));
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission's result decides the outcome, even for a multi-permission
        // request.
        if(permissionCallback != null){
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.onPermissionGranted();
                } else {
                    // True only when the rationale flag is false now and was false before the
                    // request: before false and after false gives true, while before true and
                    // after false gives false.
                    boolean neverAskAgainSelected = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) == shouldShowRationale;
                    permissionCallback.onPermissionResult(neverAskAgainSelected);
                }
            }else{
                // An empty result array, which Android reports when a request is interrupted,
                // re-asks for storage or location according to the request code; other codes are
                // dropped.
                if (PermissionType.STORAGE.getFlag() == requestCode){
                    requestPermissions(new String[]{PermissionType.STORAGE.getPermissionName()},requestCode);
                }else if (PermissionType.LOCATION.getFlag() == requestCode){
                    requestPermissions(new String[]{PermissionType.LOCATION.getPermissionName()},requestCode);
                }
            }
        }
    }

    public void setOnActivityResultListener(Runnable handler) {
        mActivityResultHandler = handler;
    }

    public void showGoToSettingsDialog(PermissionType permissionType){
        showGoToSettingsDialog(permissionType, null);
    }

    /**
     * Storage wording is the default and only the location flag switches it. Yes opens the app
     * settings with request code 109; with no cancelCallback, No just dismisses and cancelling
     * runs nothing, otherwise both run the callback.
     */
    public void showGoToSettingsDialog(PermissionType permissionType, final Runnable cancelCallback){
        String message = getString(R.string.permission_warning_storage_permission_in_setting);
        if(permissionType.getFlag() == PermissionType.LOCATION.getFlag()){
            message = getString(R.string.permission_warning_location_permission_in_setting);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(message);
        builder.setTitle(getString(R.string.permission_warning_need_permission_title));
        builder.setPositiveButton(getString(R.string.Yes), new HufHost$4(this));
        builder.setNeutralButton(getString(R.string.No), cancelCallback == null ? null : new HufHost$5(this, cancelCallback));
        if(cancelCallback != null) {
            builder.setOnCancelListener(new HufHost$6(this, cancelCallback));
        }
        builder.show();
    }

    /**
     * Opens this app's details page in system settings; the given request code identifies its
     * return among activity results.
     */
    public void goToAPPSettings(int requestCode){
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, requestCode);
    }
}
