/*
 * Runs a full-screen photo viewer whose playback logic lives in JavaScript. Button clicks, popup
 * actions and swipes go out through HufHost.callJSFunction to huf.PhotoPlayerController handlers,
 * and the script calls back into the @JavascriptInterface methods to switch buttons, report play
 * state and create per-photo ImageEffectState objects. Touches reach photoTouchListener, which
 * passes every event to TouchGestureHandler for pinch and rotate and handles one-finger drags and
 * taps itself; both paths edit the pan, scale and rotation tracks of the centre effect. A change
 * sets drawPending, and a 10 ms Timer thread polls it in doDrawPhotoCanvas to paint the
 * PhotoPlayer canvas. activate builds and attaches the views and starts that timer, deactivate and
 * preConfigChanged tear them down, and setCurrentWidget switches between the flat surface and the
 * VR panorama view.
 */
package com.torletro.layout;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torletro.cache.CacheManager;
import com.torletro.huf4android.GestureCallback;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.huf4android.TouchGestureHandler;
import com.torletro.media.MediaSource;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.GaEventTracker;
import com.torletro.util.VrSupport;
import com.torletro.widget.CLVrPanoramaView;
import com.torletro.widget.ControlBar;
import com.torletro.widget.ProgressWheel;
import com.torletro.widget.SingleLineTextView;
import com.torletro.widget.TutorialPage;
import com.torletro.wonton.NewMediaTracker;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class PhotoPlayerController extends BaseController {
    static final String TAG = PhotoPlayerController.class.getSimpleName();

    SurfaceView photoSurface = null;
    CLVrPanoramaView panoView = null;
    /**
     * Cleared by both setLastPlaybackIndex overloads and set only through setCurrentImageLoaded,
     * so isCurrentImageLoaded is false from an index change until that call.
     */
    private boolean imageLoaded = false;
    //////////////////////////////////////////////////////////////////////////
    // PhotoPlayerUI members
    //////////////////////////////////////////////////////////////////////////
    boolean panoVisible = false;

    private Handler handler = null;
    PopupWindow photoEnhancePopup = null;
    View playerView = null;
    private PopupWindow playerPopup = null;
    /**
     * True between gesture start and end as reported by TouchGestureHandler; while it is set,
     * photoTouchListener skips its own down, move and up handling so a two-finger gesture is not
     * also read as a drag or tap.
     */
    boolean gestureActive = false;

    boolean loading = false;
    boolean magicVisible = true;
    boolean magicEnabled = false;
    boolean saveEnabled = false;
    boolean saveAsEnabled = false;
    boolean resetEnabled = false;

    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_PLAY = 1;

    /**
     * Compared with "Stop" only: that exact string gives the play icon, and any other value gives
     * the pause icon.
     */
    String playPauseState = "Stop";
    private int displayWidth = 0;
    private int displayHeight = 0;
    private boolean active = false;
    Integer progress = 0;

    private String currentImagePath = "";
    private int currentImageIndex = 0;
    final CacheManager imageCache  = CacheManager.get(mHufHost);

    PopupWindow deletePopup = null;
    /**
     * Builds the delete popup once, on first use, and reuses it afterwards. Returns at once if the
     * player UI was never inflated, because the popup is placed relative to a button inside it.
     */
    private Runnable showDeletePopupTask = new Runnable() {
        public final void run() {
            if(playerView == null) return;

            if(deletePopup == null) {
                LayoutInflater inflater = (LayoutInflater)mHufHost.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                View deletePopupView = inflater.inflate(R.layout.popup_photo_delete, null, false);
                deletePopupView.findViewById(R.id.btn_delete_item).setOnClickListener(deleteConfirmListener);
                deletePopupView.findViewById(R.id.btn_delete_cancel).setOnClickListener(deleteCancelListener);
                deletePopup = new PopupWindow(deletePopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                deletePopup.setBackgroundDrawable(new BitmapDrawable(mHufHost.getResources()));
                deletePopup.setOutsideTouchable(true);
                deletePopup.setOnDismissListener(deletePopupDismissListener);
            }

            // The x offset is forced to 0, and the y offset is measured up from the bottom of the
            // window to the top of the delete button. With a player height of 1920 and the button
            // top at 1700, the popup is shown 220 px above the bottom edge, so it sits just over
            // the button.
            int[] location = new int[2];
            playerView.findViewById(R.id.btnDelete).getLocationInWindow(location);
            location[0] = 0;
            location[1] = playerView.getHeight() - location[1];
            View rootView = mHufHost.findViewById(R.id.activity_main);
            deletePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.LEFT, location[0], location[1]);
        }
    };

    /**
     * Checking isShowing first lets this run safely from the dismiss path, where the popup is
     * already closed.
     */
    private Runnable hideDeletePopupTask = new Runnable() {
        public final void run() {
            if(isDeletePopupShowing()) deletePopup.dismiss();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onDeleteButtonClick", null);
        }
    };

    View.OnClickListener deleteConfirmListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onDeleteConfirmClick", null);
        }
    };

    View.OnClickListener deleteCancelListener = new View.OnClickListener() {
        public final void onClick(View view) {
            showHideDeletePopup(false);
            setControlBarVisible(false);
        }
    };

    /**
     * Both a tap outside the popup and a programmatic dismiss end up in the cancel logic, so the
     * popup and the control bars are reset the same way however the popup closes.
     */
    PopupWindow.OnDismissListener deletePopupDismissListener = new PopupWindow.OnDismissListener() {
        public final void onDismiss() {
            deleteCancelListener.onClick(null);
        }
    };

    /**
     * Zoom range as a multiple of the effect's target (fit) scale: 1.0 is the fitted size and 20.0
     * is the largest allowed enlargement. Pinch zoom and fitPhotoToScreen both clamp to it.
     */
    protected static final float[] ZOOM_LIMITS = {1.0f, 20.0f};

    protected Runnable layoutLoadingTask = new Runnable() {
        public final void run() {
            if (playerView != null) {
                ProgressWheel wheel = (ProgressWheel)playerView.findViewById(R.id.progressWheel);
                RelativeLayout layerLoading = (RelativeLayout)playerView.findViewById(R.id.layerLoading);
                Resources res = mHufHost.getResources();
                DisplayMetrics metrics = res.getDisplayMetrics();
                // Converts the wheel's height from dp to pixels; a height of 40 at a display
                // density of 2.0 gives 80 px.
                layerLoading.getLayoutParams().height = (int)(wheel.getPercentTypeHeight() * metrics.density);
                layerLoading.requestLayout();
            }
        }
    };

    protected Runnable loadingTask = new Runnable() {
        public final void run() {
            if (playerView != null) {
                RelativeLayout layerLoading = (RelativeLayout)playerView.findViewById(R.id.layerLoading);
                layerLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Inflates the enhance popup on first use only, wiring all seven buttons. Any later change to
     * the enable flags reaches the existing popup through updateEnhanceButtonsTask.
     */
    private Runnable showEnhancePopupTask = new Runnable() {
        public final void run() {
            if (photoEnhancePopup == null) {
                LayoutInflater inflater = (LayoutInflater)mHufHost.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                View enhancePopupView = inflater.inflate(R.layout.popup_photoenhance, null, false);
                enhancePopupView.findViewById(R.id.btnAutoFix).setOnClickListener(autoFixListener);
                enhancePopupView.findViewById(R.id.btnAutoLighting).setOnClickListener(autoLightingListener);
                enhancePopupView.findViewById(R.id.btnAutoContrast).setOnClickListener(autoContrastListener);
                enhancePopupView.findViewById(R.id.btnAutoBalance).setOnClickListener(autoBalanceListener);
                enhancePopupView.findViewById(R.id.btnReset).setOnClickListener(resetListener);
                enhancePopupView.findViewById(R.id.btnSave).setOnClickListener(saveListener);
                enhancePopupView.findViewById(R.id.btnSaveAs).setOnClickListener(saveAsListener);

                // The popup picks up the current flags when it is first created, so calls to the
                // enable methods made before it existed still take effect. Each label is drawn
                // black when its button is enabled and gray when it is not.
                enhancePopupView.findViewById(R.id.btnReset).setEnabled(resetEnabled);
                enhancePopupView.findViewById(R.id.btnSave).setEnabled(saveEnabled);
                enhancePopupView.findViewById(R.id.btnSaveAs).setEnabled(saveAsEnabled);
                int textColor = (saveAsEnabled ? Color.BLACK : Color.GRAY);
                ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnResetText)).setTextColor(resetEnabled ? Color.BLACK : Color.GRAY);
                ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnSaveText)).setTextColor(saveEnabled ? Color.BLACK : Color.GRAY);
                ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnSaveAsText)).setTextColor(textColor);

                photoEnhancePopup = new PopupWindow(enhancePopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                photoEnhancePopup.setBackgroundDrawable(new BitmapDrawable(mHufHost.getResources()));
                photoEnhancePopup.setOutsideTouchable(true);
                photoEnhancePopup.setOnDismissListener(enhanceDismissListener);
            }

            if (playerView != null) {
                int[] location = new int[2];
                playerView.findViewById(R.id.btnMagic).getLocationInWindow(location);
                // Same placement as the delete popup, but centred horizontally and anchored above
                // the magic button.
                location[0] = 0;
                location[1] = playerView.getHeight() - location[1];
                View rootView = mHufHost.findViewById(R.id.activity_main);
                photoEnhancePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, location[0], location[1]);
            }
        }
    };

    private Runnable hideEnhancePopupTask = new Runnable() {
        public final void run() {
            if (photoEnhancePopup != null) {
                photoEnhancePopup.dismiss();
            }
        }
    };

    private Runnable updateMagicVisibleTask = new Runnable() {
        public final void run() {
            if (playerView != null) {
                ImageButton btnMagic = (ImageButton)playerView.findViewById(R.id.btnMagic);
                btnMagic.setVisibility(magicVisible ? View.VISIBLE : View.GONE);
            }
        }
    };

    private Runnable updateMagicEnabledTask = new Runnable() {
        public final void run() {
            if (playerView != null) {
                ImageButton btnMagic = (ImageButton)playerView.findViewById(R.id.btnMagic);
                btnMagic.setEnabled(magicEnabled);
            }
        }
    };

    /**
     * Does nothing until the enhance popup has been created. It re-reads all three flags, so one
     * posted run covers any number of flag changes made before it executes.
     */
    private Runnable updateEnhanceButtonsTask = new Runnable() {
        public final void run() {
            if (photoEnhancePopup != null) {
                View enhancePopupView = photoEnhancePopup.getContentView();
                ((LinearLayout)enhancePopupView.findViewById(R.id.btnReset)).setEnabled(resetEnabled);
                ((LinearLayout)enhancePopupView.findViewById(R.id.btnSave)).setEnabled(saveEnabled);
                ((LinearLayout)enhancePopupView.findViewById(R.id.btnSaveAs)).setEnabled(saveAsEnabled);
                if(saveAsEnabled) ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnSaveAsText)).setTextColor(Color.BLACK);
                else ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnSaveAsText)).setTextColor(Color.GRAY);

                if(resetEnabled) ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnResetText)).setTextColor(Color.BLACK);
                else ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnResetText)).setTextColor(Color.GRAY);

                if(saveEnabled) ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnSaveText)).setTextColor(Color.BLACK);
                else ((SingleLineTextView)enhancePopupView.findViewById(R.id.btnSaveText)).setTextColor(Color.GRAY);
            }
        }
    };

    private Runnable updatePlayPauseTask = new Runnable() {
        public final void run() {
            if (playerView != null) {
                // The icon shows the action a press would take: while stopped it shows play,
                // otherwise pause.
                int resId = (playPauseState.compareTo("Stop") == 0
                        ? R.drawable.state_controller_play
                        : R.drawable.state_controller_pause);
                ImageButton btnPlayPause = (ImageButton)playerView.findViewById(R.id.btnPlayPause);
                btnPlayPause.setImageResource(resId);
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onBackButtonClick", null);
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onShareButtonClick", null);
        }
    };

    /**
     * Brings the control bars back before asking the script to move, so they stay visible while
     * the user steps through photos; the next button does the same.
     */
    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            showHideControlBar(true);
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPreviousButtonClick", null);
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            showHideControlBar(true);
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onNextButtonClick", null);
        }
    };

    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPlayPauseButtonClick", null);
        }
    };

    private View.OnClickListener magicClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onMagicButtonClick", null);
        }
    };

    View.OnClickListener autoFixListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoFixButtonClick", null);
        }
    };

    View.OnClickListener autoLightingListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoLightingButtonClick", null);
        }
    };

    View.OnClickListener autoContrastListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoContrastButtonClick", null);
        }
    };

    View.OnClickListener autoBalanceListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onAutoBalanceButtonClick", null);
        }
    };

    View.OnClickListener resetListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onResetButtonClick", null);
        }
    };

    View.OnClickListener saveListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onSaveButtonClick", null);
        }
    };

    View.OnClickListener saveAsListener = new View.OnClickListener() {
        public final void onClick(View view) {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onSaveAsButtonClick", null);
        }
    };

    PopupWindow.OnDismissListener enhanceDismissListener = new PopupWindow.OnDismissListener() {
        public final void onDismiss() {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPhotoEhancePopupDismissListener", null);
            //Always display controll bars
            showHideControlBar(true);
        }
    };

    //////////////////////////////////////////////////////////////////////////
    // PhotoDisplay members
    //////////////////////////////////////////////////////////////////////////

    TouchGestureHandler touchDispatcher;
    ImageSourceRef surfaceRef = null;
    private int playState = PLAY_STATE_STOP;
    private int photoCount = 0;
    /**
     * Maps effect ids handed out by createImageEffect to their ImageEffectState.
     * setCurrImageEffect keeps only the four ids in current use, and deactivate clears the map.
     */
    SparseArray imageEffects = new SparseArray();

    /**
     * gestureInProgress blocks one-finger moves during a pinch or rotate. dragged is set once a
     * move passes 5 px and then blocks gesture changes. tapPending marks a first tap that is still
     * waiting to see whether a second one follows.
     */
    private boolean gestureInProgress = false;
    private boolean dragged = false;
    boolean tapPending = false;

    /**
     * Once a gesture is classed as either pinch or rotate, it keeps that class until the finger
     * lifts.
     */
    private boolean pinchZoomed = false;
    private boolean rotateGesture = false;
    private PointF touchDownPoint = null;
    private PointF lastTouchPoint = null;
    private PointF prevTouchPoint = null;

    /**
     * gestureState and initialOffset are taken when the gesture starts. gestureScale and
     * previousScale hold the last two raw scale readings, and their ratio is applied to the zoom
     * on each change.
     */
    private ImageRect gestureState = null;
    private float gestureScale = 0.0f;
    private float previousScale = 0.0f;
    private PointF pinchFocus = null;
    private PointF initialOffset = null;

    /**
     * Runs 300 ms after a lone tap once no second tap has arrived. It closes whichever popup is
     * open (the enhance popup first), and only when neither is open does it toggle the control
     * bars based on the top bar's shown flag.
     */
    private Runnable tapTimeoutTask = new Runnable() {
        public final void run() {
            if (isPhotoEhancePopupShowed()) {
                showHidePhotoEnhancePopup(false);
            } else if (isDeletePopupShowing()) {
                showHideDeletePopup(false);
            } else {
                boolean isShown = ((ControlBar)playerView.findViewById(R.id.layerTopUI)).shown;
                showHideControlBar(!isShown);
            }
            tapPending = false;
        }
    };
    /**
     * Time of the previous drag step in milliseconds; touchSlide uses the gap between steps as the
     * duration of the horizontal pan animation.
     */
    private long lastMoveTime = 0;

    /**
     * centerEffect is the photo on screen, previousEffect and nextEffect are its neighbours drawn
     * while swiping, and extraEffect is the one set from the rollback id. Each one is null when
     * its id is not in imageEffects.
     */
    private ImageEffectState centerEffect = null;
    private ImageEffectState extraEffect = null;
    private ImageEffectState previousEffect = null;
    private ImageEffectState nextEffect = null;
    /**
     * drawTimer exists from initDrawPhotoCanvas until cancelDrawPhotoCanvas. drawPending asks the
     * timer thread for another frame, and forceRedraw requests one more centre draw with flip
     * false once animation has stopped.
     */
    private Timer drawTimer = null;
    private Boolean drawPending = false;
    private boolean forceRedraw = false;

    public PhotoPlayerController(HufHost host, PhotoPlayer player, SurfaceView surfaceView) {
        super(host, PageType.PhotoPlayer);

        handler = new Handler();
        // The drawing code reaches the PhotoPlayer only through surfaceRef.imageRef.get(), and it
        // checks the result for null before each use.
        surfaceRef = new ImageSourceRef(this, player);

        player.setPhotoPlayerController(this);
        player.setPhotoListener(new ImageLoadProgressListener(this));

        photoSurface = surfaceView;
        // Multi-touch events from this handler come back through gestureListener, declared further
        // down.
        touchDispatcher = new TouchGestureHandler(gestureListener);
    }

    @Override
    public void release()
    {
        // Only drops the player reference; views, popups and the draw timer are left to
        // deactivate.
        surfaceRef = null;
    }

    @Override
    public int getBGDrawable() {
        return -1;
    }

    @Override
    public void preConfigChanged() {
        super.preConfigChanged();
        // Stopping the timer comes first, so no timer tick can draw while the surfaces are being
        // removed.
        cancelDrawPhotoCanvas();
        detachPhotoDisplay();
        detachPlayerView();
    }

    @Override
    public void activate() {
        //Init playerView / playerPopup / panoView as need(on demand)
        if (playerView == null) {
            Log.v(TAG, "init PlayerUiView");
            LayoutInflater inflater = (LayoutInflater)mHufHost.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            // The inflated UI is kept across activations and configuration changes; only the
            // listeners and button states are set again each time.
            playerView = inflater.inflate(R.layout.photo_player_ui, null, false);
        }

        if (playerView != null) {
            playerView.findViewById(R.id.TopBackButton).setOnClickListener(backClickListener);
            playerView.findViewById(R.id.btnShare).setOnClickListener(shareClickListener);
            playerView.findViewById(R.id.btnPrevious).setOnClickListener(previousClickListener);
            playerView.findViewById(R.id.btnPlayPause).setOnClickListener(playPauseClickListener);
            playerView.findViewById(R.id.btnNext).setOnClickListener(nextClickListener);
            playerView.findViewById(R.id.btnMagic).setOnClickListener(magicClickListener);
            playerView.findViewById(R.id.photoPlayerUI).setOnTouchListener(photoTouchListener);

            // Previous and next are disabled only when the count is exactly 1; a count of 0 leaves
            // them enabled.
            playerView.findViewById(R.id.btnNext).setEnabled(photoCount == 1 ? false : true);
            playerView.findViewById(R.id.btnPrevious).setEnabled(photoCount == 1 ? false : true);
            showMagicButton(true);
            setupDeleteButton();

            GaEventTracker.sendEvent("enter_page",
                    "enter_photo_playback_page",
                    "photo_playback_page");
        }

        // Before API 11 the player UI is shown in a popup window sized to the display instead of
        // being added to the layout; see attachPlayerView.
        if (Build.VERSION.SDK_INT < 11 && playerPopup == null) {
            Log.v(TAG, "init PlayerUIViewPW");
            playerPopup = new PopupWindow(playerView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        }

        // The panorama view is created only once and only on devices where VR is supported. Its
        // listener hides the spinner, switches to the pano surface and shows the VR tutorial on
        // success, and goes back to the flat surface on error.
        if (VrSupport.isSupported() && panoView == null) {
            final LayoutInflater inflater = (LayoutInflater)mHufHost.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            View vrContainer = inflater.inflate(R.layout.photo_pano_view, null);
            panoView = (CLVrPanoramaView) vrContainer.findViewById(R.id.pano_view);
            //Init panoView
            panoView.setEventListener(new VrPanoramaEventListener() {
                @Override
                public void onLoadSuccess() {
                    Log.d(TAG, "VrPanoramaEventListener.onLoadSuccess() ");
                    showHidePanoLoading(false);
                    setCurrentWidget(true);
                    showVRFullTutorial();
                }

                @Override
                public void onLoadError(String s) {
                    Log.e(TAG, "VrPanoramaEventListener.onLoadError() " + s);
                    showHidePanoLoading(false);
                    setCurrentWidget(false);
                }
            });
        }

        // active must be set before the views go back on screen, because postConfigChanged only
        // restores state while it is true. The method always starts on the flat surface; the pano
        // is shown only after a successful load.
        active = true;
        attachPlayerView();
        refreshPhotoDisplay();
        initDrawPhotoCanvas();
        setCurrentWidget(false);
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();

        // preConfigChanged detached everything, so button icons, the magic enable state and the
        // loading layer are applied again from the stored fields, and the surface that was visible
        // before (panoVisible) is restored.
        if(active) {
            if (playerView != null) {
                ((ImageButton)playerView.findViewById(R.id.btnPlayPause)).setImageResource(playPauseState.compareTo("Stop") == 0
                        ? R.drawable.state_controller_play
                        : R.drawable.state_controller_pause);
                ((ImageButton)playerView.findViewById(R.id.btnMagic)).setEnabled(magicEnabled);
                ((RelativeLayout)playerView.findViewById(R.id.layerLoading)).setVisibility(loading ? View.VISIBLE : View.GONE);
            }
            refreshPhotoDisplay();
            initDrawPhotoCanvas();
            setCurrentWidget(panoVisible);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Loading a null bitmap and clearing the tag releases the panorama image, so the next
        // photo does not show a stale pano.
        if (panoView != null) {
            Log.i(CLVrPanoramaView.TAG, "unload");
            panoView.loadImageFromBitmap(null, null);
            panoView.setTag("");
        }
        active = false;
        ((ControlBar)playerView.findViewById(R.id.layerTopUI)).reset();
        ((ControlBar)playerView.findViewById(R.id.layerBottomUI)).reset();
        // Stops any running slideshow in the script before the views go away. The timer is
        // cancelled before the effects are cleared so that no further frame is drawn from them.
        callJsStop();
        detachPlayerView();
        cancelDrawPhotoCanvas();
        imageEffects.clear();
        showHidePanoLoading(false);
        detachPhotoDisplay();
    }

    @JavascriptInterface
    public void showHideDeletePopup(boolean show) {
        // The popup itself changes on the UI thread, but the control bars are set at once on the
        // calling thread.
        HufHost.runOnUiThread(mHufHost, show ? showDeletePopupTask : hideDeletePopupTask);
        setControlBarVisible(show);
    }

    @JavascriptInterface
    public boolean isDeletePopupShowing() {
        return (deletePopup != null && deletePopup.isShowing());
    }

    @JavascriptInterface
    public void setupDeleteButtonVisibility(boolean visibility) {
        // Looks up the button on the calling thread and changes only its visibility on the UI
        // thread; the share variant below works the same way.
        View btn = playerView.findViewById(R.id.btnDelete);

        if(btn != null) {
            final View btnRef = btn;
            final boolean enable = visibility;
            HufHost.runOnUiThread(mHufHost, new Runnable() {
                @Override
                public void run() {
                    btnRef.setVisibility(enable ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @JavascriptInterface
    public void setupDeleteButton() {
        View btn = playerView.findViewById(R.id.btnDelete);
        if(btn != null) {
            btn.setOnClickListener(deleteClickListener);
        }
    }

    @JavascriptInterface
    public void setupShareButtonVisibility(boolean visibility) {
        View btn = playerView.findViewById(R.id.btnShare);
        if(btn != null) {
            final View btnRef = btn;
            final boolean enable = visibility;

            HufHost.runOnUiThread(mHufHost, new Runnable() {
                @Override
                public void run() {
                    btnRef.setVisibility(enable ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void attachPlayerView() {
        // Before API 11, playerPopup is resized to the full display and shown at the top-left
        // corner; otherwise playerView is added to the UI layer.
        RelativeLayout photoPlayerView = (RelativeLayout)getRootView().findViewById(R.id.layerPhotoPlayerUI);
        if (Build.VERSION.SDK_INT < 11) {
            if (playerPopup != null) {
                Point size = mHufHost.getHufPalCore().getDisplaySize();
                playerPopup.setWidth(size.x);
                playerPopup.setHeight(size.y);
                playerPopup.showAtLocation(photoPlayerView, Gravity.TOP | Gravity.LEFT, 0, 0);
            }
        }
        else {
            if (playerView != null) {
                // The parent check stops addView from being given a view that is already attached,
                // which Android rejects with an exception; this lets onResume call this method
                // again without harm.
                if(playerView.getParent() == null) photoPlayerView.addView(playerView);
            }
        }
    }

    private void detachPlayerView() {
        if (Build.VERSION.SDK_INT < 11) {
            if (playerPopup != null) {
                playerPopup.dismiss();
            }
        }
        else {
            if (playerView != null) {
                if(playerView.getParent() != null) {
                    RelativeLayout playerParent = ((RelativeLayout)playerView.getParent());
                    playerParent.removeView(playerView);
                }
            }
        }
    }

    private void refreshPhotoDisplay() {
        // Detaching first frees both views from any earlier parent before they are added again.
        // The surface is added first and the pano view second, so by default the pano lies above
        // it.
        detachPhotoDisplay();
        RelativeLayout photoDisplayContainer = ((RelativeLayout)getRootView().findViewById(R.id.photoDisplay));
        photoDisplayContainer.removeAllViews();
        photoDisplayContainer.addView(photoSurface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (VrSupport.isSupported()) {
            photoDisplayContainer.addView(panoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void detachPhotoDisplay() {
        if (VrSupport.isSupported()) {
            if (panoView != null && panoView.getParent() != null) {
                ((RelativeLayout)panoView.getParent()).removeView(panoView);
            }
        }
        if (photoSurface != null && photoSurface.getParent() != null) {
            ((ViewGroup)photoSurface.getParent()).removeView(photoSurface);
        }
    }

    private View getPhotoDisplayView() {
        View root = getRootView();
        return (root == null ? null : root.findViewById(R.id.photoDisplay));
    }

    /**
     * Keeps the last measured width, so when the root view is unavailable the previous value (0
     * before any measurement) is returned; getDisplayHeight works the same way.
     */
    final int getDisplayWidth() {
        View displayView = getPhotoDisplayView();
        if (displayView != null) {
            displayWidth = displayView.getWidth();
        }
        return displayWidth;
    }

    final int getDisplayHeight() {
        View displayView = getPhotoDisplayView();
        if (displayView != null) {
            displayHeight = displayView.getHeight();
        }
        return displayHeight;
    }

    @JavascriptInterface
    public void showHideControlBar(boolean show) {
        // true passes false to each ControlBar's show method; false calls hide on both the top and
        // bottom bars.
        if (show) {
            setControlBarVisible(false);
        } else {
            ((ControlBar)playerView.findViewById(R.id.layerTopUI)).hide();
            ((ControlBar)playerView.findViewById(R.id.layerBottomUI)).hide();
        }
    }

    private void setControlBarVisible(boolean visible) {
        ((ControlBar)playerView.findViewById(R.id.layerTopUI)).show(visible);
        ((ControlBar)playerView.findViewById(R.id.layerBottomUI)).show(visible);
    }

    @JavascriptInterface
    public void setCurrentImagePath(String mediaPath) {
        Log.d(TAG, "[PhotoPlayerController] current image path = " + mediaPath);
        currentImagePath = mediaPath;
        NewMediaTracker.getInstance(mHufHost).removeNewTagAsync(null, currentImagePath, 1);
    }

    @JavascriptInterface
    public String getCurrentMediaPath(){
        return currentImagePath;
    }

    @JavascriptInterface
    public void showHideLoading(boolean show) {
        // Every call resets the wheel to 0 with no text. Only a false argument clears loading and
        // the percent display; the posted loadingTask then shows or hides the layer from the
        // current value of loading.
        progress = 0;
        ProgressWheel wheel = (ProgressWheel)playerView.findViewById(R.id.progressWheel);
        wheel.setProgress(0);
        wheel.progressText = "";
        if (!show) {
            loading = show;
            wheel.setShowPercent(false);
        }
        mHufHost.runOnUiThread(loadingTask);
    }

    public void showHidePanoLoading(final boolean show) {
        if (playerView != null) {
            mHufHost.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    playerView.findViewById(R.id.progressBarPhoto).setVisibility(show? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean isPhotoEhancePopupShowed() {
        return (photoEnhancePopup != null && photoEnhancePopup.isShowing());
    }

    @JavascriptInterface
    public void showHidePhotoEnhancePopup(boolean show) {
        if (show) {
            mHufHost.runOnUiThread(showEnhancePopupTask);
        } else {
            mHufHost.runOnUiThread(hideEnhancePopupTask);
        }
        setControlBarVisible(show);
    }

    @JavascriptInterface
    public void showMagicButton(boolean show) {
        LayoutManager layoutManager = getLayoutManager();
        boolean isLocalSource = false;
        if (layoutManager != null) {
            PhotoBrowserController browserController = (PhotoBrowserController)layoutManager.getController(PageType.PhotoBrowser);
            if (browserController != null) {
                isLocalSource = (browserController.getMediaSource() == MediaSource.Local);
            }
        }
        // Unless the photo browser's media source is Local, the requested value is replaced by
        // false, so the magic button can never appear for other sources. For example, show true
        // with a non-local source becomes false. If no layout manager or browser controller is
        // found, the source also counts as non-local.
        show = isLocalSource ? show : isLocalSource;
        if (magicVisible != show) {
            magicVisible = show;
            mHufHost.runOnUiThread(updateMagicVisibleTask);
        }
    }

    @JavascriptInterface
    public void enableMagicButton(boolean enable) {
        // The enable methods post a UI update only when the value actually changes, so repeated
        // identical calls from the script cost nothing.
        if (magicEnabled != enable) {
            magicEnabled = enable;
            mHufHost.runOnUiThread(updateMagicEnabledTask);
        }
    }

    @JavascriptInterface
    public void enablePhotoEnhanceSaveButton(boolean enable) {
        if (saveEnabled != enable) {
            saveEnabled = enable;
            mHufHost.runOnUiThread(updateEnhanceButtonsTask);
        }
    }

    @JavascriptInterface
    public void enablePhotoEnhanceSaveAsButton(boolean enable) {
        if (saveAsEnabled != enable) {
            saveAsEnabled = enable;
            mHufHost.runOnUiThread(updateEnhanceButtonsTask);
        }
    }

    @JavascriptInterface
    public void enablePhotoEnhanceResetButton(boolean enable) {
        if (resetEnabled != enable) {
            resetEnabled = enable;
            mHufHost.runOnUiThread(updateEnhanceButtonsTask);
        }
    }

    @JavascriptInterface
    public void setPlayPauseButton(String state) {
        // Only a new value posts the icon update.
        if (playPauseState.compareTo(state) != 0) {
            playPauseState = state;
            mHufHost.runOnUiThread(updatePlayPauseTask);
        }
    }

    @JavascriptInterface
    public void updatePlayState(String state) {
        // Only the exact strings "Play" and "Stop" change playState; any other string leaves it as
        // it was.
        if(("Play".compareTo(state)) == 0) {
            playState = PLAY_STATE_PLAY;
        }
        else if(("Stop".compareTo(state)) == 0) {
            playState = PLAY_STATE_STOP;
        }
    }

    @JavascriptInterface
    public void updatePhotoCount(int count) {
        photoCount = count;
    }

    @JavascriptInterface
    public int createImageEffect(int imageId) {
        // New ids are one more than the largest key, since SparseArray keeps its keys in ascending
        // order: keys {3, 4} give 5. An empty map starts again at 0. Pruning in setCurrImageEffect
        // always keeps the largest ids still in use, so ids keep increasing while any effect
        // remains.
        int efId = 0;
        ImageEffectState ef = new ImageEffectState(this, imageId);
        if(imageEffects.size() > 0) efId = imageEffects.keyAt(imageEffects.size() - 1) + 1;
        imageEffects.append(efId, ef);
        return efId;
    }

    @JavascriptInterface
    public void setCurrImageEffect(int centerEfId, int previousEfId, int nextEfId, int  rollbackEfId) {
        // An id with no entry gives null for that slot, so the drawing code checks each neighbour
        // for null.
        centerEffect = (ImageEffectState)imageEffects.get(centerEfId);
        previousEffect = (ImageEffectState)imageEffects.get(previousEfId);
        extraEffect = (ImageEffectState)imageEffects.get(rollbackEfId);
        nextEffect = (ImageEffectState)imageEffects.get(nextEfId);

        // after a removal the same index holds the next entry
        for(int i = 0; i < imageEffects.size(); ) {
            int ef = imageEffects.keyAt(i);
            if(ef != centerEfId
                    && ef != previousEfId
                    && ef != nextEfId
                    && ef != rollbackEfId) {
                imageEffects.remove(ef);
            }
            else {
                i++;
            }
        }
    }

    @JavascriptInterface
    public void procImageEffectCommand(int efId, String triggerPoint, String serialName, long timeUsed, String animatedValue) {
        // An unknown effect id is ignored. triggerPoint picks the track to change ("alpha" to
        // xTrack, "angle" to zoomTrack, "scale" to yTrack, "moveX" to angleTrack, "moveY" to
        // alphaTrack), while "updateBasicScale" and "ResetToDefault" act directly and set no
        // track.
        ImageEffectState ef = (ImageEffectState)imageEffects.get(efId);
        if(ef != null) {
            ImageEffectElement trackRef = null;
            if("alpha".compareTo(triggerPoint) == 0) {
                trackRef = ef.xTrack;
            }
            else if("angle".compareTo(triggerPoint) == 0) {
                trackRef = ef.zoomTrack;
            }
            else if("scale".compareTo(triggerPoint) == 0) {
                trackRef = ef.yTrack;
            }
            else if("moveX".compareTo(triggerPoint) == 0) {
                trackRef = ef.angleTrack;
            }
            else if("moveY".compareTo(triggerPoint) == 0) {
                trackRef = ef.alphaTrack;
            }
            else if("updateBasicScale".compareTo(triggerPoint) == 0) {
                // serialName is reused here as a flag, and only the exact string "true" passes
                // true.
                ef.applyScale("true".compareTo(serialName) == 0);
            }
            else if("ResetToDefault".compareTo(triggerPoint) == 0) {
                // Clears pan, rotation and the xTrack value, and puts the scale track back at the
                // target scale, which is the same as fitting the photo with no rotation.
                ef.xTrack.setImmediately(0);
                ef.zoomTrack.setImmediately(0);
                ef.angleTrack.setImmediately(0);
                ef.alphaTrack.setImmediately(0);
                ef.yTrack.setImmediately(ef.getTargetScale());
            }

            if(trackRef != null) {
                float stepV;
                // animatedValue is either the keyword "BasicScale", meaning the target scale, or a
                // number parsed by Float.valueOf, which throws NumberFormatException on any other
                // text.
                if("BasicScale".compareTo(animatedValue) == 0) stepV = ef.getTargetScale();
                else stepV = Float.valueOf(animatedValue);

                // "Reset" animates to the value over timeUsed milliseconds, "Assign" jumps there
                // at once, and any other serialName leaves the track unchanged.
                if("Reset".compareTo(serialName) == 0) {
                    trackRef.animateTo(timeUsed, stepV, null);
                }
                else if("Assign".compareTo(serialName) == 0) {
                    trackRef.setImmediately(stepV);
                }
            }
        }
    }

    @JavascriptInterface
    public void reinitImageEffect() {
        if(centerEffect != null) {
            // exactFit is true only when the centre photo sits exactly at its target scale. The
            // same flag goes to the neighbours so all three stay consistent, and a zoomed photo is
            // then clamped again by fitPhotoToScreen.
            boolean exactFit = centerEffect.getTargetScale() == centerEffect.yTrack.getValue();
            if(nextEffect != null) nextEffect.applyScale(exactFit);
            centerEffect.applyScale(exactFit);
            if(previousEffect != null) previousEffect.applyScale(exactFit);

            if(!exactFit) fitPhotoToScreen();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // PhotoDisplay methods
    //////////////////////////////////////////////////////////////////////////

    GestureCallback gestureListener = new GestureCallback() {

        @Override
        public final void onGesture(int gestureState, float scale, float angle, float cx, float cy) {
            // State 0 starts a gesture and 1 updates it; any other state clears gestureActive, and
            // 2 also ends the gesture.
            switch(gestureState) {
                case 0:
                    gestureActive = true;
                    onPhotoDisplayGestureStart(scale, angle, cx, cy);
                    break;
                case 1:
                    onPhotoDisplayGestureChange(scale, angle, cx, cy);
                    break;
                case 2:
                    gestureActive = false;
                    onPhotoDisplayGestureEnd(scale, angle, cx, cy);
                default:
                    gestureActive = false;
            }
        }
    };

    private View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
        public final boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the gesture detector first, so it sees the whole sequence even
            // when this listener handles it as a one-finger touch.
            touchDispatcher.onTouchEvent(event);

            if(gestureActive == false) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onPhotoDisplayTouchStart(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onPhotoDisplayTouchMove(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        onPhotoDisplayTouchEnd(event.getX(), event.getY());
                        break;
                }
            }
            // Returning true claims the whole touch sequence, so the later move and up events keep
            // arriving here.
            return true;
        }
    };

    public void onPhotoDisplayTouchStart(float x, float y) {
        // While a redraw is pending, a new touch is ignored; touchDownPoint then stays null, and
        // both the move and tap paths need it.
        if(!drawPending) {
            callJsStop();

            touchDownPoint = new PointF(x, y);
            lastTouchPoint = touchDownPoint;
        }
    }

    public void onPhotoDisplayTouchMove(float x, float y) {
        // A drag starts only after the finger moves more than 5 px on either axis from the down
        // point, so small jitter during a tap does not pan the photo.
        if(gestureInProgress == false) {
            PointF distance;
            if(touchDownPoint != null) distance = new PointF(x - touchDownPoint.x, y - touchDownPoint.y);
            else return;

            if(dragged == false && (Math.abs(distance.x) > 5 || Math.abs(distance.y) > 5)) {
                dragged = true;
            }
            if(dragged == true) {
                prevTouchPoint = lastTouchPoint;
                lastTouchPoint = new PointF(x, y);

                touchSlide();
            }
        }
    }

    private void touchSlide() {
        if(centerEffect != null) {
            if(lastTouchPoint != null && prevTouchPoint != null) {
                long curMoveTime = System.currentTimeMillis();
                // The time since the last step becomes the duration of the horizontal pan
                // animation.
                long duration = curMoveTime - lastMoveTime;

                lastMoveTime = curMoveTime;

                PointF delta = new PointF();
                delta.x = lastTouchPoint.x - prevTouchPoint.x;
                delta.y = lastTouchPoint.y - prevTouchPoint.y;
                // While the photo sits at its fitted scale (the scale track's target equals the
                // target scale), vertical movement is dropped, so only horizontal swiping is
                // possible.
                if(centerEffect.yTrack.to == centerEffect.getTargetScale()) delta.y = 0;

                // Turns the screen-space finger movement into the photo's rotated frame; with a
                // quarter turn, a drag of (10, 0) becomes (0, -10).
                delta = rotatePoint(centerEffect.zoomTrack.getValue(), delta.x, delta.y);

                // angleTrack holds the horizontal pan and alphaTrack the vertical pan.
                centerEffect.angleTrack.animateTo(duration, centerEffect.angleTrack.getValue() + delta.x, null); //X
                centerEffect.alphaTrack.setImmediately(centerEffect.alphaTrack.getValue() + delta.y); //Y

                startDrawPhotoCanvas(false);
            }
        }
    }

    public void onPhotoDisplayTouchEnd(float x, float y) {
        if(centerEffect != null) {
            if(dragged) {
                float distance= 0;

                // Rotation is kept in half-turn units, so (to % 2) * 2 gives the quarter-turn
                // index 0 to 3. The switch picks the pan component and sign that point along the
                // screen's horizontal axis for that rotation.
                switch((int)((centerEffect.zoomTrack.to % 2) * 2)) {
                    case 0:
                        distance = centerEffect.angleTrack.getValue();
                        break;
                    case 1:
                        distance = -centerEffect.alphaTrack.getValue();
                        break;
                    case 2:
                        distance = -centerEffect.angleTrack.getValue();
                        break;
                    case 3:
                        distance = centerEffect.alphaTrack.getValue();
                        break;
                    default:
                        break;
                }

                ImageOffset imageRange = centerEffect.getCenterOffset();
                // A drag must pass the centre offset range by more than 30 px to change photos.
                // With imageRange.x at 0 and a distance of -40, 0 - (-40) = 40 > 30 requests step
                // 1. Releases short of that snap back through fitPhotoToScreen.
                if(imageRange.x - distance > 30) {
                    scrollToPhoto(1);
                }
                else if(distance - imageRange.y > 30) {
                    scrollToPhoto(-1);
                }
                else {
                    fitPhotoToScreen();
                }
            }
            else if(playState == PLAY_STATE_STOP
                    && gestureInProgress == false
                    && touchDownPoint != null) {
                // A first tap waits 300 ms for a second one. A second tap within that time cancels
                // the pending single-tap action and zooms instead. Taps are ignored while a
                // slideshow plays or a gesture is in progress.
                if(tapPending == false) {
                    handler.postDelayed(tapTimeoutTask, 300);
                    tapPending = true;
                }
                else {
                    handler.removeCallbacks(tapTimeoutTask);
                    tapPending = false;
                    dbClickZoomPhoto();
                    fitPhotoToScreen();
                }
            }

            // Resetting all drag and gesture flags after every release means each new touch starts
            // classification from scratch.
            touchDownPoint = null;
            dragged = false;
            pinchZoomed = false;
            rotateGesture = false;
            gestureInProgress = false;
        }
    }

    public void onPhotoDisplayGestureStart(float scale, float angle, float cx, float cy) {
        if (centerEffect != null) {
            callJsStop();

            gestureInProgress = true;
            gestureState = new ImageRect(this, scale, angle, cx, cy);
            gestureScale = scale;
            // The pan at gesture start is kept as initialOffset, and each pinch step moves the pan
            // relative to it.
            initialOffset = new PointF(centerEffect.angleTrack.getValue(), centerEffect.alphaTrack.getValue());
        }
    }

    public void onPhotoDisplayGestureChange(float scale, float angle, float cx, float cy) {
        if(dragged == false && gestureState != null) {
            if(pinchZoomed == false && rotateGesture == false) {
                // A gesture counts as a pinch once the scale leaves the range 0.92 to 1.08 (8
                // percent either way). Otherwise it counts as a rotation once the angle differs
                // from gestureState.top by more than 10. gestureScale is reset to 1.0 so that the
                // first pinch step compares against the neutral scale.
                if(scale > 1.08 || scale < 0.92) {
                    pinchZoomed = true;
                    gestureScale = 1.0f;
                    pinchFocus = new PointF(cx, cy);
                }
                else if(Math.abs(angle - gestureState.top) > 10) {
                    rotateGesture = true;
                }
            }

            if(pinchZoomed) {
                previousScale = gestureScale;
                gestureScale = scale;

                if(centerEffect != null) {
                    // The new zoom relative to fit is the step ratio times the current ratio,
                    // clamped to ZOOM_LIMITS. With a target scale of 0.5, a current scale of 1.0
                    // (ratio 2) and a reading that goes from 1.0 to 1.1, the result is 2.2, so the
                    // scale track becomes 1.1.
                    float scaleFactor = gestureScale / previousScale * (centerEffect.yTrack.getValue() / centerEffect.getTargetScale());
                    float scaleLimit = Math.max(ZOOM_LIMITS[0], Math.min(scaleFactor, ZOOM_LIMITS[1]));

                    centerEffect.yTrack.setImmediately(scaleLimit * centerEffect.getTargetScale());

                    // When zoomed in, the pan shifts by the scale change times the distance from
                    // the pinch focus (rotated into the photo frame) to the starting pan, so the
                    // area under the fingers stays roughly in place. At the fitted scale the pan
                    // is set to 0 so the photo re-centres.
                    if(centerEffect.yTrack.getValue() != centerEffect.getTargetScale()) {
                        float dScale = gestureScale - previousScale;
                        // The pinch focus is measured from the display centre; the integer
                        // division of the width or height keeps this in whole pixels.
                        float centerX = pinchFocus.x - getDisplayWidth() / 2;
                        float centerY = pinchFocus.y - getDisplayHeight() / 2;
                        PointF rotatedTarget = rotatePoint(centerEffect.zoomTrack.to, centerX, centerY);

                        centerEffect.angleTrack.setImmediately(centerEffect.angleTrack.getValue() - dScale * (rotatedTarget.x - initialOffset.x));
                        centerEffect.alphaTrack.setImmediately(centerEffect.alphaTrack.getValue() - dScale * (rotatedTarget.y - initialOffset.y));
                    }
                    else {
                        centerEffect.angleTrack.setImmediately(0);
                        centerEffect.alphaTrack.setImmediately(0);
                    }
                    startDrawPhotoCanvas(false);
                }
            }
        }
    }

    public void onPhotoDisplayGestureEnd(float scale, float angle, float cx, float cy) {
        if(rotateGesture && gestureState != null) {
            // A rotation gesture turns the photo a quarter turn only if the angle changes by more
            // than 30 from gestureState.top, clockwise for a positive change and the other way for
            // a negative one; smaller rotations do nothing. Pinches end with one redraw request.
            float dAngle = angle - gestureState.top;
            if(Math.abs(dAngle) > 30) {
                if(dAngle > 0) {
                    rotatePhoto(1);
                }
                else if(dAngle < 0) {
                    rotatePhoto(-1);
                }
            }
        }
        else {
            startDrawPhotoCanvas(false);
        }
        gestureState = null;
    }

    public void dbClickZoomPhoto() {
        if(centerEffect != null) {
            float scaleFactor = 1.0f;

            // At the fitted scale a double tap zooms to 2x around the tapped point; at any other
            // scale it returns to fit with the pan at 0. Both changes animate over 200 ms.
            if(centerEffect.yTrack.getValue() == centerEffect.getTargetScale()) {
                scaleFactor = 2.0f;
                float curScale = centerEffect.yTrack.getValue();
                float baseLimitX, baseLimitY;

                // With a rotation of an odd number of quarter turns, the photo's width lies along
                // the screen's vertical axis, so width and height are swapped when the pan limits
                // are worked out.
                if(centerEffect.zoomTrack.to % 1 == 0) {
                    baseLimitX = Math.max((centerEffect.getImageWidth() * 2 * curScale - getDisplayWidth()) / 2, 0);
                    baseLimitY = Math.max((centerEffect.getImageHeight() * 2 * curScale - getDisplayHeight()) / 2, 0);
                }
                else {
                    baseLimitX = Math.max((centerEffect.getImageHeight() * 2 * curScale - getDisplayWidth()) / 2, 0);
                    baseLimitY = Math.max((centerEffect.getImageWidth() * 2 * curScale - getDisplayHeight()) / 2, 0);
                }

                // The tap offset from the display centre is doubled to match the 2x zoom, then
                // clamped to half the overflow. An image 2000 px wide at scale 0.5 on a 1000 px
                // display gives a limit of (2000 - 1000) / 2 = 500; a tap at x 800 gives (800 -
                // 500) * 2 = 600, clamped to 500. This needs touchDownPoint, which the tap path in
                // onPhotoDisplayTouchEnd checks before calling here.
                float centerX = (touchDownPoint.x - getDisplayWidth() / 2) * 2;
                float centerY = (touchDownPoint.y - getDisplayHeight() / 2) * 2;
                float limitedX = centerX > 0 ? Math.min(centerX, baseLimitX) : Math.max(centerX, -baseLimitX);
                float limitedY = centerY > 0 ? Math.min(centerY, baseLimitY) : Math.max(centerY, -baseLimitY);
                PointF rotatedCenter = rotatePoint(centerEffect.zoomTrack.to, limitedX, limitedY);
                centerEffect.angleTrack.animateTo(200, -rotatedCenter.x, null); //X
                centerEffect.alphaTrack.animateTo(200, -rotatedCenter.y, null); //Y
            }
            else {
                centerEffect.angleTrack.animateTo(200, 0, null); //X
                centerEffect.alphaTrack.animateTo(200, 0, null); //Y
            }
            // For a zoom-out, scaleFactor stays at 1.0, which brings the scale track back to the
            // target scale.
            centerEffect.yTrack.animateTo(200, scaleFactor * centerEffect.getTargetScale(), null);
            startDrawPhotoCanvas(true);
        }
    }

    public void rotatePhoto(int step) {
        // A new turn is ignored while the rotation track is still animating, so quick repeated
        // gestures cannot stack half-finished turns.
        if(centerEffect == null || centerEffect.zoomTrack.running) return;

        if(centerEffect != null) {
            if(playState != PLAY_STATE_STOP) {
                callJsStop();
            }

            boolean exactFit = (centerEffect.yTrack.to == centerEffect.getTargetScale());
            float currentAngle = centerEffect.zoomTrack.getValue();
            // Java's % keeps the sign, so adding 2 makes the value positive and in the range 2 to
            // 4 before stepping; -0.5 becomes 1.5. This keeps the quarter-turn index used by
            // rotatePoint and the draw code within 0 to 3.
            currentAngle = (currentAngle % 2) + 2;
            centerEffect.zoomTrack.setImmediately(currentAngle);
            // Each step is half a unit, so one quarter turn, over 150 ms. When it finishes, the
            // photo is clamped again for its new orientation.
            centerEffect.zoomTrack.animateTo(150, currentAngle + 0.5f * step, new Runnable() {public final void run() {
                fitPhotoToScreen();
            }});
            // A photo that was fitted before the turn is animated to the target scale again, so it
            // stays fitted after rotating.
            if(exactFit) {
                centerEffect.yTrack.animateTo(150, centerEffect.getTargetScale(), null);
            }
            startDrawPhotoCanvas(true);
        }
    }

    @JavascriptInterface
    public void fitPhotoToScreen() {
        if(centerEffect != null && centerEffect.isImageReady()) {
            boolean needRedraw = false;

            // Scale and pan are judged by the animation targets (to), not the current values, so a
            // clamp in progress is not clamped again. Any zoom above fit always asks for a redraw,
            // and a scale outside ZOOM_LIMITS animates back into range over 100 ms.
            float scaleFactor = (centerEffect.yTrack.to / centerEffect.getTargetScale());
            float scaleLimit = Math.max(ZOOM_LIMITS[0], Math.min(scaleFactor, ZOOM_LIMITS[1]));

            if(scaleFactor > 1) needRedraw = true;
            if(scaleFactor != scaleLimit) {
                needRedraw = true;
                centerEffect.yTrack.animateTo(100, centerEffect.getTargetScale() * scaleLimit, null);
            }

            float xLimit = centerEffect.getImageWidth() * centerEffect.yTrack.to; //dragging limits
            float yLimit = centerEffect.getImageHeight() * centerEffect.yTrack.to;
            float deltaW = getDisplayWidth();
            float deltaH = getDisplayHeight();

            // A quarter-turned photo is compared against the display with its width and height
            // swapped.
            if((centerEffect.zoomTrack.to % 1 != 0)) {
                deltaW = getDisplayHeight();
                deltaH = getDisplayWidth();
            }

            float centerTarget = centerEffect.angleTrack.to;
            // If the scaled image fits within the display, the pan is 0. Otherwise it is clamped
            // to half the overflow either way: an image 2000 wide on a 1000 display allows -500 to
            // 500, so a target of 700 animates to 500. The vertical pan below follows the same
            // rule.
            centerTarget = (xLimit <= deltaW ? 0 : Math.min(Math.max(centerTarget, (deltaW - xLimit) / 2), (xLimit - deltaW) / 2));
            if(centerEffect.angleTrack.to != centerTarget) {
                centerEffect.angleTrack.animateTo(100, centerTarget, null);
                needRedraw = true;
            }

            centerTarget = centerEffect.alphaTrack.to;
            centerTarget = yLimit <= deltaH ? 0 : Math.min(Math.max(centerTarget, (deltaH - yLimit) / 2), (yLimit - deltaH) / 2);
            if(centerEffect.alphaTrack.to != centerTarget) {
                centerEffect.alphaTrack.animateTo(100, centerTarget, null);
                needRedraw = true;
            }

            if(needRedraw) {
                startDrawPhotoCanvas(true);
            }
        }
    }

    /**
     * step is sent to the script as a string: 1 after a swipe past the limit on the x side, -1
     * past the y side.
     */
    private void scrollToPhoto(int step) {
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onScrollToNextPhoto", new String[]{String.valueOf(step)});
    }

    private void callJsStop() {
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onStop", null);
    }

    @JavascriptInterface
    public void setLastPlaybackIndex() {
        imageLoaded = false;
        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.setCurrentPlaybackIndex", null);
    }

    public void initDrawPhotoCanvas() {
        Log.d(TAG, "initDrawPhotoCanvas() ");
        // Only one timer is created; further calls while it exists do nothing. Every 10 ms,
        // starting after 10 ms, the timer thread raises its own priority to display level and
        // polls doDrawPhotoCanvas, which returns at once when nothing is pending.
        if (drawTimer == null) {
            drawTimer = new Timer();
            drawTimer.schedule(new TimerTask() {
                public final void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                    doDrawPhotoCanvas();
                }
            }, 10, 10);
        }
    }

    public void cancelDrawPhotoCanvas() {
        // drawPending is cleared so that a timer that is created again does not replay a request
        // from before.
        drawPending = false;
        if (drawTimer != null) {
            drawTimer.purge();
            drawTimer.cancel();
            drawTimer = null;
        }
    }

    @JavascriptInterface
    public void startDrawPhotoCanvas(boolean redraw) {
        if (drawTimer == null) {
            Log.w(TAG, "Cannot start draw photo canvas, timer not created.");
        }

        // Requests made before the timer exists are still recorded and are drawn once
        // initDrawPhotoCanvas starts it.
        synchronized (drawPending) {
            drawPending = true;
        }

        // forceRedraw is only ever set here; it is cleared after the final settled frame in
        // doDrawPhotoCanvas.
        if (redraw) forceRedraw = true;
    }

    public void doDrawPhotoCanvas() {
        // Frames are drawn only while one is pending and the centre image is ready. The pending
        // flag is then replaced by whether the centre or extra effect is still animating, so
        // frames keep coming through an animation and stop after its last step.
        if (drawPending && centerEffect != null && centerEffect.isImageReady()) {
            synchronized (drawPending) {
                drawPending =
                        (centerEffect != null && centerEffect.isAnimating())
                                || (extraEffect != null && extraEffect.isAnimating());
            }

            PhotoPlayer player = (PhotoPlayer)surfaceRef.imageRef.get();
            if (player != null) {
                player.clearCanvas();
            }
            PointF imageSlide = new PointF();
            // Turns the photo-frame pan into screen axes for the current quarter turn; this is the
            // inverse of what rotatePoint does to input deltas.
            switch ((int)((centerEffect.zoomTrack.to % 2) * 2)) {
                case 0:
                    imageSlide.x = centerEffect.angleTrack.getValue();
                    imageSlide.y = centerEffect.alphaTrack.getValue();
                    break;
                case 1:
                    imageSlide.x = -centerEffect.alphaTrack.getValue();
                    imageSlide.y = centerEffect.angleTrack.getValue();
                    break;
                case 2:
                    imageSlide.x = -centerEffect.angleTrack.getValue();
                    imageSlide.y = -centerEffect.alphaTrack.getValue();
                    break;
                case 3:
                    imageSlide.x = centerEffect.alphaTrack.getValue();
                    imageSlide.y = -centerEffect.angleTrack.getValue();
                    break;
                default:
                    break;
            }

            ImageOffset offsetRef = centerEffect.getCenterOffset();
            // The neighbours are drawn at the centre's zoom ratio relative to fit, so a swipe
            // while zoomed shows them at a matching size.
            float scaleFactor = (centerEffect.yTrack.getValue() / centerEffect.getTargetScale());

            drawEffectImage(centerEffect, centerEffect.isAnimating());
            if (extraEffect != null) {
                drawEffectImage(extraEffect, true);
            }

            int deltaWidth = getDisplayWidth();
            // At most one neighbour is drawn per frame: the previous photo when the slide passes
            // offsetRef.x, otherwise the next one when it passes offsetRef.y. The offset is one
            // display width scaled by the zoom ratio, rotated into that neighbour's frame. A
            // single-photo set draws no neighbours.
            if (photoCount != 1) {
                if (previousEffect != null
                        && (offsetRef.x - imageSlide.x) > 0.0f
                        && previousEffect.isImageReady()) {
                    previousEffect.yTrack.setImmediately(previousEffect.getTargetScale() * scaleFactor);
                    PointF slideOffset = rotatePoint(previousEffect.zoomTrack.to, (imageSlide.x + (deltaWidth * scaleFactor)), imageSlide.y);
                    previousEffect.angleTrack.setImmediately(100 + slideOffset.x);
                    previousEffect.alphaTrack.setImmediately(slideOffset.y);
                    drawEffectImage(previousEffect, true);
                } else if (nextEffect != null
                        && (imageSlide.x - offsetRef.y) > 0.0f
                        && nextEffect.isImageReady()) {

                    nextEffect.yTrack.setImmediately(nextEffect.getTargetScale() * scaleFactor);
                    PointF slideOffset = rotatePoint(nextEffect.zoomTrack.to, (imageSlide.x - (deltaWidth * scaleFactor)), imageSlide.y);
                    nextEffect.angleTrack.setImmediately(-100 + slideOffset.x);
                    nextEffect.alphaTrack.setImmediately(slideOffset.y);
                    drawEffectImage(nextEffect, true);
                }
            }

            // On the frame where animation stops, the script is asked to refresh its image cache,
            // and a pending forced redraw paints the centre again with flip false. endRender is
            // then called every frame.
            if (!drawPending) {
                HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onReloadImageCache", null);

                if (forceRedraw) {
                    drawEffectImage(centerEffect, false);
                    forceRedraw = false;
                }
            }
            PhotoPlayer player2 = (PhotoPlayer)surfaceRef.imageRef.get();
            if (player2 != null) {
                player2.endRender();
            }
        }
    }

    /**
     * The five tracks go to drawImage in a fixed order: xTrack, yTrack (the scale), zoomTrack (the
     * rotation), then angleTrack and alphaTrack as the centre pan. The image is identified by its
     * imageId as a string.
     */
    public void drawEffectImage(ImageEffectState ef, boolean flip) {
        if(ef != null) {
            final float xPos = ef.xTrack.getValue();
            final float yPos = ef.yTrack.getValue();
            final float rotate = ef.zoomTrack.getValue();
            final float centerX = ef.angleTrack.getValue();
            final float centerY = ef.alphaTrack.getValue();
            final int id = ef.imageId;
            ImageSourceRef mRef = surfaceRef;
            PhotoPlayer player = (PhotoPlayer)mRef.imageRef.get();
            if (player != null) {
                player.drawImage(String.valueOf(id), xPos, yPos, rotate, centerX, centerY, flip, false);
            }
        }
    }

    /**
     * rotateValue is in half-turn units, so (rotateValue % 2) * 2 gives a quarter-turn index. For
     * 2.5 the index is 1 and (x, y) becomes (y, -x). A negative value falls through to default and
     * returns (0, 0), which is why rotatePhoto keeps the rotation positive.
     */
    private static PointF rotatePoint(float rotateValue, float x, float y) {
        PointF newPoint = new PointF();
        switch((int)((rotateValue % 2) * 2)) {
            case 0:
                newPoint.x = x;
                newPoint.y = y;
                break;
            case 1:
                newPoint.x = y;
                newPoint.y = -x;
                break;
            case 2:
                newPoint.x = -x;
                newPoint.y = -y;
                break;
            case 3:
                newPoint.x = -y;
                newPoint.y = x;
                break;
            default:
                break;
        }
        return newPoint;
    }

    @Override
    public void onPause() {
        // Only the UI overlay is detached; the timer and surfaces stay in place until deactivate.
        detachPlayerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        attachPlayerView();
        // After resuming, the bars are set up through the same path used after navigation.
        showHideControlBar(true);
    }

    @Override
    public void onMediaKeyPrevious() {
        // A media key stops a running slideshow and brings back the bars before it moves to
        // another photo.
        if(playState != PLAY_STATE_STOP) {
            callJsStop();
            showHideControlBar(true);
        }

        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPreviousButtonClick", null);
    }

    @Override
    public void onMediaKeyNext() {
        if(playState != PLAY_STATE_STOP) {
            callJsStop();
            showHideControlBar(true);
        }

        HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onNextButtonClick", null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        // While playing, play/pause only stops the slideshow; the script's play/pause handler is
        // called only when already stopped.
        if (playState != PLAY_STATE_STOP) {
            callJsStop();
            showHideControlBar(true);
        }
        else {
            HufHost.callJSFunction(mHufHost, "huf.PhotoPlayerController.onPlayPauseButtonClick", null);
        }
    }

    @JavascriptInterface
    public void setLastPlaybackIndex(int index) {
        // The index is also given to the layout manager, so the last photo viewed is kept outside
        // this controller; the current photo counts as not loaded until setCurrentImageLoaded
        // runs.
        currentImageIndex = index;
        getLayoutManager().setLastPhotoPlaybackIndex(index);
        imageLoaded = false;
    }

    public int getCurrImageIdx() {
        return currentImageIndex;
    }

    /**
     * Always runs on the UI thread and records the choice in panoVisible, which postConfigChanged
     * restores. One surface becomes INVISIBLE and the other VISIBLE.
     */
    public void setCurrentWidget(final boolean isPano) {
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panoVisible = isPano;
                if (isPano) {
                    if (photoSurface != null) {
                        photoSurface.setVisibility(View.INVISIBLE);
                    }
                    if (panoView != null) {
                        panoView.setVisibility(View.VISIBLE);
                        // On API 26 and later, the visible surface is also raised in the z-order;
                        // this happens only when panoView exists.
                        if (Build.VERSION.SDK_INT >= 26) {
                            panoView.bringToFront();
                        }
                    }
                } else {
                    if (photoSurface != null) {
                        photoSurface.setVisibility(View.VISIBLE);
                    }
                    if (panoView != null) {
                        panoView.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= 26) {
                            photoSurface.bringToFront();
                        }
                    }
                }
            }
        });
    }

    /**
     * Called after a panorama loads successfully; the tutorial is attached to the player UI layer
     * on the UI thread.
     */
    public void showVRFullTutorial() {
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout parentLayout = (RelativeLayout) getRootView().findViewById(R.id.layerPhotoPlayerUI);
                TutorialPage.showVrFullTutorial(mHufHost, parentLayout);
            }
        });
    }

    /**
     * Reports whether setCurrentImageLoaded has run since the last index change.
     */
    public boolean isCurrentImageLoaded() {
        return imageLoaded;
    }

    public void setCurrentImageLoaded() {
        imageLoaded = true;
    }

    public CLVrPanoramaView getPanoView() {
        return panoView;
    }
}
