/*
 * Runs a video playback screen: an activity whose embedded web page script drives a native
 * VideoPlayer through methods exposed under JavaScript interface names, while native views show
 * control bars, seek and volume overlays, a track menu, a resume page and ads. Touch gestures on
 * the center layer become relative seeks and volume steps, while control buttons and media keys
 * mostly call back into the page with CallJSFunction instead of driving the player directly.
 * Player commands are posted to mHandler so they run in order on its looper, and view changes go
 * through runOnUiThread. Lifecycle methods register and unregister receivers, observers and
 * cast-route callbacks in pairs, pause or stop playback, and onDestroy tears the player down.
 * Posting hideRunnable with defaultDelay is the single auto-hide timer for the controls.
 */
package com.torletro.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.huf4android.App;
import com.torletro.huf4android.Defaults;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PipeIdBridge;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoOverlayStyle;
import com.torletro.media.video.VideoOverlayView;
import com.torletro.player.CommandThread;
import com.torletro.player.CommandType;
import com.torletro.player.DebugTextViews;
import com.torletro.player.PlayerState;
import com.torletro.player.StatusPoster;
import com.torletro.player.SubtitleInfo;
import com.torletro.player.VideoPlayer;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.dms.access.NativeBridge;
import com.torletro.util.AdCallback;
import com.torletro.util.AdLoadListener;
import com.torletro.util.AdPlacement;
import com.torletro.util.BannerAdController;
import com.torletro.util.DtsPurchaseHelper;
import com.torletro.util.FbNativeAdManager;
import com.torletro.util.FlurryLogger;
import com.torletro.util.NoticeUtils;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.MediaUtils;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.widget.ControlBar;
import com.torletro.widget.ControllerHolder;
import com.torletro.widget.MediaControllerProvider;
import com.torletro.widget.MediaKeyListener;
import com.torletro.widget.TutorialPage;
import com.torletro.widget.VisibilityListener;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.DeviceInfo2;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VideoPositionPreferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as its own audio-focus listener, media-key listener and controller provider, and
 * registerExtraJavascriptInterface exposes it to the page as "HUFVIDEOCONTROLLER".
 */
public class VideoPlayerController extends HufHost
        implements AudioManager.OnAudioFocusChangeListener, MediaKeyListener, MediaControllerProvider {
    static final String TAG3 = VideoPlayerController.class.getSimpleName();
    /**
     * Static device sets are rebuilt in every onCreate and compared with
     * DeviceProfile.getCurrent() by isForcedLowQualityPlayback and isBoostRTSP, so those checks
     * rely on onCreate having run first.
     */
    private static HashSet forcedLowQualitySet = null;
    private static HashSet boostRtspSet = null;
    /**
     * Created in onCreate; onResume adds mediaRouterCallback with active scanning and onPause
     * removes it, so discovery runs only while the screen is in the foreground.
     */
    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private MediaRouter.Callback mediaRouterCallback;
    /**
     * Both seek bars use the range 0..maxSeekProgress, so a progress value is a percentage of the
     * duration.
     */
    SeekBar seekBar = null, simpleSeekBar = null;
    TextView fileNameText = null, currentTimeText = null, seekTimeText = null, currentVolumeText = null;
    View playerUiView = null;
    /**
     * Stay null below API 12 (onCreate only builds them when SDK_INT > 11), and the track-dialog
     * setup depends on them.
     */
    private AlertDialog.Builder selectAudioDialog = null;
    private AlertDialog.Builder selectSubtitleDialog = null;
    LinearLayout seekMsgLayout = null;
    LinearLayout volumeMsgLayout = null;
    ImageView volumeIcon = null;
    ImageView volumeButton = null;
    ControlBar controlBar = null;
    private final float minScale = 0.5f;
    private final float maxScale = 2.0f;
    private final int millisPerSecond = 1000;
    /**
     * 90 * 1000 = 90000 ms, the delay after which hideRunnable hides the controls once
     * postControlsRefresh or a menu tap has re-armed it.
     */
    private final int defaultDelay = 90 * millisPerSecond;
    CLVideoView videoView = null;
    private VideoOverlayView overlayView = null;

    /**
     * Set to null in onDestroy; the getters below check for null and return DESTROY, 0 or -1
     * instead of touching it.
     */
    VideoPlayer player = null;
    private PipeIdBridge pipeController = null;
    private DialogInterface.OnClickListener audioDialogListener = null;
    private DialogInterface.OnClickListener subtitleDialogListener = null;

    private boolean uiBlocked = false;
    boolean timeUpdated = false;
    boolean userSeeking = false;
    /**
     * The result of seek dialog 110 is divided by this value: progress 25 on a 200000 ms video
     * gives 0.25 * 200000 = 50000 ms.
     */
    double maxSeekProgress = 100d;
    int audioTrackCount = 0;
    /**
     * Position in audioTrackList and audioTrackNames, not the player's own track number;
     * saveResumeInfo stores this list position.
     */
    int audioTrackIndex = 0;
    int subtitleTrackCount = 0;
    /**
     * -1 means nothing chosen yet; clickMenuButton replaces it with the last list entry (the
     * "None" item that loadSubtitleList appends) or with 0 when there are no real subtitles.
     */
    int subtitleIndex = -1;

    String mediaPath = null;
    int videoCount = 0;
    private DtsPurchaseHelper dtsPurchaseHelper = null;

    /**
     * Used only while bannerAdMode is false; every call into it in this class is guarded by that
     * flag.
     */
    private BannerAdController adController = new BannerAdController();

    /**
     * Holds the player's track indexes as Integers, in the same order as audioTrackNames, so list
     * position i maps name i to the index passed to selectAudioTrack.
     */
    ArrayList audioTrackList = null;
    String[] audioTrackNames = null;
    ArrayList subtitleList = null;
    /**
     * Broadcast by sendPauseBroadcast; onCreate fills it with a "pause" command extra.
     */
    private Intent musicPauseIntent = null;

    /**
     * While true, gestures and setControlsVisible do nothing and the requested orientation stays
     * fixed, until unlockScreen clears it.
     */
    boolean locked = false;

    /**
     * playVideo resets this to -1, and onDestroy logs the cast event only when it is still -1.
     */
    int playlistIndex = -1;
    private final int seekSpeedNormal = 1, seekSpeedFast = 2;
    private final int maxRetries = 10;

    /**
     * Display size in pixels, refreshed by updateDisplayMetrics; it sets the volume step size and
     * the fast-swipe threshold.
     */
    Point displaySize = new Point();
    /**
     * Pixels per second; a seek swipe faster than this picks the fast mode. updateDisplayMetrics
     * sets it to half the display width.
     */
    int swipeSpeedThreshold = 0;
    /**
     * Anchors are the touch coordinates from which the next step is measured; the gesture handlers
     * move them by the pixels they consume so a remainder carries over.
     */
    float seekAnchor = 0f, volumeAnchor = 0f;
    float seekTouchPos = 0f, volumeTouchPos = 0f;
    /**
     * 0 means the current swipe has not chosen a speed yet, 1 is normal (one second per step) and
     * 2 is fast (two seconds per step); the value is used directly as the multiplier.
     */
    int gestureSeekMode = 0;
    /**
     * Pixels per seek step; handleSeekGesture also guards against a value of zero to avoid
     * dividing by it.
     */
    int seekStepPixels = 1;
    long lastSeekTime = 0L, currentSeekTime = 0L;
    private final int defaultMaxVolumeLevel = 1;
    private int maxVolumeLevel = 1;
    /**
     * Pixels per volume step; updateDisplayMetrics sets it to display height divided by the
     * stream's maximum volume.
     */
    int volumeStepPixels = 1;
    boolean gestureSeeking = false;

    boolean doubleTapArmed = false;
    int doubleTapSeconds = 0, doubleTapCount = 0;

    private final int maxTapCount = 3;
    /**
     * Total seek shown in seekTimeText for the current swipe; it is cleared when the direction
     * flips.
     */
    int seekOffset = 0;
    boolean seekingForward = false;
    boolean seekingBackward = false;
    /**
     * handleSeekGesture sets this to false when it pauses playback; the page reads it through
     * isChangePlayBtnStatus.
     */
    boolean changePlayBtnStatus = true;
    /**
     * Position in ms that the next seek step is measured from; each applied step moves it to the
     * new target.
     */
    int seekBasePosition = 0;
    boolean doubleTapCancelled = false;
    boolean pendingPlay = false;
    int lastTrackIndex = -1;
    boolean seekDone = false;
    boolean seekRequested = false;
    boolean streamingUrl = false;

    private TutorialPage gestureTutorial = null;

    InterstitialAd interstitialAd = null;
    /**
     * Set by onBackPressed when the play-time or play-count trigger is met; it decides whether an
     * ad is shown on exit.
     */
    private boolean showInterstitialAd = false;
    long playbackStartTime = 0;
    long playbackEndTime = 0;
    /**
     * Stays true only when the preferences' ad variation equals "Interstitial"; while true the
     * banner controller is never shown and the exit-ad paths in onBackPressed may run.
     */
    boolean bannerAdMode = true;
    /**
     * 180000 ms (3 minutes) by default; onCreate replaces it with the preferences' minutes value
     * times 60 * 1000.
     */
    long triggerAdDuration = 180000L;
    /**
     * How long, in ms, the native ad layout stays visible before the screen is left: 15000 ms.
     */
    long adHideDelay = 15000L;
    /**
     * True when the video-end ad type is not "Interstitial"; onBackPressed then uses the loaded
     * native ads instead of interstitialAd.
     */
    boolean nativeAdAtEnd = false;

    TelephonyManager telephonyManager = null;
    PhoneStateListener phoneStateListener = null;

    /**
     * Watches Settings.System from onCreate until onStop unregisters it.
     */
    private VolumeKeyObserver settingsObserver = new VolumeKeyObserver(this, new Handler());

    /**
     * While true, onStop keeps playback alive; onActivityResult clears it for request 109.
     */
    boolean awaitingActivityResult = false;

    /**
     * The single auto-hide task: it hides both bars, the banner (only outside bannerAdMode) and
     * the menu. postControlsRefresh removes and re-posts it, so each interaction restarts the 90 s
     * countdown.
     */
    final Runnable hideRunnable = new Runnable() {
        public void run() {
            hideControlBars();
            if (!bannerAdMode) {
                adController.hide(true);
            }
            hideMenu();
        }
    };

    private boolean doubleTapDetected = false;

    ImageView castIcon = null;
    String lastPath = null;
    /**
     * While true, onStop does not stop playback, because the activity is stopped by the seek
     * dialog; the result for request 110 clears it.
     */
    boolean seekFromDialog = false;
    /**
     * setTime hides the resume page on the next time update while this is true, then clears it.
     */
    boolean resumeHidePending = false;
    /**
     * Set when the cast icon is tapped; onDestroy reports "Use Cast" or "No Use Cast" from it.
     */
    boolean castUsed = false;
    boolean castSupported = false;
    String currentTitle = null;
    boolean seeking = false;
    int pendingSeekPosition = -1;
    boolean playbackCompleted = false;
    boolean keepTrackSelection = false;
    boolean audioStreamChanged = false;
    int audioStreamIndex = 0;
    boolean gestureVolume = false;
    int horizontalGestureCount = 0, verticalGestureCount = 0;
    boolean seekDeferred = false;
    int deferredSeekPosition = 0;
    int selectedAudioIndex = 0;
    int selectedSubtitleIndex = 0;

    /**
     * At most one native ad of each kind is kept; onBackPressed shows layout_advertisement when
     * any of the three is set.
     */
    com.facebook.ads.l facebookNativeAd = null;
    NativeContentAd nativeContentAd = null;
    NativeAppInstallAd nativeAppInstallAd = null;

    /**
     * Keeps only the first content ad and first app-install ad, and only while bannerAdMode is
     * true; later ads are ignored because the field is already set.
     */
    AdLoadListener googleAdCallback = new AdLoadListener() {
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            if (bannerAdMode && VideoPlayerController.this.nativeContentAd == null) {
                VideoPlayerController.this.nativeContentAd = nativeContentAd;
            }
        }

        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            if (bannerAdMode && VideoPlayerController.this.nativeAppInstallAd == null) {
                VideoPlayerController.this.nativeAppInstallAd = nativeAppInstallAd;
            }
        }

        public void onAdFailed() {
        }
    };
    /**
     * Same first-ad-wins rule for the Facebook native ad; a failure is handed to a
     * VideoPlayerController$22 instance.
     */
    AdCallback facebookAdCallback = new AdCallback() {
        public void onAdLoaded(com.facebook.ads.l ad) {
            if (bannerAdMode && VideoPlayerController.this.facebookNativeAd == null) {
                VideoPlayerController.this.facebookNativeAd = ad;
            }
        }

        public void onAdFailed() {
            new VideoPlayerController$22(VideoPlayerController.this).onAdFailed();
        }

        public void onAdClosed() {
        }
    };

    /**
     * On activation it resets the seek bars and overlay through resetUI, which does nothing while
     * uiBlocked is set.
     */
    ActivationListener seekHandler = new ActivationListener() {
        @Override
        public void onActivated() {
            resetUI();
        }
    };

    /**
     * Fades the volume message in over 500 ms and schedules volumeHideRunnable 2000 ms later;
     * handleVolumeGesture cancels that hide while the swipe goes on.
     */
    Runnable volumeShowRunnable = new Runnable() {
        public void run() {
            volumeMsgLayout.setVisibility(View.VISIBLE);
            startFadeAnimation(volumeMsgLayout, new AlphaAnimation(0.0f, 1.0f));
            mHandler.postDelayed(volumeHideRunnable, 2000L);
        }
    };
    /**
     * Fades out before setting INVISIBLE; the fade still plays on the view even though it is
     * already invisible.
     */
    Runnable volumeHideRunnable = new Runnable() {
        public void run() {
            startFadeAnimation(volumeMsgLayout, new AlphaAnimation(1.0f, 0.0f));
            volumeMsgLayout.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Seek message show/hide tasks; handleSeekGesture posts the show task, or re-arms the hide
     * task 200 ms after each step while the message is visible.
     */
    Runnable seekShowRunnable = new VideoPlayerController$7(this);
    Runnable seekHideRunnable = new VideoPlayerController$8(this);

    /**
     * Lock-button fade tasks, switched by scheduleLockHide and cancelled by unlockScreen.
     */
    Runnable lockShowRunnable = new VideoPlayerController$9(this);

    Runnable lockHideRunnable = new VideoPlayerController$10(this);

    /**
     * Top-bar animation listener: on show it makes layerTopUI focusable and gives it focus, so key
     * events go to the bar; on hide it drops focus and reapplies the immersive flags on API 16+,
     * since showing the bar can bring the system bars back.
     */
    private VisibilityListener barAnimationListener = new VisibilityListener() {
        public void onShow() {
            final View mView = playerUiView.findViewById(R.id.layerTopUI);
            runOnUiThread(new Runnable() {
                public void run() {
                    mView.setVisibility(View.VISIBLE);
                    mView.setFocusable(true);
                    mView.setFocusableInTouchMode(true);
                    mView.requestFocus();
                }
            });
        }

        public void onHide() {
            final View mView = playerUiView.findViewById(R.id.layerTopUI);

            runOnUiThread(new Runnable() {
                public void run() {
                    mView.setVisibility(View.GONE);
                    mView.setFocusable(false);
                    mView.setFocusableInTouchMode(false);
                    mView.clearFocus();

                    if (Build.VERSION.SDK_INT >= 16) {
                        applyImmersiveMode();
                    }
                }
            });
        }

    };

    /**
     * Parsed from "true"/"false" strings by playVideo; any other string counts as false.
     */
    boolean autoResume = false;
    boolean singlePlayback = false;

    /**
     * Runs a 500 ms alpha animation drawn above other content (Z adjustment 1 is
     * Animation.ZORDER_TOP); clearAnimation first cancels a running fade so a quick show/hide pair
     * does not overlap.
     */
    static void startFadeAnimation(View view, AlphaAnimation animation) {
        animation.setDuration(500L);
        animation.setZAdjustment(1);
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /** A cast route was found, so the cast icon may be shown for .mp4 items. */
    void enableCastIcon() {
        castSupported = true;
    }

    /** Leaves the player the way the back key does once any menu is closed. */
    final void closePlayer() {
        super.onBackPressed();
    }

    /**
     * A view taller than wide gets 15% of its height as bottom padding, otherwise 6%: a 1920 px
     * tall portrait view gives 288 px, a 1080 px tall landscape view gives 64.8 px.
     */
    void updateSubtitlePadding() {
        if (videoView.getHeight() > videoView.getWidth()) {
            setSubtitlePaddingBottom(videoView.getHeight() * 0.15f);
        } else {
            setSubtitlePaddingBottom(videoView.getHeight() * 0.06f);
        }
    }

    /**
     * Left out while the resume page is visible. Otherwise the immersive flags gain
     * hide-navigation and fullscreen, plus sticky IMMERSIVE on API 19+; the system UI listener in
     * onCreate calls this whenever the fullscreen flag is cleared, so the bars are hidden again.
     */
    @TargetApi(19)
    void enterFullscreen() {
        if (!isResumeVisible()) {
            int flags = getImmersiveFlags() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            applySystemUiFlags(Build.VERSION.SDK_INT >= 19 ? flags | View.SYSTEM_UI_FLAG_IMMERSIVE : flags);
        }
    }

    /**
     * Shows the bars without animation only when they are hidden and the screen is unlocked; in
     * any other case, including while locked, it hides them.
     */
    void toggleControls() {
        if (!isControlBarShowUp() && !locked) {
            setControlsVisible(false);
        } else {
            hideControlBars();
        }
    }

    /**
     * Called after every subtitle overlay draw; it redraws the player UI only while the bars are
     * shown, so hidden bars cost no extra redraw.
     */
    void invalidatePlayerUi() {
        if (isControlBarShowUp()) {
            playerUiView.findViewById(R.id.video_player_ui).invalidate();
        }
    }

    /**
     * Creates the listener and TelephonyManager lazily, so repeated calls reuse them; onDestroy
     * unregisters with LISTEN_NONE and clears both.
     */
    void listenPhoneState() {
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener(this);
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Width is 123.2 dp scaled by the system font scale and converted to pixels with
     * DisplayUtils.pixalFromDp, so larger fonts widen the dialog.
     */
    int getEqualizerDialogWidth() {
        float fontScale = NoticeUtils.getFontScale(this);
        int width = DisplayUtils.pixalFromDp(this, 123.200005f * fontScale);
        Log.v(TAG3, "getEqulizerDialogWidth() " + width + "px, fontScale: " + fontScale);
        return width;
    }

    // Translates a horizontal swipe into a seek relative to the position at gesture start.
    void handleSeekGesture() {
        // Only a playing or paused video can be seeked, and never while the screen is locked.
        if ((getCurState() == PlayerState.PLAYING || getCurState() == PlayerState.PAUSED) && !locked) {
            float distance = seekTouchPos - seekAnchor;
            // The first move of a swipe decides its speed once: pixels moved divided by the
            // seconds since lastSeekTime. With a 540 px/s threshold, 300 px in 0.25 s gives 1200
            // px/s and fast mode 2; a zero or negative interval gives speed 0 and mode 1. The
            // start position is captured here.
            if (gestureSeekMode == 0) {
                currentSeekTime = System.currentTimeMillis();
                float seconds = (currentSeekTime - lastSeekTime) / 1000.0f;
                double speed = seconds > 0.0f ? Math.abs(distance) / seconds : 0.0;
                lastSeekTime = currentSeekTime;
                if (speed > swipeSpeedThreshold) {
                    gestureSeekMode = 2;
                } else {
                    gestureSeekMode = 1;
                }
                seekBasePosition = getPosition();
            }
            // Only whole steps are applied: with seekStepPixels 10 and a 37 px move, steps = 3,
            // offset = mode * 3000 ms, the anchor moves 30 px and 7 px carry into the next move.
            int absDistance = (int) Math.abs(distance);
            if (absDistance >= seekStepPixels) {
                int steps;
                if (seekStepPixels > 0) {
                    steps = absDistance / seekStepPixels;
                } else {
                    steps = 0;
                }
                int stepMillis = steps * 1000;
                int offset = gestureSeekMode * stepMillis;
                int target;
                // A positive distance (finger moving right) seeks forward, and target starts at
                // the duration so an overshoot clamps there: base 100000, offset 6000 and duration
                // 104000 give target 104000 and add only 4000 to seekOffset.
                if (distance > 0.0f) {
                    seekingForward = true;
                    // A change of direction restarts the displayed offset, so "[+..]" and "[-..]"
                    // each show only movement in one direction.
                    if (seekingBackward) {
                        seekOffset = 0;
                        seekingBackward = false;
                    }
                    target = getDuration();
                    int next = seekBasePosition + offset;
                    if (next > target) {
                        seekOffset += target - seekBasePosition;
                    } else {
                        seekOffset += offset;
                        target = next;
                    }
                    seekAnchor += (float) (steps * seekStepPixels);
                    seekTimeText.setText("[+" + MediaUtils.formatDuration(seekOffset) + "]");
                } else {
                    seekingBackward = true;
                    if (seekingForward) {
                        seekOffset = 0;
                        seekingForward = false;
                    }
                    // Backward seeks clamp at 0, and seekOffset then grows by the distance to the
                    // start instead of the full offset.
                    target = seekBasePosition - offset;
                    if (target < 0) {
                        seekOffset += seekBasePosition;
                        target = 0;
                    } else {
                        seekOffset += offset;
                    }
                    seekAnchor -= (float) (steps * seekStepPixels);
                    seekTimeText.setText("[-" + MediaUtils.formatDuration(seekOffset) + "]");
                }
                // Playback is paused at once without showing the controls (hud false, immediate
                // true) so the frames follow the finger; changePlayBtnStatus tells the page this
                // pause came from a gesture.
                if (getCurState() == PlayerState.PLAYING) {
                    changePlayBtnStatus = false;
                    pauseVideo(false, true);
                }
                // fastSeekTo also cancels the pending auto-hide before posting the seek to the
                // player.
                fastSeekTo(target);
                // This resets the flag for the current gesture. The touch listener ($21) marks the
                // end of a seek gesture in seekDone, not here.
                seekRequested = false;
                // With the bars up, only their hide timer is restarted; otherwise the simple time
                // views and the seek message show the target, which works even if the simple views
                // are missing from the layout.
                if (isControlBarShowUp()) {
                    setControlsVisible(true);
                } else {
                    TextView simpleCurrent = (TextView) playerUiView.findViewById(R.id.textSimpleViewCurrent);
                    if (simpleCurrent != null) {
                        simpleCurrent.setText(MediaUtils.formatDuration(target));
                    }
                    TextView simpleDuration = (TextView) playerUiView.findViewById(R.id.textSimpleViewDuration);
                    if (simpleDuration != null) {
                        simpleDuration.setText(MediaUtils.formatDuration(getDuration()));
                    }
                    currentTimeText.setText(MediaUtils.formatDuration(target));
                    mHandler.removeCallbacks(seekHideRunnable);
                    // A visible message is re-armed to hide 200 ms after the last step; a hidden
                    // one is faded in by the show task.
                    if (seekMsgLayout.getVisibility() == View.VISIBLE) {
                        mHandler.postDelayed(seekHideRunnable, 200L);
                    } else {
                        mHandler.post(seekShowRunnable);
                    }
                }
                // Rebasing on the clamped target makes the next step relative to where this one
                // ended, not to where the swipe started.
                seekBasePosition = target;
            }
        }
    }

    // Translates a vertical swipe into volume steps.
    void handleVolumeGesture() {
        // Screen y grows downward, so a negative distance (finger moving up) raises the volume.
        // With a 1920 px display and a maximum level of 15, each step is 128 px: a 300 px upward
        // move gives 2 steps and moves the anchor 256 px, carrying 44 px.
        if (!locked) {
            float distance = volumeTouchPos - volumeAnchor;
            int absDistance = (int) Math.abs(distance);
            if (absDistance >= volumeStepPixels) {
                int steps = 0;
                if (volumeStepPixels > 0) {
                    steps = absDistance / volumeStepPixels;
                }
                if (distance < 0.0f) {
                    player.adjustVolume(steps, 1);
                    volumeAnchor -= (float) (steps * volumeStepPixels);
                } else {
                    player.adjustVolume(steps, -1);
                    volumeAnchor += (float) (steps * volumeStepPixels);
                }
                // With the bars up the volume is not overlaid, only the hide timer is restarted;
                // otherwise the level number and icon are shown in the volume message.
                if (isControlBarShowUp()) {
                    setControlsVisible(true);
                } else {
                    int volumeLevel = getVolumeLevel();
                    currentVolumeText.setText(String.valueOf(volumeLevel));
                    setVolumeIcon(volumeIcon, volumeLevel);
                    mHandler.removeCallbacks(volumeHideRunnable);
                    if (volumeMsgLayout.getVisibility() == View.VISIBLE) {
                        mHandler.postDelayed(volumeHideRunnable, 200L);
                    } else {
                        mHandler.post(volumeShowRunnable);
                    }
                }
            }
        }
    }

    /**
     * Maps a player track index to its list position by linear search: for list [2, 5, 7], index 5
     * returns 1. A missing index or a null list returns 0, the same as the first entry.
     */
    int getAudioTrackListIndex(int playerIndex) {
        if (audioTrackList != null) {
            for (int i = 0; i < audioTrackList.size(); i++) {
                if (((Integer) audioTrackList.get(i)).intValue() == playerIndex) {
                    Log.d(TAG3, "getAudioTrackListIndex playerindex:" + playerIndex + " result:" + i);
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Cancels a pending lock-button fade before hiding the button so it cannot reappear, then
     * gives orientation back to the sensor and shows the controls or the banner.
     */
    void unlockScreen() {
        mHandler.removeCallbacks(lockHideRunnable);
        View unlockButton = findViewById(R.id.btn_unlock);
        if (unlockButton != null) {
            unlockButton.clearAnimation();
            unlockButton.setVisibility(View.GONE);
        }
        locked = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showControlsOrAd();
    }

    /**
     * Builds a fresh interstitial on each call with the unit id from preferences; the listener
     * nulls the field when the ad closes, so onBackPressed cannot show the same ad twice.
     */
    void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        String adUnitId = ApplicationPreferences.getInstance(App.getAppContext()).gePlaybackInterstitailID();
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(BannerAdController.createAdRequest());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd = null;
            }
        });
    }

    /**
     * Loads nothing without a network. The provider is picked by comparing the preference string
     * with the AdProvider names; the Google path first drops any Facebook ad so onBackPressed
     * prefers the new one, and any other value loads nothing.
     */
    void loadNativeAd() {
        if (DisplayUtils.isNetworkAvailable(this)) {
            ApplicationPreferences appPreference = ApplicationPreferences.getInstance(App.getAppContext());
            String nativeAdsType = appPreference.getNativeAdsType();
            if (nativeAdsType.contentEquals(AdProvider.Facebook.toString())) {
                FbNativeAdManager.getInstance().callback = facebookAdCallback;
                String adId = appPreference.getNativeAdId(AdProvider.Facebook, AdFormat.VIDEO_PLAYBACK);
                FbNativeAdManager.getInstance().loadAd(this, adId, false);
            } else if (nativeAdsType.contentEquals(AdProvider.Google.toString())) {
                facebookNativeAd = null;
                AdMobNativeAdManager.getInstance().callback = googleAdCallback;
                String adId = appPreference.getNativeAdId(AdProvider.Google, AdFormat.VIDEO_PLAYBACK);
                AdMobNativeAdManager.getInstance().requestAd(this, adId);
            }
        }
    }

    /**
     * Request codes: 109 runs the pending activity-result handler and ends the awaiting state; 110
     * is the seek dialog, whose progress is scaled by maxSeekProgress (40 on a 600000 ms video
     * seeks to 240000 ms); 10001 goes to the DTS purchase helper unless the activity is finishing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        Log.d(TAG3, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        switch (requestCode) {
            case 109:
                if (mActivityResultHandler != null) {
                    mHandler.post(mActivityResultHandler);
                }
                awaitingActivityResult = false;
                break;
            case 110:
                if (data != null) {
                    // seekFromDialog is cleared only when the dialog returned data, so a cancelled
                    // dialog leaves onStop's guard set.
                    fastSeekTo((int) ((data.getIntExtra("progress", 0) / maxSeekProgress) * getDuration()));
                    seekFromDialog = false;
                }
                break;
            case 10001:
                if (dtsPurchaseHelper != null && !isFinishing()
                        && dtsPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG3, "onActivityResult handled by IABUtil.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Intentionally empty override: teardown happens in onDestroy.
     */
    @Override
    public void release() {
    }

    public String getAudioNotSupportedString() {
        return getString(R.string.audio_not_support);
    }

    /**
     * Builds a custom toast with white 16 sp text on a rounded black background. xScale/yScale
     * give the toast center as a fraction of the real display, turned into an offset from screen
     * center: width 1080 with xScale 0.75 gives 810 - 540 = 270 px right.
     */
    public void showToast(String message, int duration, float xScale, float yScale) {
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams lt = null;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                size = MediaUtils.getRealDisplaySize(display);
            } else {
                display.getSize(size);
            }
            RelativeLayout relative = new RelativeLayout(VideoPlayerController.this);
            TextView text = new TextView(VideoPlayerController.this);
            lt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            Toast ct = new Toast(VideoPlayerController.this);
            text.setLayoutParams(lt);
            text.setPadding(25, 25, 25, 25);
            text.setText(message);
            text.setTextSize(16);
            text.setTextColor(Color.WHITE);
            GradientDrawable border = new GradientDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                text.setBackground(border);
            } else {
                text.setBackgroundDrawable(border);
            }
            border.setCornerRadius(15);
            border.setColor(Color.BLACK);
            relative.addView(text);
            ct.setView(relative);
            ct.setDuration(duration);
            ct.setGravity(Gravity.CENTER, (int) (size.x * xScale - size.x / 2), (int) (size.y
                    * yScale - size.y / 2));
            ct.show();
        });
    }

    /**
     * Clears the multiple-option text; called from the page thread, so the view change is moved to
     * the UI thread.
     */
    @JavascriptInterface
    public void cleanTextPercent() {
        runOnUiThread(() -> {
            TextView optionText = (TextView) playerUiView.findViewById(R.id.layerMultipleOptionText);
            optionText.setText("");
        });
    }

    /**
     * Stops playback and leaves only for a plain trip to the background: not when finishing, when
     * resume-from-home is enabled, when the screen is off (pm.isScreenOn false), while another
     * activity's result is awaited, or while the seek dialog is open. The settings observer is
     * unregistered in every case.
     */
    @Override
    public synchronized void onStop() {
        Log.v(TAG3, "onStop(): ");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (!isFinishing() && !getHufPalCore().isResumeVideoFromHome() && isScreenOn && !awaitingActivityResult && !seekFromDialog) {
            stopVideo();
            super.onBackPressed();
        }
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        super.onStop();
    }

    /**
     * Volume changes are forwarded to the page script, which owns the volume display logic.
     */
    @Override
    protected final void onVolumeChanged() {
        CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
    }

    /**
     * Registers the noisy-audio receiver that onPause unregisters, so the two must stay paired.
     * With resume-from-home enabled, playPauseVideo is called, which resumes because the video was
     * paused in onPause.
     */
    @Override
    protected void onResume() {
        Log.v(TAG3, "onResume(): ");
        super.onResume();
        if (!bannerAdMode) {
            adController.resume();
        }
        videoView.onResume();
        if (!isFinishing() && getHufPalCore().isResumeVideoFromHome()) {
            Log.v(TAG3, "onResume(): !isFinishing(): ");
            playPauseVideo();
        }
        IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        registerReceiver(getNoisyAudioReceiver(), filter);
        if (mediaRouter != null) {
            mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
    }

    /**
     * Cast discovery stops first; the video is paused unless the activity is finishing, where
     * onDestroy releases it instead.
     */
    @Override
    protected void onPause() {
        Log.v(TAG3, "onPause(): ");
        if (mediaRouter != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        super.onPause();
        videoView.onPause();
        if (!bannerAdMode) {
            adController.pause();
        }
        if (!isFinishing()) {
            Log.v(TAG3, "onPause(): !isFinishing(): ");
            pauseVideo();
        }
        unregisterReceiver(getNoisyAudioReceiver());
    }

    /**
     * For a single .mp4 item (playlistIndex -1) one cast event is logged: "No Chrome Cast Device"
     * when the icon is not visible, otherwise whether it was tapped.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG3, "onDestroy");
        super.onDestroy();
        if (mediaPath != null && mediaPath.toLowerCase().endsWith(".mp4")
                && castIcon != null && playlistIndex == -1) {
            Map params = new HashMap();
            if (castIcon.getVisibility() == View.VISIBLE) {
                if (castUsed) {
                    params.put("castSituation", "Use Cast");
                } else {
                    params.put("castSituation", "No Use Cast");
                }
            } else {
                params.put("castSituation", "No Chrome Cast Device");
            }
            FlurryLogger.logEvent("[Cast]Video", params);
        }
        if (pipeController != null) {
            // "-1" tells the pipe bridge that no video pipe is active any more.
            pipeController.setVideoPipeId("-1");
        }
        // Player teardown: the state becomes DESTROY and the listener is detached so late
        // callbacks do not reach this activity. With an engine thread, the release is queued as a
        // command and the thread's running flag cleared; without one, the media player is released
        // here.
        if (this.player != null) {
            VideoPlayer destroyedPlayer = this.player;
            Log.d("VideoPlayer", "VideoPlayer destroy");
            destroyedPlayer.setState(PlayerState.DESTROY);
            destroyedPlayer.listener = null;
            if (destroyedPlayer.engineThread == null) {
                destroyedPlayer.releaseMediaPlayer();
            } else {
                CommandThread commandThread = destroyedPlayer.engineThread;
                commandThread.enqueue(CommandType.RELEASE_MEDIAPLAYER, new String[0]);
                commandThread.running = false;
            }
            destroyedPlayer.debugLog = false;
            destroyedPlayer.logEntries.clear();
            this.player = null;
        }
        if (dtsPurchaseHelper != null) {
            dtsPurchaseHelper.release();
            dtsPurchaseHelper = null;
        }
        if (adController != null) {
            adController.detach(playerUiView);
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(hideRunnable);
        }
        if (gestureTutorial != null) {
            gestureTutorial.dismiss();
            gestureTutorial = null;
        }
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            telephonyManager = null;
        }
        clearAudioTrackList();
        clearSubtitleList();
        unregRingerModeChangedReceiver();
    }

    /**
     * Skipped for paths starting with "http:". The position is forced to 0 when the
     * minimum-duration preference (seconds) is negative or longer than the video: a 60 s minimum
     * with a 45000 ms video gives 45000 < 60000, so 0 is saved. Position, subtitle file name and
     * audio list position are stored under the path and file size.
     */
    @JavascriptInterface
    public void saveResumeInfo(String path, long duration, long resumePosition) {
        if (path == null || !path.startsWith("http:")) {
            String prefSubName = "";
            // An out-of-range or -1 subtitleIndex saves "" as the subtitle name.
            if (subtitleList != null && subtitleIndex >= 0 && subtitleList.size() > subtitleIndex) {
                prefSubName = ((SubtitleInfo) subtitleList.get(subtitleIndex)).fileName;
            }
            int prefAudioIndex = audioTrackIndex;
            VideoPositionPreferences pref = VideoPositionPreferences.getInstance(this);
            long duriationThreshold = pref.getResumeVideoMinimumDuration();
            if (duriationThreshold < 0 || duration < duriationThreshold * 1000) {
                resumePosition = 0;
            }
            long fileSize = 0;
            if (path != null) {
                fileSize = MediaUtils.getFileSize(path);
                pref.saveResumePoint(path, fileSize, duration, resumePosition);
                pref.saveResumeSubtitleName(path, fileSize, prefSubName);
                pref.saveResumeAudioTrackIndex(path, fileSize, prefAudioIndex);
            }
            Log.d(TAG3, "huf.pal.VideoPlayer.saveResumePoint url = " + path + "; duration = "
                    + duration + "; position = " + resumePosition + "; size = " + fileSize);
            // A thumbnail frame is captured only for a real resume point, at that position.
            if (resumePosition != 0) {
                String pathToSnapshot = MediaUtils.getThumbnailPath(new String[]{path});
                player.captureFrame(resumePosition, pathToSnapshot);
            }
        }
    }

    /**
     * The back key first closes an open menu. Otherwise it stops playback and leaves, and may show
     * an exit ad: native ads when nativeAdAtEnd is true, otherwise the interstitial shown after
     * leaving.
     */
    @Override
    @JavascriptInterface
    public void onBackPressed() {
        final View menuView = playerUiView.findViewById(R.id.view_menu);
        if (menuView != null && menuView.getVisibility() != View.GONE) {
            hideMenu();
        } else {
            Log.v(TAG3, "onBackPressed(): ");
            ApplicationPreferences appPreference = ApplicationPreferences.getInstance(
                    App.getAppContext());
            VideoPositionPreferences pref = VideoPositionPreferences.getInstance(this);
            boolean isEnable;
            // Ads are disabled for an activated product, when AdMob is off in config, or when
            // preferences say AdMob is not shown. Outside bannerAdMode isEnable is true, but both
            // ad paths below also require bannerAdMode, so no exit ad can appear then.
            if (bannerAdMode) {
                if (ProductActivation.isActivationEnabled() && ProductActivation.isActivated()
                        || !App.getResBoolean(R.bool.CONFIG_ENABLE_ADMOB)
                        || !appPreference.isAdMobIsShown()) {
                    isEnable = false;
                } else {
                    isEnable = true;
                }
                long currentTime = System.currentTimeMillis();
                Log.d(TAG3, "onBackPressed: (mTimePlaybackEnd - mTimePlaybackStart) = " + (currentTime - playbackStartTime));
                Log.d(TAG3, "onBackPressed: (appPreference.getTimesOfPlaying() ==  " + pref.getTimesOfPlaying());
                // The ad is due after more than triggerAdDuration of play time (180000 ms by
                // default), or when the play count equals triggerAdFiles - 1: with a trigger of 3,
                // a count of 2 triggers it.
                if (((currentTime - playbackStartTime) > triggerAdDuration && playbackStartTime != 0)
                        || pref.getTimesOfPlaying() == appPreference.getTriggerAdFiles() - 1) {
                    showInterstitialAd = true;
                }
            } else {
                isEnable = true;
            }

            Log.d(TAG3, "onBackPressed: variation  " + showInterstitialAd + bannerAdMode + isEnable);
            // Stopping is posted to mHandler so it runs in order after earlier player commands.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopVideo();
                }
            });
            if (nativeAdAtEnd) {
                if (showInterstitialAd && bannerAdMode && isEnable) {
                    // With no native ad loaded, the screen is left at once.
                    if (facebookNativeAd == null && nativeAppInstallAd == null && nativeContentAd == null) {
                        super.onBackPressed();
                    } else {
                        // The Facebook ad is preferred; the ad layout stays visible for
                        // adHideDelay (15 s) before the screen is left, or the screen is left at
                        // once if the layout is missing.
                        if (facebookNativeAd != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View adLayout = playerUiView.findViewById(R.id.layout_advertisement);
                                    if (adLayout == null) {
                                        VideoPlayerController.super.onBackPressed();
                                        return;
                                    }
                                    adLayout.setVisibility(View.VISIBLE);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            VideoPlayerController.super.onBackPressed();
                                        }
                                    }, adHideDelay);
                                }
                            });
                        } else if (nativeAppInstallAd != null || nativeContentAd != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View adLayout = playerUiView.findViewById(R.id.layout_advertisement);
                                    if (adLayout == null) {
                                        VideoPlayerController.super.onBackPressed();
                                        return;
                                    }
                                    adLayout.setVisibility(View.VISIBLE);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            VideoPlayerController.super.onBackPressed();
                                        }
                                    }, adHideDelay);
                                }
                            });
                        }
                        // After a native exit ad is shown, the play count is stored as
                        // triggerAdFiles - 1.
                        pref.setTimesOfPlaying(appPreference.getTriggerAdFiles() - 1);
                    }
                } else {
                    super.onBackPressed();
                }
            } else {
                // The interstitial is shown only after leaving and only if it finished loading;
                // otherwise nothing appears.
                super.onBackPressed();
                if (interstitialAd != null && showInterstitialAd && bannerAdMode && isEnable) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        pref.setTimesOfPlaying(appPreference.getTriggerAdFiles() - 1);
                    }
                }
            }
        }
    }

    /**
     * Names under which the page script reaches each bridge; pipeController is also kept so
     * onDestroy can reset its pipe id.
     */
    @Override
    protected final void registerExtraJavascriptInterface() {
        addJavascriptInterface(this, "HUFVIDEOCONTROLLER");
        addJavascriptInterface(new PipeManager(this), "HUFPIPEMANAGER");
        addJavascriptInterface(new DisplayUtils(this), "HUFPALSYSUTIL");

        pipeController = new PipeIdBridge();
        addJavascriptInterface(pipeController, "HUFPIPECONTROLLER");
        addJavascriptInterface(new DeviceInfo2(), "HUFANDROIDPROFILE");
        addJavascriptInterface(VideoPositionPreferences.getInstance(this), "HUFPREFERENCESVIDEO");
        addJavascriptInterface(new NativeBridge(this), "HufUPnPDMSPlugin");
    }

    @Override
    protected final String getWebPageUrl() {
        return "file:///android_asset/VideoPlayer.html";
    }

    @Override
    protected final int getContentViewId() {
        return R.layout.activity_videoplayer;
    }

    /**
     * Builds the player, reads the ad settings, converts a view intent into a page parameter and
     * wires up the views and listeners. updateDisplayMetrics must run after the player exists,
     * because the volume step comes from the player's audio manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHufPalCore().isEnabledDTSPurchase() || App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
            dtsPurchaseHelper = new DtsPurchaseHelper(VideoPlayerController.this);
        }
        ApplicationPreferences appPreference = ApplicationPreferences.getInstance(this);
        // bannerAdMode stays true only for the "Interstitial" ad variation.
        if (!appPreference.getAdVariation().equals("Interstitial")) {
            bannerAdMode = false;
        }
        if (!appPreference.getVideoEndAdType().equals("Interstitial")) {
            nativeAdAtEnd = true;
        }
        VideoPositionPreferences pref = VideoPositionPreferences.getInstance(this);
        pref.setTriggerAdTimes(appPreference.getTriggerAdFiles());
        // Minutes to ms: 3 * 60 * 1000 = 180000.
        triggerAdDuration = appPreference.getTriggerAdDuration() * 60 * 1000;

        showInterstitialAd = false;
        awaitingActivityResult = false;
        musicPauseIntent = new Intent("com.android.music.musicservicecommand");
        musicPauseIntent.putExtra("command", "pause");
        CLMediaPlayerWrapper.Engine engine = CLMediaPlayerWrapper.Engine.AUTO;
        // A CONFIG_CLMEDIAPLAYER value of "0" forces the Android player engine; any other value
        // leaves the choice to AUTO.
        if ("0".equals(getString(R.string.CONFIG_CLMEDIAPLAYER))) {
            engine = CLMediaPlayerWrapper.Engine.ANDROID_PLAYER;
        }
        player = new VideoPlayer(this, engine);
        player.listener = new JsPlayerCallbacks(this);
        if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
            mKeyboardManager = new ControllerHolder(this);
        }

        // Ringer mode changes are reported to the page the same way as volume keys.
        regRingerModeChangedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
            }
        });
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        Intent intent = getIntent();
        String pageParam = "";
        final String action = getIntent().getAction();
        // For view and review intents the data URI becomes a JSON page parameter with
        // mediaResource and singlePlayback true; a file URI contributes its path, other schemes
        // their full string, and JSONObject.quote escapes it.
        if ("com.cooliris.media.action.REVIEW".equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            final Uri uri = intent.getData();
            String filePath = null;
            if (uri != null) {
                filePath = uri.getScheme() != null && uri.getScheme().equals("file") ? uri.getPath()
                        : uri.toString();
                StringBuilder str2p = new StringBuilder();
                str2p.append("{\r\n");
                str2p.append("\t\t\"mediaResource\" : ")
                        .append(JSONObject.quote(filePath) + ",\r\n");
                str2p.append("\t\t\"singlePlayback\" : true\r\n");
                str2p.append("}\r\n");
                pageParam = str2p.toString();
            }
        }
        // Without an intent parameter, Defaults.prefix is used and then cleared, so a stored
        // prefix is consumed by one screen only.
        mPageParam = pageParam.equals("") ? Defaults.prefix : pageParam;
        Defaults.prefix = "";
        updateDisplayMetrics();
        forcedLowQualitySet = new HashSet();
        forcedLowQualitySet.add(DeviceProfile.HTC_FLYER_P510E);
        forcedLowQualitySet.add(DeviceProfile.HTC_FLYER_P512);

        boostRtspSet = new HashSet();
        boostRtspSet.add(DeviceProfile.HTC_SENSATION_XE);
        boostRtspSet.add(DeviceProfile.ME863);
        boostRtspSet.add(DeviceProfile.GT_I9000);

        if (player != null) {
            videoView = (CLVideoView) findViewById(R.id.videoView);
            overlayView = videoView.getOverlayView();
            videoView.setOverlayStretched(false);
            player.videoView = videoView;
            // Debug mode adds an overlay of two text views fed by the player, and StatusPoster
            // starts posting status from logStartTime on.
            if (isDebugMode()) {
                ViewGroup debugInfo = (ViewGroup) getLayoutInflater()
                        .inflate(R.layout.view_videoplayer_debugger, null, false);
                addContentView(debugInfo, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                TextView debugInfoTextView = (TextView) debugInfo
                        .findViewById(R.id.textViewDebugInfo);
                TextView debugTextView = (TextView) debugInfo.findViewById(R.id.textViewDebug);
                VideoPlayer debugPlayer = this.player;
                DebugTextViews debugViews = new DebugTextViews(debugInfoTextView, debugTextView);
                debugPlayer.debugLog = true;
                debugPlayer.cloudCallback = debugViews;
                if (debugPlayer.debugLog) {
                    debugPlayer.logStartTime = System.currentTimeMillis();
                    new StatusPoster(debugPlayer).start();
                }
            }

            playerUiView = findViewById(R.id.video_player_ui);
            if (Build.VERSION.SDK_INT > 11) {
                selectAudioDialog = new AlertDialog.Builder(this,
                        AlertDialog.THEME_HOLO_DARK);
                selectSubtitleDialog = new AlertDialog.Builder(
                        this, AlertDialog.THEME_HOLO_DARK);
            } else {
                selectAudioDialog = null;
                selectSubtitleDialog = null;
            }

            seekBar = (SeekBar) playerUiView.findViewById(R.id.seekBar);
            seekBar.setMax((int) maxSeekProgress);
            simpleSeekBar = ((SeekBar) playerUiView.findViewById(R.id.simpleSeekBar));
            simpleSeekBar.setMax((int) maxSeekProgress);
            SeekBar.OnSeekBarChangeListener listener = new VideoPlayerController$18(this);
            seekBar.setOnSeekBarChangeListener(listener);
            volumeButton = (ImageView) findViewById(R.id.imgVolume);
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setMute(!view.isSelected());
                }
            });
            setVolumeIcon(volumeButton, getVolumeLevel());

            fileNameText = (TextView) playerUiView.findViewById(R.id.layerFileName);
            currentTimeText = (TextView) playerUiView.findViewById(R.id.layerCurrentTime);
            seekTimeText = (TextView) playerUiView.findViewById(R.id.layerSeekTime);
            currentVolumeText = (TextView) playerUiView.findViewById(R.id.layerCurrentVolume);
            seekMsgLayout = (LinearLayout) playerUiView.findViewById(R.id.layerSeekMsg);
            volumeMsgLayout = (LinearLayout) playerUiView.findViewById(R.id.layerVolumeMsg);
            volumeIcon = (ImageView) playerUiView.findViewById(R.id.image_icon_volume);
            controlBar = (ControlBar) playerUiView.findViewById(R.id.layerBottomSimpleUI);

            // Touching the top or bottom bar ends gesture seeking and restarts the auto-hide timer
            // on touch-down; returning false lets the buttons under the touch still receive it.
            View.OnTouchListener topBottomTouch = new View.OnTouchListener() {
                public boolean onTouch(View unused, MotionEvent arg) {
                    gestureSeeking = false;
                    if (!locked && arg.getAction() == MotionEvent.ACTION_DOWN) {
                        postControlsRefresh();
                    }
                    return false;
                }
            };
            View.OnTouchListener centerTouch = new VideoPlayerController$21(this);

            playerUiView.findViewById(R.id.layerTopUI).setOnTouchListener(
                    topBottomTouch);
            playerUiView.findViewById(R.id.layerBottomUI).setOnTouchListener(
                    topBottomTouch);
            playerUiView.findViewById(R.id.layerTouch).setOnTouchListener(
                    centerTouch);
            showControlDefault();

            // Everything in this branch, including the subtitle dialog, the overlay redraw hook,
            // the system UI listener and the top-bar animation listener, is set up only when the
            // audio dialog builder exists (API 12 and above).
            if (selectAudioDialog == null) {
                Log.w(TAG3, "initUI() mSelectAudioView == null");
                audioDialogListener = null;
            } else {
                audioDialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed first; an index outside the current track lists is
                        // ignored.
                        dialog.cancel();
                        if (audioTrackList == null || audioTrackNames == null
                                || which < 0 || which >= audioTrackNames.length) {
                            return;
                        }
                        audioTrackIndex = which;
                        player.selectAudioTrack((Integer) audioTrackList.get(which));
                    }
                };
                selectAudioDialog.setTitle("Audio Tracks");
                selectAudioDialog.setCancelable(true);
                selectAudioDialog.setNeutralButton("Cancel", audioDialogListener);

                if (selectSubtitleDialog == null) {
                    Log.w(TAG3, "initUI() mSelectSubtitleView == null");
                    subtitleDialogListener = null;
                } else {
                    subtitleDialogListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (subtitleList != null && which >= 0 && which < subtitleList.size()) {
                                subtitleIndex = which;
                                player.selectSubtitle(which);
                            }
                        }
                    };
                    selectSubtitleDialog.setTitle(getString(R.string.Subtitle_Tracks));
                    selectSubtitleDialog.setCancelable(true);
                    selectSubtitleDialog.setNeutralButton(
                            getString(R.string.Cancel), subtitleDialogListener);

                    ImageButton btnMenu = (ImageButton) playerUiView
                            .findViewById(R.id.ImageButtonMenu);
                    // The menu button starts disabled.
                    btnMenu.setEnabled(false);

                    overlayView.setOnDrawnListener(new VideoOverlayView.OnDrawnListener() {
                        public void onDrawn() {
                            invalidatePlayerUi();
                        }
                    });

                    if (Build.VERSION.SDK_INT >= 16) {
                        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                                new View.OnSystemUiVisibilityChangeListener() {
                                    @Override
                                    public void onSystemUiVisibilityChange(int visibility) {
                                        // Whenever the system shows the status bar again
                                        // (fullscreen flag cleared), fullscreen is re-entered.
                                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                            enterFullscreen();
                                        }
                                    }
                                });
                        applyImmersiveMode();
                    }
                    ControlBar bar = (ControlBar) playerUiView.findViewById(R.id.layerTopUI);
                    bar.setBarAnimationListener(barAnimationListener);
                }
            }
            // Sizes the resume page and crop buttons before the first layout.
            updateResumeLayout();
            if (!bannerAdMode) {
                setupAdBanner();
            }
            View unlockButton = findViewById(R.id.btn_unlock);
            if (unlockButton != null) {
                unlockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unlockScreen();
                    }
                });
            }

            // The tutorial is created once and shown again on later calls with the same preference
            // key.
            if (gestureTutorial == null) {
                final String pkey = "Video_Gesture_Tutorial";
                gestureTutorial = TutorialPage.create(pkey, this, (RelativeLayout) playerUiView);
            } else {
                final String pkey = "Video_Gesture_Tutorial";
                gestureTutorial.show(pkey, (RelativeLayout) playerUiView);
            }
        }
        // A cast tap is recorded for onDestroy's analytics before the click is handed to
        // VideoPlayerController$4.
        castIcon = (ImageView) findViewById(R.id.imgCast);
        if (castIcon != null) {
            castIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    castUsed = true;
                    new VideoPlayerController$4(VideoPlayerController.this).onClick(view);
                }
            });
        }
        mediaRouter = MediaRouter.getInstance(getApplicationContext());

        // Discovery looks only for routes in the Cast control category; the callback is attached
        // in onResume.
        mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
                "com.google.android.gms.cast.CATEGORY_CAST").build();
        mediaRouterCallback = new CastRouteCallback(this);

        seekFromDialog = false;
        resumeHidePending = false;
        castUsed = false;
    }

    /**
     * On API 17+ the real size includes the system bars. volumeStepPixels changes only when a
     * positive maximum volume is known: 1920 / 15 = 128 px. The swipe threshold is half the width,
     * 540 px/s on a 1080 px wide display.
     */
    private void updateDisplayMetrics() {
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17) {
            displaySize = MediaUtils.getRealDisplaySize(display);
        } else {
            display.getSize(displaySize);
        }
        int ml = getMaxVolumeLevel();
        if (ml > 0) {
            maxVolumeLevel = ml;
            volumeStepPixels = displaySize.y * 1 / maxVolumeLevel;
        }
        swipeSpeedThreshold = (int) (displaySize.x * 0.5);
    }

    /**
     * A visible unlock button gets its fade-out pushed back 2000 ms; a hidden one is faded in.
     * Requires btn_unlock in the layout, since it is not null-checked here.
     */
    final void scheduleLockHide() {
        mHandler.removeCallbacks(lockHideRunnable);
        if (findViewById(R.id.btn_unlock).getVisibility() == View.VISIBLE) {
            mHandler.postDelayed(lockHideRunnable, 2000L);
        } else {
            mHandler.post(lockShowRunnable);
        }
    }

    /**
     * Applies the new orientation: crop-to-fill is dropped in portrait, subtitle padding is
     * recomputed, the menu is closed, the resume page and banner are rebuilt for the new layout,
     * and the display metrics are refreshed last.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.w(TAG3, "onConfigurationChanged " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            // A display aspect ratio of 0.0 means no crop, so portrait always plays letterboxed.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && videoView.getDisplatAspectRatio() != 0.0) {
                videoView.setDisplayAspectRatio(0.0);
            }
            player.applyVideoSize();
            if (videoView != null) {
                // SSA/ASS subtitles keep their own positioning: unstretched and no padding. Other
                // subtitles get 6% of the shorter side in landscape and 15% of the longer side in
                // portrait, e.g. 0.15 * 1920 = 288 px.
                if (isSubStationAlphaSubtitle(subtitleIndex)) {
                    videoView.setOverlayStretched(false);
                    setSubtitlePaddingBottom(0f);
                } else {
                    videoView.setOverlayStretched(true);
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (videoView.getHeight() > videoView.getWidth()) {
                            setSubtitlePaddingBottom(0.06f * videoView.getWidth());
                        } else {
                            setSubtitlePaddingBottom(0.06f * videoView.getHeight());
                        }
                    } else {
                        if (videoView.getHeight() > videoView.getWidth()) {
                            setSubtitlePaddingBottom(0.15f * videoView.getHeight());
                        } else {
                            setSubtitlePaddingBottom(0.15f * videoView.getWidth());
                        }
                    }
                }
            }
            if (playerUiView != null) {
                final View menu = playerUiView.findViewById(R.id.view_menu_flyout);
                if (menu != null) {
                    if (menu.getVisibility() == View.VISIBLE) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menu.getLayoutParams();
                        params.weight = App.getResInteger(R.integer.videoplayer_menu_weight);
                    }
                    hideMenu();
                }
            }

            if (playerUiView != null) {
                final View res = playerUiView.findViewById(R.id.view_resume);
                if (res != null) {
                    if (res.getVisibility() == View.VISIBLE) {
                        // Clearing the background resource before setting it again forces the
                        // drawable to be reloaded for the new configuration.
                        final View bg = res.findViewById(R.id.view_resume_default_frame);
                        bg.setBackgroundResource(0);
                        bg.setBackgroundResource(R.drawable.bg_resume_full);
                        final View bgMask = res.findViewById(R.id.view_resume_mask_frame);
                        bgMask.setBackgroundResource(0);
                        bgMask.setBackgroundResource(R.drawable.bg_resume);
                        LinearLayout.LayoutParams paramsMax = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, getResources().getInteger(R.integer.videoplayer_resume_button_weight));
                        res.findViewById(R.id.layout_resume).setLayoutParams(paramsMax);
                        res.findViewById(R.id.layout_restart).setLayoutParams(paramsMax);
                        LinearLayout.LayoutParams mergin = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, getResources().getInteger(R.integer.videoplayer_resume_left_mergin_weight));
                        res.findViewById(R.id.view_resume_mergin_left).setLayoutParams(mergin);
                        mergin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, getResources().getInteger(R.integer.videoplayer_resume_background_bottom_weight));
                        res.findViewById(R.id.view_resume_frame_mergin_bottom).setLayoutParams(mergin);
                    }
                }
            }
            updateResumeLayout();
            // The banner is rebuilt: the old controller attachment and layout are removed, a
            // freshly inflated layout is added, and setupAdBanner attaches a new AdView to it.
            if (playerUiView != null && !bannerAdMode) {
                adController.detach(playerUiView);
                final View old = playerUiView.findViewById(R.id.layout_advertisement);
                if (old != null) {
                    final ViewGroup parent = (ViewGroup) old.getParent();
                    if (parent != null) {
                        parent.removeView(old);
                    }
                }
                final ViewGroup container = (ViewGroup) playerUiView;
                container.addView(getLayoutInflater().inflate(R.layout.view_admob_videoplayer, container, false));
                setupAdBanner();
                if (canShowBannerAd()) {
                    showControlsOrAd();
                }
            }
            updateDisplayMetrics();
        }
    }

    /**
     * True only when the resume view exists and is VISIBLE; a missing view counts as not shown.
     */
    final boolean isResumeVisible() {
        if (playerUiView != null) {
            final View res = playerUiView.findViewById(R.id.view_resume);
            if (res != null) {
                if (res.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The resume page is stretched to the full display size, and the crop buttons follow the
     * current aspect ratio and orientation.
     */
    private void updateResumeLayout() {
        if (playerUiView != null) {
            final Point p = getHufPalCore().getDisplaySize();
            final View res = playerUiView.findViewById(R.id.view_resume);
            if (res != null) {
                res.getLayoutParams().width = p.x;
                res.getLayoutParams().height = p.y;
            }
            updateCropToFillButton(videoView.getDisplatAspectRatio(), p.x > p.y);
        }
    }

    /**
     * Rebuilds the audio section only while the menu is open, e.g. after an in-app purchase
     * changes the usable tracks.
     */
    public void refreshAudioMenu() {
        View viewMenu = playerUiView.findViewById(R.id.view_menu);
        if (viewMenu != null && viewMenu.getVisibility() == View.VISIBLE) {
            populateAudioTracks();
        }
    }

    public void notifyDtsPurchase(boolean boughtSuccess) {
        if (dtsPurchaseHelper != null) {
            dtsPurchaseHelper.queryPurchases(boughtSuccess);
        }
    }

    @Override
    public void handleIAPNoAction() {
        this.refreshAudioMenu();
    }

    /**
     * Resets the player and reopens the current URI with its header, restarting the same item;
     * nothing happens if no URI was opened.
     */
    @Override
    public void handleIAPUpgradeAction() {
        VideoPlayer upgradedPlayer = this.player;
        if (upgradedPlayer.dataUri != null) {
            upgradedPlayer.reset(false);
            upgradedPlayer.openUri(upgradedPlayer.dataUri, upgradedPlayer.dataHeader);
        }
    }

    @Override
    public void handleIAPCheckGoogleAccountAction() {
        this.onBackPressed();
    }

    /**
     * Rebuilds the audio radio list from scratch, loading the track lists on first use. The
     * section is shown only when there is more than one track, with an empty spacer view between
     * buttons.
     */
    private void populateAudioTracks() {
        Log.d(TAG3, "initAudioTrackOptions mAudioStreamCurrIdx = "
                + audioTrackIndex);

        RadioGroup audioRadioGroup = (RadioGroup) playerUiView.findViewById(R.id.RadioGroupAudioTrack);
        audioRadioGroup.removeAllViews();
        if (audioTrackNames == null) {
            loadAudioTrackList();
        }
        if (audioTrackNames != null && audioTrackNames.length > 1) {
            for (int i = 0; i < audioTrackNames.length; i++) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i != 0) {
                    View view = new View(this);
                    view.setLayoutParams(layoutParams);
                    audioRadioGroup.addView(view);
                }
                RadioButton rb = createRadioButton();
                rb.setPadding(rb.getPaddingLeft() + 10,
                        10, rb.getPaddingRight(), 10);

                int videoSourceHeight = (int) getResources().getDimension(R.dimen.f45dp);
                rb.setHeight(videoSourceHeight);
                rb.setText(audioTrackNames[i]);
                rb.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                rb.setSingleLine(true);
                audioRadioGroup.addView(rb);
                // The listener is attached after setChecked, so checking the current track while
                // building the list does not select it again.
                if (i == audioTrackIndex) {
                    rb.setChecked(true);
                }
                final int finalIndex = i;
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            return;
                        }
                        // Stores the list position and sends the player's own index from the
                        // parallel list.
                        audioTrackIndex = finalIndex;
                        player.selectAudioTrack((Integer) audioTrackList.get(finalIndex));
                    }
                });
            }
            playerUiView.findViewById(R.id.viewAudioTracksMenu).setVisibility(View.VISIBLE);
            audioRadioGroup.setVisibility(View.VISIBLE);
        } else {
            playerUiView.findViewById(R.id.viewAudioTracksMenu).setVisibility(View.GONE);
        }
    }

    private RadioButton createRadioButton() {
        RadioButton rb = new RadioButton(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rb.setButtonDrawable(R.drawable.state_radio_btn);
        rb.setLayoutParams(lp);
        rb.setTextColor(Color.argb(255, 255, 255, 255));
        return rb;
    }

    /**
     * True only for the SSA/ASS MIME types; an index outside the list, a null list or an exception
     * while reading it yields false.
     */
    boolean isSubStationAlphaSubtitle(int subtitleIndex) {
        boolean bSub = false;
        if (subtitleIndex >= 0 && subtitleList != null
                && subtitleList.size() > subtitleIndex) {
            try {
                SubtitleInfo subtitleInfo = (SubtitleInfo) subtitleList
                        .get(subtitleIndex);
                String mimeType = subtitleInfo.mimeType;
                Log.d(TAG3, "[isSRTSubtitle] MIMEType = " + mimeType);
                if ("application/x-ssa".equals(mimeType)
                        || "application/x-ass".equals(mimeType)) {
                    bSub = true;
                }

            } catch (Exception e) {
                Log.w(TAG3, "[isSubStationAlphaSubtitle] Exception e = " + e);
                bSub = false;
            }

        }
        return bSub;
    }

    /**
     * The new style copies the overlay's current styles and changes only the bottom padding, a
     * black shadow of radius 5 and a 3 px stroke.
     */
    void setSubtitlePaddingBottom(float subPadding) {
        if (videoView != null) {
            VideoOverlayStyle style;
            style = new VideoOverlayStyle.Builder()
                    .inheritViewStyles(videoView.getOverlayView())
                    .setPaddingBottom(subPadding)
                    .setShadowLayer(5.0f, 0.0f, 0.0f, 0xff000000)
                    .setStrokeWidth(3f)
                    .build();
            videoView.setOverlayStyle(style);
        }
    }

    public void clickBackButton(View v) {
        onBackPressed();
    }

    /**
     * Locks the current orientation. getRotation counts from the device's natural orientation, so
     * when the display shape disagrees with the rotation's parity the rotation is moved by one: on
     * a landscape-natural device at rotation 0 with width > height it becomes 1 and LANDSCAPE is
     * requested.
     */
    public void clickLockButton(View v) {
        locked = true;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Point point = getHufPalCore().getDisplaySize();
        int width = point.x;
        int height = point.y;
        if (width < height && rotation % 2 != 0 || width > height && rotation % 2 == 0) {
            rotation++;
            rotation %= 4;
        }
        switch (rotation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }

        if (!bannerAdMode) {
            adController.hide(true);
        }
        hideControlBars();
        ((TextView) findViewById(R.id.textview_lock)).setText(R.string.Locked);
        ((ImageView) findViewById(R.id.img_lock)).setImageDrawable(
                getResources().getDrawable(R.drawable.state_controller_lock));

        final LinearLayout lockMenu = (LinearLayout) findViewById(R.id.btn_unlock);
        // The unlock button is made unclickable while it fades in; a tap on the screen (the touch
        // handler) shows "Tap to unlock" and makes it clickable again.
        lockMenu.setClickable(false);

        scheduleLockHide();
    }

    /**
     * Closing the menu restores the controls with animation and hides the banner without
     * animation.
     */
    @JavascriptInterface
    public void hideMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                View menuView = playerUiView.findViewById(R.id.view_menu);
                if (menuView != null && menuView.getVisibility() != View.GONE) {
                    if (!bannerAdMode) {
                        adController.hide(false);
                    }
                    menuView.setVisibility(View.GONE);
                    VideoPlayerController.this.setControlsVisible(true);
                }
            }
        });
    }

    /**
     * The player toggles the display aspect ratio and returns it; the buttons are then updated for
     * the current orientation.
     */
    public void toggleCropToFill(View view) {
        Point displaySize = getHufPalCore().getDisplaySize();
        boolean isLandscape = displaySize.x > displaySize.y;

        double displayAspectRatio = player.toggleCropToFill();
        updateCropToFillButton(displayAspectRatio, isLandscape);
    }

    /**
     * Only landscape shows a toggle: ratio 0.0 (letterboxed) shows the crop button, any other
     * ratio shows the letterbox button; portrait hides both.
     */
    public void updateCropToFillButton(double displayAspectRatio, boolean isLandscape) {
        if (isLandscape) {
            if (displayAspectRatio == 0.0) {
                playerUiView.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.GONE);
                playerUiView.findViewById(R.id.ImageButtonCrop).setVisibility(View.VISIBLE);

            } else {
                playerUiView.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.VISIBLE);
                playerUiView.findViewById(R.id.ImageButtonCrop).setVisibility(View.GONE);
            }
        } else {
            playerUiView.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.GONE);
            playerUiView.findViewById(R.id.ImageButtonCrop).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the track menu. Tapping its background closes it and restarts the 90 s hide timer.
     */
    public void clickMenuButton(View v) {
        View menuView = playerUiView.findViewById(R.id.view_menu);
        menuView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mHandler.removeCallbacks(hideRunnable);
                mHandler.postDelayed(hideRunnable, defaultDelay);
                hideMenu();
            }
        });
        menuView.setVisibility(View.VISIBLE);

        View labelMenuView = playerUiView.findViewById(R.id.view_menu_flyout);
        if (labelMenuView != null) {
            Point point = getHufPalCore().getDisplaySize();
            Point windowSize = getHufPalCore().getWindowSize();
            int marginBottom = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_bottom);
            int marginRight = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_right);
            ViewGroup.MarginLayoutParams menuLayoutParams = (ViewGroup.MarginLayoutParams) labelMenuView.getLayoutParams();
            // The margins add the difference between window size and display size to the base
            // dimens, so the flyout stays inside the visible display; in portrait its top margin
            // is a third of the screen height.
            menuLayoutParams.bottomMargin = marginBottom + (windowSize.y - point.y);
            menuLayoutParams.rightMargin = windowSize.x - point.x + marginRight;
            int menuLayoutHeight = getResources().getDisplayMetrics().heightPixels / 3 * 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                menuLayoutParams.topMargin = menuLayoutHeight;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                menuLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_top_land);
            }
            labelMenuView.setLayoutParams(menuLayoutParams);
        }

        populateAudioTracks();
        int videoSourceWidth;

        RadioGroup subtitleRadioGroup = (RadioGroup) playerUiView.findViewById(R.id.RadioGroupSubtitles);

        subtitleRadioGroup.removeAllViews();
        // The subtitle list is loaded once and then cached until onDestroy clears it.
        if (subtitleList == null) {
            loadSubtitleList();
        }

        // More than one entry means at least one real subtitle besides the appended "None" item;
        // an unset index defaults to that last "None" entry.
        if (subtitleList != null && subtitleList.size() > 1) {
            if (subtitleIndex == -1) {
                subtitleIndex = subtitleList.size() - 1;
            }
            for (int i = 0; i < subtitleList.size(); i++) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i != 0) {
                    View view = new View(this);
                    view.setLayoutParams(lp);
                    subtitleRadioGroup.addView(view);
                }
                RadioButton rb = createRadioButton();
                rb.setPadding(rb.getPaddingLeft() + 10, 10,
                        rb.getPaddingRight(), 10);

                videoSourceWidth = (int) getResources().getDimension(R.dimen.f45dp);
                rb.setHeight(videoSourceWidth);
                SubtitleInfo info = (SubtitleInfo) subtitleList.get(i);
                rb.setText(info.displayName);
                rb.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                rb.setSingleLine(true);
                final int finalIndex = i;
                // This listener is attached before setChecked, so opening the menu sends the
                // current subtitle to the player again and reapplies its padding.
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked || subtitleList == null) {
                            return;
                        }
                        subtitleIndex = finalIndex;
                        player.selectSubtitle(finalIndex);
                        if (isSubStationAlphaSubtitle(subtitleIndex)) {
                            videoView.setOverlayStretched(false);
                            setSubtitlePaddingBottom(0f);
                        } else {
                            videoView.setOverlayStretched(true);
                            updateSubtitlePadding();
                        }
                    }
                });
                subtitleRadioGroup.addView(rb);
                if (subtitleIndex == i) {
                    rb.setChecked(true);
                }
            }
            TextView textSubtitle = (TextView) playerUiView.findViewById(R.id.textSubtitle);
            // The subtitle header gets the middle background when an audio section sits above it,
            // otherwise the top background.
            if (!(audioTrackNames == null || audioTrackNames.length <= 1)) {
                textSubtitle.setBackgroundResource(R.drawable.subtitle_selection_titlte_bg_medium);
            } else {
                textSubtitle.setBackgroundResource(R.drawable.subtitle_selection_titlte_bg_top);
            }
            playerUiView.findViewById(R.id.viewSubtitleMenu).setVisibility(View.VISIBLE);
            subtitleRadioGroup.setVisibility(View.VISIBLE);
        } else {
            // With no real subtitles the index becomes 0 and the section is hidden.
            if (subtitleIndex == -1) {
                subtitleIndex = 0;
            }
            playerUiView.findViewById(R.id.viewSubtitleMenu).setVisibility(View.GONE);
        }

        if (!bannerAdMode) {
            adController.hide(true);
        }

        setControlsVisible(true);
    }

    /**
     * When the play count sits at triggerAdFiles - 1 it is lowered by one (trigger 3: count 2
     * becomes 1); the page then moves to the previous item.
     */
    public void clickPrevButton(View v) {
        ApplicationPreferences appPreference = ApplicationPreferences.getInstance(App.getAppContext());
        VideoPositionPreferences pref = VideoPositionPreferences.getInstance(this);
        if (pref.getTimesOfPlaying() == appPreference.getTriggerAdFiles() - 1) {
            pref.setTimesOfPlaying(pref.getTimesOfPlaying() - 1);
        }
        CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"-1", "true"});
    }

    /**
     * Same count rule as the previous button, then the page moves to the next item with "1".
     */
    public void clickNextButton(View v) {
        ApplicationPreferences appPreference = ApplicationPreferences.getInstance(App.getAppContext());
        VideoPositionPreferences pref = VideoPositionPreferences.getInstance(this);
        if (pref.getTimesOfPlaying() == appPreference.getTriggerAdFiles() - 1) {
            pref.setTimesOfPlaying(pref.getTimesOfPlaying() - 1);
        }
        CallJSFunction("huf.pal.VideoPlayer.Next", new String[]{"1", "true"});
    }

    /**
     * Play and pause both go to the page's PlayPause toggle, so the page decides which one
     * happens.
     */
    public void clickPlayButton(View v) {
        CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
    }

    public void clickPauseButton(View v) {
        CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
    }

    /**
     * Names and indexes come from the player as two parallel lists read at the same moment.
     */
    final void loadAudioTrackList() {
        clearAudioTrackList();
        audioTrackNames = player.getAudioTrackLanguages();
        audioTrackList = player.getAudioTrackIndexes();
    }

    private void clearAudioTrackList() {
        if (audioTrackNames != null) {
            audioTrackNames = null;
        }
        if (audioTrackList != null) {
            audioTrackList.clear();
            audioTrackList = null;
        }
    }

    /**
     * Appends a "None" entry as the last item, which is why the menu treats a single entry as no
     * subtitles; a null list from the player stays null.
     */
    @SuppressLint("InlinedApi")
    final void loadSubtitleList() {
        Log.i(TAG3, "getSubtitleFileInfo");
        clearSubtitleList();
        subtitleList = player.getSubtitleInformation();
        if (subtitleList != null) {
            subtitleList.add(new SubtitleInfo("", getString(R.string.None), 3, "", 0));
        }
    }

    private void clearSubtitleList() {
        if (subtitleList != null) {
            subtitleList.clear();
            subtitleList = null;
        }
    }

    /**
     * Stores the count, then updates the views on the UI thread through VideoPlayerController$17.
     */
    @JavascriptInterface
    public void updateVideoCount(final int count) {
        videoCount = count;
        runOnUiThread(new VideoPlayerController$17(this));
    }

    public boolean isGestureSeeking() {
        return gestureSeeking;
    }

    /**
     * The banner is detached from the resume view before it is hidden, and the immersive flags are
     * reapplied because the resume page uses different ones.
     */
    @JavascriptInterface
    public void hideResumePage() {
        runOnUiThread(new Runnable() {
            public void run() {
                View resumeView = playerUiView.findViewById(R.id.view_resume);
                if (resumeView != null) {
                    adController.detach(resumeView);
                    resumeView.setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= 16) {
                    applyImmersiveMode();
                }
            }
        });
    }

    /**
     * position must be an integer string in ms; Integer.parseInt throws on anything else. Showing
     * the page also reapplies the immersive flags, which add FULLSCREEN while it is visible.
     */
    @JavascriptInterface
    public void showResumePage(final String position, final String thumbnailPath,
            final String percent) {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.view_resume).setVisibility(View.VISIBLE);
                String formattedTimeText = MediaUtils.formatDuration(Integer.parseInt(position));
                TextView timeText = (TextView) playerUiView.findViewById(R.id.textview_resume_time);
                if (timeText != null) {
                    timeText.setText(formattedTimeText);
                }
                updateResumeLayout();
                showControlsOrAd();
                if (Build.VERSION.SDK_INT >= 16) {
                    applyImmersiveMode();
                }
            }
        });
    }

    /**
     * Like the other page callbacks, this does nothing while uiBlocked is set.
     */
    @JavascriptInterface
    public void resetUI() {
        if (uiBlocked) {
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {
                overlayView.setVisibility(View.VISIBLE);
                userSeeking = false;

                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
                simpleSeekBar.setProgress(0);
                simpleSeekBar.setSecondaryProgress(0);
            }
        });
    }

    @JavascriptInterface
    public void setVolume(final String volume) {
        if (uiBlocked) {
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {
                // "-1.0" is skipped; otherwise the icon shows the current level scaled by the
                // given factor: level 10 and "0.5" give level 5.
                if (!volume.equals("-1.0")) {
                    setVolumeIcon(volumeButton, (int) (getVolumeLevel() * Float.parseFloat(volume)));
                }
            }
        });
    }

    /**
     * Time and progress updates are posted to VideoPlayerController$30; the first update after
     * resumeHidePending was set also closes the resume page.
     */
    @JavascriptInterface
    public void setTime(final String duration, final String timeStr,
            final String progress) {
        if (uiBlocked) {
            return;
        }
        mHandler.post(new VideoPlayerController$30(this, timeStr, duration, progress));

        runOnUiThread(new Runnable() {
            public void run() {
                if (resumeHidePending) {
                    hideResumePage();
                    resumeHidePending = false;
                }
            }
        });
    }

    @JavascriptInterface
    public void toggleLoading(final boolean state) {
        mHandler.post(new Runnable() {
            public void run() {
                if (state) {
                    findViewById(R.id.layerProgress).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layerProgress).setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Three exclusive controller layouts: HQ, default and local. Each method shows one of them and
     * hides the layouts it knows about.
     */
    @JavascriptInterface
    public void showControlHQ() {
        if (uiBlocked) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                View uiview = playerUiView;
                View layerHQcontroller = uiview.findViewById(R.id.layerHQController);
                layerHQcontroller.setVisibility(View.VISIBLE);
                View layerController = uiview.findViewById(R.id.layerController);
                layerController.setVisibility(View.INVISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void showControlDefault() {
        if (uiBlocked) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                View uiview = playerUiView;
                View layerHQcontroller = uiview.findViewById(R.id.layerHQController);
                layerHQcontroller.setVisibility(View.GONE);
                View layerController = uiview.findViewById(R.id.layerController);
                layerController.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void showControlLocal() {
        if (uiBlocked) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                View uiview = playerUiView;
                View layerHQcontroller = uiview.findViewById(R.id.layerHQController);
                layerHQcontroller.setVisibility(View.GONE);
                View layerController = uiview.findViewById(R.id.layerController);
                layerController.setVisibility(View.GONE);
                layerController = uiview.findViewById(R.id.layerLocalController);
                layerController.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The parameter shadows the locked field; it is passed on to VideoPlayerController$37.
     */
    @JavascriptInterface
    public void togglePlayPause(final boolean locked) {
        if (uiBlocked) {
            return;
        }
        runOnUiThread(new VideoPlayerController$37(this, locked));
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(TAG3, "onAttachedToWindow");
        setControlsVisible(false);
    }

    /**
     * Reads the top bar's shown flag; the bottom bar is assumed to be in the same state.
     */
    @JavascriptInterface
    public boolean isControlBarShowUp() {
        final ControlBar ctrlBar = (ControlBar) playerUiView.findViewById(R.id.layerTopUI);
        return ctrlBar.shown;
    }

    /**
     * The argument only switches animation. Nothing happens while locked; otherwise the hide timer
     * restarts, both bars show, and the seek message, volume message and simple control bar are
     * hidden so they do not overlap the bars.
     */
    void setControlsVisible(boolean animation) {
        if (!locked) {
            postControlsRefresh();
            final ControlBar topBar = (ControlBar) playerUiView.findViewById(R.id.layerTopUI);
            topBar.show(animation);
            final ControlBar bottomBar = (ControlBar) playerUiView.findViewById(R.id.layerBottomUI);
            bottomBar.show(animation);
            seekMsgLayout.setVisibility(View.INVISIBLE);
            controlBar.setVisibility(View.INVISIBLE);
            volumeMsgLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike setControlsVisible this also runs while locked, which lets clickLockButton hide the
     * bars.
     */
    final void hideControlBars() {
        postControlsRefresh();
        final ControlBar topBar = (ControlBar) playerUiView.findViewById(R.id.layerTopUI);
        topBar.hide();
        final ControlBar bottomBar = (ControlBar) playerUiView.findViewById(R.id.layerBottomUI);
        bottomBar.hide();
    }

    /**
     * Removing and re-posting inside one posted task keeps the hide timer's reset on the handler's
     * thread, even when called from the page.
     */
    void postControlsRefresh() {
        mHandler.post(new Runnable() {
            public void run() {
                mHandler.removeCallbacks(hideRunnable);
                mHandler.postDelayed(hideRunnable, defaultDelay);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void applyImmersiveMode() {
        applySystemUiFlags(getImmersiveFlags());
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The layout flags let content draw under the system bars; FULLSCREEN is added only while the
     * resume page is visible.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final int getImmersiveFlags() {
        if (isResumeVisible()) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    /**
     * Below API 16 the flags are ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void applySystemUiFlags(final int systemVisibility) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(systemVisibility);
                }
            });
        }
    }

    /**
     * Convenience overload with an unknown title, no media type, no auto-resume, no single
     * playback and no subtitle.
     */
    public void playVideo(String path, String source) {
        playVideo(path, source, "(Unknown)", -1, "false", "false", "", null);
    }

    /**
     * Resets playlist state and records the flags, then starts playback through PlaybackStarter
     * once storage permission is held; if the permission is refused, nothing is played.
     */
    @JavascriptInterface
    public void playVideo(final String path, final String source, final String title, final int mediaType,
            String autoResumeFlag, String singlePlaybackFlag, final String subtitle, final String originChar) {
        playlistIndex = -1;
        pendingPlay = false;
        autoResume = "true".equals(autoResumeFlag);
        singlePlayback = "true".equals(singlePlaybackFlag);
        streamingUrl = source.startsWith("rtsp://") || source.startsWith("http://");
        if (PermissionHelper.hasPermission(PermissionType.STORAGE, this)) {
            mHandler.post(new PlaybackStarter(this, path, source, title, mediaType, subtitle, originChar));
        } else {
            PermissionHelper.requestPermissions2(new PermissionType[]{PermissionType.STORAGE},
                    new PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            mHandler.post(new PlaybackStarter(VideoPlayerController.this, path, source, title,
                                    mediaType, subtitle, originChar));
                        }

                        @Override
                        public void onPermissionResult(boolean neverAskAgain) {
                        }
                    }, this);
        }
    }

    /**
     * An explicit title wins. Otherwise source and path must both be non-empty; the source is
     * URL-decoded with originChar as the charset when given, falling back to the raw source for an
     * unsupported charset, and the title is taken from the resolved file path.
     */
    final String resolveTitle(String path, String source, String title, String originChar) {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(path)) {
            return "";
        }
        Uri sourceUri;
        if (originChar != null && !originChar.isEmpty()) {
            try {
                Log.v(TAG3, "Use " + originChar + " to decode " + source);
                sourceUri = Uri.parse(URLDecoder.decode(source, originChar));
            } catch (UnsupportedEncodingException e) {
                sourceUri = Uri.parse(source);
            }
        } else {
            sourceUri = Uri.parse(source);
        }
        return MediaUtils.getTitleFromPath(MediaUtils.getPathFromUri(this, sourceUri));
    }

    @JavascriptInterface
    public boolean isChangePlayBtnStatus() {
        return changePlayBtnStatus;
    }

    /**
     * Page entry point: the pause is posted to the handler and shows the controls or banner.
     */
    @JavascriptInterface
    public void pauseVideo() {
        pauseVideo(true, false);
    }

    /**
     * immediate pauses now and must be called on the handler's thread; otherwise the call re-posts
     * itself with immediate true.
     */
    public void pauseVideo(final boolean hud, boolean immediate) {
        if (immediate) {
            if (player != null) {
                player.pause();
                if (hud) {
                    showControlsOrAd();
                }
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pauseVideo(hud, true);
                }
            });
        }
    }

    @JavascriptInterface
    public void playPauseVideo() {
        playPauseVideo(true);
    }

    /**
     * The play/pause decision is made inside the posted task, so it sees the player state after
     * earlier queued commands; resuming is done by VideoPlayerController$43.
     */
    public void playPauseVideo(final boolean showHud) {
        mHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    if (isPlaying()) {
                        pauseVideo(showHud, true);
                    } else {
                        new VideoPlayerController$43(VideoPlayerController.this, showHud).run();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void stopVideo() {
        stopVideo(false);
    }

    public void seekToStopVideo() {
        mHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    player.seekToStopVideo();
                }
            }
        });
    }

    /**
     * The stop is posted so it runs after queued seeks or pauses; a destroyed player is skipped.
     */
    @JavascriptInterface
    public void stopVideo(boolean toFullscreen) {
        final boolean toFullscreenf = toFullscreen;
        mHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    player.stopVideo(toFullscreenf);
                }
            }
        });
    }

    /**
     * A null player reports DESTROY, matching the state onDestroy sets before dropping it.
     */
    @JavascriptInterface
    public PlayerState getCurState() {
        return player == null ? PlayerState.DESTROY : player.getState();
    }

    @JavascriptInterface
    public int getDuration() {
        return player == null ? 0 : player.duration;
    }

    @JavascriptInterface
    public int getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * -1 when there is no player or audio manager; updateDisplayMetrics ignores values that are
     * not positive.
     */
    public int getMaxVolumeLevel() {
        return player == null || player.audioManager == null ? -1
                : player.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public void seekTo(final int target) {
        seekTo(target, false);
    }

    /**
     * The pending auto-hide is cancelled before the seek is posted.
     */
    public void seekTo(final int target, final boolean fromDemo) {
        mHandler.removeCallbacks(hideRunnable);
        mHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    player.seekTo(target, fromDemo);
                }
            }
        });
    }

    public void fastSeekTo(final int target) {
        mHandler.removeCallbacks(hideRunnable);
        mHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    player.fastSeekTo(target);
                }
            }
        });
    }

    /**
     * An errored player or a missing media player counts as not playing, without asking the media
     * player.
     */
    public boolean isPlaying() {
        boolean playing = false;
        if (player != null && player.mediaPlayer != null && !player.errored) {
            playing = player.mediaPlayer.isPlaying();
        }
        return playing;
    }

    /**
     * Asks music players to pause by broadcast, then requests permanent music-stream focus for
     * this activity.
     */
    public void sendPauseBroadcast() {
        Log.v(TAG3, "sendPauseBroadcast()");
        sendBroadcast(musicPauseIntent);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * The rate is scaled to the stream maximum and truncated: 0.5 * 15 = 7.5 becomes 7.
     */
    public void setVolumeRate(final float rate) {
        mHandler.post(new Runnable() {
            public void run() {
                int volume = (int) (rate * getMaxVolumeLevel());
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        });
    }

    /**
     * 0 without a player and -1 without an audio manager, which lets callers tell the two apart.
     */
    @JavascriptInterface
    public int getVolumeLevel() {
        return player == null ? 0 : player.audioManager == null ? -1 :
                player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The icon shows level 0 when muted; while a gesture seek is running only the selected state
     * changes.
     */
    @JavascriptInterface
    public void setMute(final boolean mute) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                volumeButton.setSelected(mute);
                if (!isGestureSeeking()) {
                    setVolumeIcon(volumeButton, mute ? 0 : getVolumeLevel());
                }
            }
        });
    }

    public boolean isForcedLowQualityPlayback() {
        return forcedLowQualitySet.contains(DeviceProfile.getCurrent());
    }

    public boolean isBoostRTSP() {
        return boostRtspSet.contains(DeviceProfile.getCurrent());
    }

    /**
     * Stores the MIME type in the player's lastMessage field.
     */
    @JavascriptInterface
    public void setMimeType(final String type) {
        player.lastMessage = type;
    }

    /**
     * Media keys reuse the button handlers, so the play-count adjustment and page calls are the
     * same as for taps.
     */
    @Override
    public void onMediaKeyPrevious() {
        clickPrevButton(null);
    }

    @Override
    public void onMediaKeyNext() {
        clickNextButton(null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        clickPlayButton(null);
    }

    @Override
    public MediaKeyListener getCurrentController() {
        return this;
    }

    /**
     * Focus changes are ignored; pausing for other apps is handled by the noisy-audio and headset
     * paths.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Attaches a new AdView to adViewHostId inside playerUiView, after detaching the controller
     * from any other parent. It throws IllegalStateException when the parent or host view is
     * missing, and closing the banner restores the controls and the immersive flags.
     */
    private void setupAdBanner() {
        if (!bannerAdMode) {
            BannerAdController banner = adController;
            View parent = playerUiView;
            if (banner.parentView != null && banner.parentView != parent) {
                banner.detach(banner.parentView);
            }
            banner.parentView = parent;
            banner.layoutId = R.id.layout_advertisement;
            banner.hostViewId = R.id.adViewHostId;
            banner.closeButtonId = R.id.btn_close_ad;
            banner.placement = AdPlacement.VIDEO_PLAYER;
            banner.adUnitIdRes = R.string.KEY_ADMOD_BANNER_UNIT_ID_PLAYER;
            banner.adSize = AdSize.BANNER;
            BannerAdController adBanner = adController;
            BannerAdController.OnAdClosedCallback closedCallback = new BannerAdController.OnAdClosedCallback() {
                @Override
                public void onAdvertisementClose() {
                    hideControlsWithAd();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        applyImmersiveMode();
                    }
                }
            };
            int hiddenMinutes = App.getResInteger(R.integer.AD_HIDDEN_MINUTES_DURATION);
            if (adBanner.parentView == null) {
                throw new IllegalStateException("Parent view was gone");
            }
            ViewGroup host = (ViewGroup) adBanner.parentView.findViewById(adBanner.hostViewId);
            if (host == null) {
                throw new IllegalStateException("Host vew was gone");
            }
            adBanner.adView = new AdView(adBanner.parentView.getContext());
            adBanner.adView.setAdListener(adBanner.adListener);
            adBanner.adView.setAdSize(adBanner.adSize);
            adBanner.adView.setAdUnitId(adBanner.adView.getResources().getString(adBanner.adUnitIdRes));
            host.addView(adBanner.adView);
            adBanner.hiddenMinutes = hiddenMinutes;
            adBanner.closeCallback = closedCallback;
            View closeButton = adBanner.parentView.findViewById(adBanner.closeButtonId);
            if (closeButton != null) {
                closeButton.setOnClickListener(new BannerAdController.CloseClickListener(adBanner));
            }
        }
    }

    /**
     * The banner shows only when canShowBannerAd allows it and the screen is unlocked; in every
     * other case the banner is hidden and the bars are shown without animation.
     */
    final void showControlsOrAd() {
        if (canShowBannerAd() && !locked) {
            if (!bannerAdMode) {
                adController.show(true);
            }
            setControlsVisible(true);
        } else {
            hideControlsWithAd();
        }
    }

    /**
     * Hides the banner, then shows the bars without animation, since the flag passed to
     * setControlsVisible only controls animation.
     */
    final void hideControlsWithAd() {
        if (!bannerAdMode) {
            adController.hide(true);
        }
        setControlsVisible(false);
    }

    /**
     * The banner is allowed only on a live activity, outside bannerAdMode, with the menu closed,
     * while paused or after playback completed, and once the controller reports an ad ready.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    final boolean canShowBannerAd() {
        if (isFinishing()
                || Build.VERSION.SDK_INT >= 17 && isDestroyed()
                || playerUiView == null
                || player == null
                || bannerAdMode) {
            return false;
        }
        final View subMenu = playerUiView.findViewById(R.id.view_menu);
        if (subMenu != null && subMenu.getVisibility() == View.VISIBLE) {
            return false;
        }
        final PlayerState state = player.getState();
        return (state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED)
                && adController.isReady();
    }

    /**
     * Headset changes only pause a video that is playing; nothing resumes it here.
     */
    @Override
    protected final void onHeadsetChanged() {
        if (player == null || !isPlaying()) {
            return;
        }
        player.pause();
    }

    /**
     * Icon level from the percentage of the maximum volume, using integer division: above 70%
     * gives 3, above 35% gives 2, above 0 gives 1, otherwise 0. With a maximum of 15, level 6 is
     * 600 / 15 = 40%, level 2.
     */
    final void setVolumeIcon(ImageView volumeButton, int soundLevel) {
        int step = getMaxVolumeLevel();
        int nPercent = (100 * soundLevel) / step;
        if (nPercent > 70) {
            volumeButton.setImageLevel(3);
        } else if (nPercent > 35) {
            volumeButton.setImageLevel(2);
        } else if (nPercent > 0) {
            volumeButton.setImageLevel(1);
        } else if (nPercent <= 0) {
            volumeButton.setImageLevel(0);
        }
    }
}
