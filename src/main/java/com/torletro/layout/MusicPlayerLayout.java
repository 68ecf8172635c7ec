/*
 * Runs the music playback page. When activated it binds the shared MusicControlPanel and the seek
 * bar. Page script sends track data, progress, repeat, shuffle and volume through
 * @JavascriptInterface methods, and the values are kept in fields so the views can be refilled
 * after a configuration change. A track change goes through setPlayitemInfo, which checks
 * currentIndex on the UI thread, decodes album art on a worker thread, and hands the result back
 * to the UI thread for the image view, the notification and the control panel. A touch layer turns
 * horizontal drags into one-second seeks and vertical drags into volume steps, each shown in a
 * fading overlay. Call order matters: activate creates the bitmap cache and receivers, deactivate
 * recycles art and drops the cache and ringer receiver, and release unregisters the music command
 * receiver.
 */
package com.torletro.layout;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.util.BitmapUtil;
import com.torletro.util.HttpClientFactory;
import com.torletro.util.MediaUtils;
import com.torletro.util.cast.CastHelper;
import com.torletro.widget.MusicCommandReceiver;
import com.torletro.widget.MusicControlPanel;
import com.torletro.widget.PlaybackControlListener;
import com.torletro.widget.RepeatUpdater;
import com.torletro.widget.ShuffleUpdater;
import com.torletro.wonton.ApplicationPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MusicPlayerLayout extends BaseController {

    static final String TAG = MusicPlayerLayout.class.getSimpleName();

    /**
     * Created in activate and set back to null in deactivate, so the memory-cache helpers below
     * work only between those two calls.
     */
    BitmapLruCache bitmapCache = null;

    /**
     * One album art URI per list position, appended by setAlbumArtURI. It is locked on itself
     * because the art worker thread reads it while script bridge calls write it. Its size also
     * marks the end of the list for navigation and wrap-around.
     */
    ArrayList<String> albumArtUris = new ArrayList<>();
    /**
     * Play order used while shuffle is on: updateMusicNavigation looks up the position of
     * currentIndex in this list to decide whether the current track is first or last.
     */
    ArrayList<Integer> playList = new ArrayList<>();

    /**
     * Maps view ids to the visibility chosen by script, as recorded by showHideAlbum, so
     * postConfigChanged can apply them again.
     */
    SparseIntArray viewVisibilities = new SparseIntArray();

    /**
     * Atomic because script bridge calls and media keys change it, while the UI thread and the art
     * worker thread read it. When it no longer matches an index captured earlier, pending art
     * loads stop.
     */
    AtomicInteger currentIndex = new AtomicInteger(0);
    /**
     * Last track texts received from script, kept so updateSongInfo and the position and duration
     * helpers can repaint after a configuration change; null or empty input is stored as an empty
     * string.
     */
    String title = "";
    String album = "";
    String artist = "";
    String currentPositionText = "";
    String durationText = "";
    String albumArtUri ="";
    /**
     * 64-pixel square art for the control panel, replaced and recycled on each art load.
     */
    Bitmap smallAlbumArt = null;
    /**
     * Full 300-pixel art for the page image; albumArtLoaded records that a load finished, so
     * activate knows whether to restore it.
     */
    Bitmap albumArt = null;
    boolean albumArtLoaded = false;

    /**
     * Ringer mode receiver registered through the host; created once per activation and cleared in
     * deactivate.
     */
    private BroadcastReceiver volumeReceiver = null;
    /**
     * Registered once on the application context and kept across deactivate; only release
     * unregisters it.
     */
    private BroadcastReceiver musicReceiver = null;

    /**
     * Track count from script; a count of 1 disables next and previous when activate runs.
     */
    private int musicCount = 0;
    /**
     * True while the user holds the seek bar thumb; progress and position text from script are
     * ignored meanwhile so they do not move the thumb under the finger.
     */
    boolean seeking;
    boolean repeat;
    private int repeatState;

    boolean shuffle;
    /**
     * Track length in milliseconds from setDuration, used to turn seek bar progress into a
     * position.
     */
    int duration;
    AudioPlayer audioPlayer = null;
    private RelativeLayout layerRoot = null;

    // Gestures
    float downX = 0, downY = 0, moveX = 0, moveY = 0;

    /**
     * Latched once enough vertical moves are seen and held until ACTION_UP; while set,
     * hideVolumeMsg does nothing.
     */
    boolean volumeGesture = false;
    int volumeSteps = 0; // vertical moves counted before a volume gesture starts
    /**
     * Number of matching move events, horizontal or vertical, needed before a seek or volume
     * gesture latches; swipeCount and volumeSteps both count up to it.
     */
    private final int VOLUME_STEP_THRESHOLD = 3;
    /**
     * slope is |dy| / |dx|; at or below 0.5 a move counts as horizontal, e.g. 40 px across and 15
     * px down gives 0.375.
     */
    private final float SLOPE_RATIO_MIN = 0.5f; // horizontal gesture
    /**
     * At or above 2 a move counts as vertical, e.g. 10 px across and 30 px down gives 3; slopes
     * between 0.5 and 2 count for neither.
     */
    private final float SLOPE_RATIO_MAX = 2f; // vertical gesture
    /**
     * Applies only to perfectly straight moves, where the slope is 0 or undefined: more than 10 px
     * along one axis with no change on the other.
     */
    private final int MIN_MOVE = 10; // min move of swipe for valid slope
    /**
     * Upper bound for the clamped volume level, set to maxVolumeLevel when the step size is
     * computed.
     */
    int volumeCap = 1;
    int pixelsPerVolumeStep = 1; // 1 means it is not computed yet
    /**
     * Compared with pixelsPerVolumeStep on ACTION_DOWN; a computed step of exactly 1 px also
     * matches it and is simply recomputed on the next touch.
     */
    private final int UNUSED_FLAG = 1; // for pixelsPerVolumeStep management
    int maxVolumeLevel = 0;
    TextView volumeText = null;
    ImageView volumeIcon = null;
    LinearLayout volumeMsgLayer = null;
    LinearLayout seekMsgLayer = null;
    RelativeLayout touchLayer = null;
    TextView currentTimeText = null;
    TextView seekTimeText = null;

    /**
     * Latched after enough horizontal moves; while set, every move is handled as a seek and the
     * vertical branches are never reached.
     */
    boolean seekGesture = false;
    /**
     * Horizontal moves counted toward VOLUME_STEP_THRESHOLD before a seek gesture starts.
     */
    int swipeCount = 0;
    boolean seekPending = false;
    /**
     * Playback position in ms that the next seek step is measured from; read from the player on
     * the first step of a drag and then moved to each target.
     */
    int seekStartPosition = 0;
    /**
     * 0 until the first seek step of a drag, then 1; it controls when seekStartPosition is
     * captured and multiplies the step increment. ACTION_UP resets it.
     */
    int seekBaseFlag = 0;
    long lastClickTime = 0, lastUpdateTime = 0;
    /**
     * Multiplier in the volume step formula; it leaves height divided by levels unchanged.
     */
    private final int UNIT_ONE = 1;
    /**
     * Screen pixels per one second of seek, recomputed on every ACTION_DOWN.
     */
    int pixelsPerSeekStep = 1;
    private final int MS_PER_SECOND = 1000;
    /**
     * A drag across the full screen width covers 60 seconds in portrait and 90 in landscape; e.g.
     * a 1080 px wide portrait screen gives 1080 * 1000 / 60000 = 18 px per second.
     */
    private final int SEEK_WINDOW_PORTRAIT = 60 * MS_PER_SECOND;
    private final int SEEK_WINDOW_LANDSCAPE = 90 * MS_PER_SECOND;
    /**
     * Chosen by orientation in the constructor, and again in preConfigChanged while the page is
     * shown.
     */
    int seekWindowMs = 0;
    /**
     * Direction of the last seek step; a change of direction clears seekDeltaMs so the overlay
     * counts from zero in the new direction.
     */
    boolean seekingForward = false;
    boolean seekingBackward = false;
    /**
     * Accumulated seek shown in the overlay in brackets with a sign; only the distance left after
     * clamping is added, and ACTION_UP clears it.
     */
    int seekDeltaMs = 0;
    Point screenSize = new Point();
    RelativeLayout loadingLayer = null;
    /**
     * Read by loadingUpdater when it runs, not when it is posted.
     */
    boolean loading = false;
    CastHelper castHelper = new CastHelper();
    private View.OnClickListener castClickListener = new CastClickListener(this, (byte) 0);

    /**
     * Reads the max volume level once; while that level is 0 the volume step is never computed.
     * The seek window is picked from the current orientation.
     */
    public MusicPlayerLayout(HufHost host) {
        super(host, PageType.MusicPlayer);
        audioPlayer = host.getAudioPlayer();
        maxVolumeLevel = audioPlayer.getMaxVolumeLevel();
        seekWindowMs = (mHufHost.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                SEEK_WINDOW_LANDSCAPE : SEEK_WINDOW_PORTRAIT;
    }

    @Override
    public int getBGDrawable() {
        // A stored background id of -1, or no preferences at all, falls back to the default page
        // background.
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        int background = -1;
        if (pref != null)
            background = pref.getBackgroundID();
        return (background == -1) ? R.drawable.bg : background;
    }

    @Override
    public void preConfigChanged() {
        super.preConfigChanged();

        // Calculate seek step when orientation changes
        if (getRootView().getVisibility() != View.GONE) {
            // Only a visible page picks up the new seek window; a hidden page keeps its older
            // value until a later change happens while it is shown.
            seekWindowMs = (mHufHost.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                    SEEK_WINDOW_LANDSCAPE : SEEK_WINDOW_PORTRAIT;
        }
    }

    /**
     * Back presses go to the page script; nothing closes here.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HufHost.callJSFunction(mHufHost,   "huf.MusicPlayerController.onBackButtonClick", null);
        }
    };

    @Override
    public void activate() {
        // Created lazily because deactivate sets it to null.
        if (bitmapCache == null)
            bitmapCache = new BitmapLruCache();
        final MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            // Attaches the shared control panel to this page's views and routes its next and
            // previous buttons to the local index changes below.
            mcp.bindView(getRootView());
            mcp.listener = new PlaybackControlListener() {
                @Override
                public void onNext() {
                    switchToNextItem();
                }

                @Override
                public void onPrevious() {
                    switchToPreviousItem();
                }
            };
            // The command receiver survives deactivate, so this check registers it only once until
            // release clears it.
            if (musicReceiver == null) {
                musicReceiver = new MusicCommandReceiver(Objects.requireNonNull(mcp));
                musicReceiver = musicReceiver;
                App.getAppContext().registerReceiver(musicReceiver, new IntentFilter("com.android.music.musicservicecommand"));
            }
        }
        final View root = getRootView();
        if (root != null) {
            root.findViewById(R.id.TopBackButton).setOnClickListener(backClickListener);
            // With a single track there is nothing to move to; updateMusicNavigation later
            // recomputes both buttons from the list.
            root.findViewById(R.id.btnMusicNext).setEnabled(musicCount != 1);
            root.findViewById(R.id.btnMusicPrevious).setEnabled(!(musicCount == 1));
            SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);
            // Progress runs from 0 to 100, so it is a percentage of duration.
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are sent to the script; setProgress calls from
                    // setPlayingProgress arrive with fromUser false and are not sent back.
                    // Example: progress 25 with duration 200000 ms sends 50000.
                    if (fromUser) {
                        float ratio = progress / (float) seekBar.getMax();
                        int position = (int) ((float) duration * ratio);
                        String paramJSON[] = {Integer.toString(position)};
                        HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onSeekBarChange", paramJSON);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                }
            });
            if (mHufHost != null) {
                // Any ringer mode change asks the script to refresh the shown volume.
                if (volumeReceiver == null) {
                    volumeReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
                        }
                    };
                    mHufHost.regRingerModeChangedReceiver(volumeReceiver);
                }

                // Kept in fields for the gesture handler and the overlay runnables, which use them
                // without further lookups.
                volumeText = (TextView) getRootView().findViewById(R.id.layerCurrentVolume);
                volumeIcon = (ImageView) getRootView().findViewById(R.id.image_icon_volume);
                volumeMsgLayer = (LinearLayout) getRootView().findViewById(R.id.layerVolumeMsg);
                seekMsgLayer = (LinearLayout) getRootView().findViewById(R.id.layerSeekMsg);
                currentTimeText = (TextView) getRootView().findViewById(R.id.layerCurrentTime);
                seekTimeText = (TextView) getRootView().findViewById(R.id.layerSeekTime);
                touchLayer = (RelativeLayout) getRootView().findViewById(R.id.layerTouch);
                loadingLayer = (RelativeLayout) getRootView().findViewById(R.id.layerLoading);
                // Returns true for every event so the layer keeps receiving MOVE and UP after
                // DOWN.
                touchLayer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                //Get screen width & height
                                Display display = mHufHost.getWindowManager().getDefaultDisplay();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    // Display size is read again on each touch so the seek step
                                    // follows the current width.
                                    screenSize = MediaUtils.getDisplaySize(display);
                                } else {
                                    display.getSize(screenSize);
                                }
                                // Integer division, e.g. 1920 px in landscape: 1920 * 1000 / 90000
                                // = 21 px per second.
                                pixelsPerSeekStep = screenSize.x * MS_PER_SECOND / seekWindowMs;
                                // Computed once per configuration, e.g. a 900 px tall layer and 15
                                // levels give 60 px per level.
                                if ((maxVolumeLevel > 0) && (pixelsPerVolumeStep == UNUSED_FLAG)) {
                                    volumeCap = maxVolumeLevel;
                                    pixelsPerVolumeStep = (touchLayer.getHeight() * UNIT_ONE) / volumeCap;
                                }

                                // The down point is the reference for slope and distance; the move
                                // branches shift it by the pixels they use up.
                                downX = event.getX();
                                downY = event.getY();

                                // Each touch starts undecided; the counters must reach the
                                // threshold again before a gesture latches.
                                volumeGesture = false;
                                volumeSteps = 0;

                                seekGesture = false;
                                swipeCount = 0;
                                seekPending = false;
                                seekStartPosition = 0;
                                break;
                            }

                            case MotionEvent.ACTION_UP: {
                                // Hides are posted here and run after the flags below are cleared,
                                // because the hide runnables do nothing while a gesture is
                                // latched.
                                if (volumeGesture) {
                                    mHufHost.getHandler().postDelayed(hideVolumeMsg, 200);
                                }

                                if (seekGesture) {
                                    mHufHost.getHandler().postDelayed(hideSeekMsg, 200);
                                }

                                volumeGesture = false;
                                seekGesture = false;
                                seekDeltaMs = 0;
                                seekBaseFlag = 0;
                                break;
                            }

                            // Moves are classified in this order: count horizontal, seek, count
                            // vertical, adjust volume. Once a seek latches, the later branches are
                            // not reached until UP.
                            case MotionEvent.ACTION_MOVE: {
                                moveX = event.getX();
                                moveY = event.getY();
                                float absX = Math.abs(moveX - downX);
                                float absY = Math.abs(moveY - downY);
                                // -1 marks a move with no x change; no slope test accepts it, so
                                // the MIN_MOVE checks handle straight vertical moves.
                                float slope = (absX > 0) ? (absY / absX) : -1f;

                                // A horizontal move counts only while no seek is latched; during a
                                // volume gesture it can still count, and that event then does no
                                // volume work.
                                if (((slope <= SLOPE_RATIO_MIN && slope > 0) || (absX > MIN_MOVE && absY == 0)) &&
                                        swipeCount < VOLUME_STEP_THRESHOLD && !seekGesture) {
                                    swipeCount++;
                                } else if ((swipeCount == VOLUME_STEP_THRESHOLD && !volumeGesture) || seekGesture) {
                                    seekGesture = true;
                                    swipeCount = 0;
                                    volumeSteps = 0;

                                    // Seeking happens only while the player reports playing or
                                    // paused; otherwise the drag stays latched as a seek but the
                                    // position does not move.
                                    if ((audioPlayer.getCurStatus() == "Playing") || (audioPlayer.getCurStatus() == "Paused")) {
                                        float horizMove = moveX - downX;
                                        // Captures the real position once per drag; later steps
                                        // build on seekStartPosition.
                                        if (seekBaseFlag == 0) {
                                            seekBaseFlag = 1;
                                            seekStartPosition = (audioPlayer == null) ? 0 : audioPlayer.getCurrentPos();
                                        }
                                        int distance = (int) Math.abs(horizMove);
                                        // Drags shorter than one step do nothing yet, and the
                                        // distance keeps growing from downX.
                                        if (distance >= pixelsPerSeekStep) {
                                            // Whole seconds only: e.g. 40 px at 18 px per second
                                            // gives 2 intervals, 2000 ms, with 4 px left for the
                                            // next move.
                                            int intervals = (distance / pixelsPerSeekStep);
                                            int seekIncrement = seekBaseFlag * (intervals * 1000);
                                            if (horizMove > 0) {
                                                seekingForward = true;
                                                if (seekingBackward) {
                                                    seekDeltaMs = 0;
                                                    seekingBackward = false;
                                                }

                                                final int duration = getTotalDuration();
                                                final int current = seekStartPosition + seekIncrement;
                                                final int targetPosition;
                                                // Clamps at the end, e.g. start 170000, duration
                                                // 180000 and increment 15000 give 185000, so the
                                                // target is 180000 and only 10000 is added to the
                                                // shown delta.
                                                if (current > duration) {
                                                    targetPosition = duration;
                                                    seekDeltaMs += duration - seekStartPosition;
                                                } else {
                                                    targetPosition = current;
                                                    seekDeltaMs += seekIncrement;
                                                }
                                                // Moves the reference by the pixels turned into
                                                // seconds, so the remainder carries into the next
                                                // move.
                                                downX += pixelsPerSeekStep * intervals;
                                                seekTimeText.setText("[" + "+" + MediaUtils.formatTime(seekDeltaMs) + "]");
                                                audioPlayer.seek(targetPosition);
                                                currentPositionText = MediaUtils.formatTime(targetPosition);
                                                updateCurrentPositionText2();
                                                // Moves the seek bar to the same fraction of the
                                                // total duration the player now has.
                                                setPlayingProgress((float) targetPosition / getTotalDuration());
                                                currentTimeText.setText(MediaUtils.formatTime(targetPosition));
                                                // Cancels any pending hide, then either reschedules
                                                // it or fades the overlay in; the hide has no effect
                                                // until the finger lifts, because seekGesture is
                                                // set.
                                                mHufHost.getHandler().removeCallbacks(hideSeekMsg);

                                                if (seekMsgLayer.getVisibility() == View.VISIBLE) {
                                                    mHufHost.getHandler().postDelayed(hideSeekMsg, 200);
                                                } else {
                                                    mHufHost.getHandler().post(showSeekMsg);
                                                }
                                                // The next step is measured from where this one
                                                // landed.
                                                seekStartPosition = targetPosition;
                                            } else {
                                                seekingBackward = true;
                                                if (seekingForward) {
                                                    seekDeltaMs = 0;
                                                    seekingForward = false;
                                                }

                                                final int current = seekStartPosition - seekIncrement;
                                                final int targetPosition;
                                                // Clamps at 0: from 3000 with an increment of 5000
                                                // the target is 0 and the delta grows by 3000.
                                                if (current < 0) {
                                                    targetPosition = 0;
                                                    seekDeltaMs += seekStartPosition;
                                                } else {
                                                    targetPosition = current;
                                                    seekDeltaMs += seekIncrement;
                                                }
                                                downX -= (pixelsPerSeekStep * intervals);
                                                seekTimeText.setText("[" + "-" + MediaUtils.formatTime(seekDeltaMs) + "]");
                                                audioPlayer.seek(targetPosition);
                                                currentPositionText = MediaUtils.formatTime(targetPosition);
                                                updateCurrentPositionText2();
                                                setPlayingProgress((float) targetPosition / getTotalDuration());
                                                currentTimeText.setText(MediaUtils.formatTime(targetPosition));
                                                mHufHost.getHandler().removeCallbacks(hideSeekMsg);

                                                if (seekMsgLayer.getVisibility() == View.VISIBLE) {
                                                    mHufHost.getHandler().postDelayed(hideSeekMsg, 200);
                                                } else {
                                                    mHufHost.getHandler().post(showSeekMsg);
                                                }
                                                seekStartPosition = targetPosition;
                                            }
                                        }
                                    }
                                } else if (((slope >= SLOPE_RATIO_MAX) || (absX == 0 && absY > MIN_MOVE)) &&
                                        volumeSteps < VOLUME_STEP_THRESHOLD && !volumeGesture) {
                                    volumeSteps++;
                                } else if ((volumeSteps == VOLUME_STEP_THRESHOLD || volumeGesture)) {
                                    volumeGesture = true;
                                    volumeSteps = 0;

                                    float verticalMove = moveY - downY;
                                    int distance = (int) Math.abs(verticalMove);
                                    // e.g. 130 px up at 60 px per level gives 2 levels, and downY
                                    // moves 120 px so 10 px carry over.
                                    if (distance >= pixelsPerVolumeStep) {
                                        int steps = (distance / pixelsPerVolumeStep);
                                        // Screen y grows downward, so a negative move is an upward
                                        // drag and passes direction 1; a downward drag passes -1.
                                        if (verticalMove < 0) {
                                            audioPlayer.setVolumeIndexOffset(steps, 1);
                                            downY -= (steps * pixelsPerVolumeStep);
                                        } else {
                                            audioPlayer.setVolumeIndexOffset(steps, -1);
                                            downY += (steps * pixelsPerVolumeStep);
                                        }
                                        int nextVolume = audioPlayer.getVolumeLevel();
                                        // The level is clamped to [0, volumeCap] before it is
                                        // copied to the control panel.
                                        if (nextVolume > volumeCap) {
                                            nextVolume = volumeCap;
                                        } else if (nextVolume < 0) {
                                            nextVolume = 0;
                                        }
                                        setVolume(nextVolume);

                                        // The overlay shows the level read back from the player,
                                        // with the mute icon at 0.
                                        int finalLevel = audioPlayer.getVolumeLevel();
                                        volumeText.setText(String.valueOf(finalLevel));
                                        if (finalLevel == 0)
                                            volumeIcon.setImageResource(R.drawable.icon_vol_mute);
                                        else
                                            volumeIcon.setImageResource(R.drawable.icon_vol);

                                        mHufHost.getHandler().removeCallbacks(hideVolumeMsg);

                                        if (volumeMsgLayer.getVisibility() == View.VISIBLE) {
                                            mHufHost.getHandler().postDelayed(hideVolumeMsg, 200);
                                        } else {
                                            mHufHost.getHandler().post(showVolumeMsg);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
            }
        }
        // Restores the last art only if a load has finished since the page was last deactivated; a
        // null bitmap then shows the default image.
        ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
        if (iv != null && albumArtLoaded) {
            if (albumArt != null)
                iv.setImageBitmap(albumArt);
            else
                iv.setImageResource(R.drawable.playback_default);
        }
        // The cast button and router are set up on every activation; deactivate and activateCast
        // switch the helper off and on.
        castHelper.initCastUI(getRootView().findViewById(R.id.imgCast), castClickListener);
        castHelper.initRouterOnUIThread(mHufHost);
        castHelper.activate();
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        // The control panel art is refreshed from the cached small bitmap even while the page is
        // hidden.
        updateMediaArt(smallAlbumArt);
        // Texts and recorded visibilities are applied from fields only while the page is shown.
        if (getRootView().getVisibility() != View.GONE) {
            updateSongInfo();
            updateCurrentPositionText2();
            updateDurationText2();

            for (int i = 0; i < viewVisibilities.size(); ++i) {
                int id = viewVisibilities.keyAt(i);
                int vis = viewVisibilities.get(id);
                getRootView().findViewById(id).setVisibility(vis);
            }
        }
        // Forces the volume step to be recomputed from the new touch layer height on the next
        // touch.
        pixelsPerVolumeStep = UNUSED_FLAG;
    }

    @Override
    public void deactivate() {
        Log.v(TAG, "deactivate");
        super.deactivate();
        // Art goes away with the page, so activate shows nothing until setPlayitemInfo loads art
        // again.
        albumArtLoaded = false;
        ImageView iv = (ImageView) getRootView().findViewById(R.id.albumArtImage);
        if (iv != null)
            iv.setImageBitmap(null);
        if (bitmapCache != null) {
            BitmapLruCache cache = bitmapCache;
            // Each cached entry is removed through the cache before the cache itself is dropped.
            for (CacheEntry entry : (Collection<CacheEntry>) cache.entries.values()) {
                cache.removeEntry(entry);
            }
            bitmapCache = null;
        }
        // Only the large art is recycled here; smallAlbumArt stays for later updateMediaArt calls.
        if (albumArt != null) {
            albumArt.recycle();
            albumArt = null;
        }
        // Nulling lets the next activate register a fresh ringer receiver.
        volumeReceiver = null;
        mHufHost.unregRingerModeChangedReceiver();
        castHelper.deactivate();
    }

    @Override
    public void release() {
        Log.v(TAG, "release");
        // Unregistered here and not in deactivate, because activate registers it only once.
        if (musicReceiver != null) {
            App.getAppContext().unregisterReceiver(musicReceiver);
            musicReceiver = null;
        }
        MediaNotification.release(mHufHost);
        super.release();
    }

    /**
     * Only stored; activate reads it when enabling next and previous.
     */
    @JavascriptInterface
    public void updateMusicCount(int count) {
        musicCount = count;
    }

    /**
     * Keeps an existing bitmap for the key instead of replacing it; needs an active cache.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    /**
     * Returns null when the key is absent; bitmapCache must be non-null, which holds only between
     * activate and deactivate.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        BitmapLruCache cache = bitmapCache;
        CacheEntry entry = (CacheEntry) cache.entries.get(key);
        if (entry == null) {
            return null;
        }
        cache.entries.size();
        return entry.bitmap;
    }

    /**
     * Writes currentPositionText into the position label, logging and returning when the root or
     * the label is missing.
     */
    protected final void updateCurrentPositionText2() {
        final View root = getRootView();
        if (root == null) {
            Log.w(TAG, "updateCurrentPositionText() cannot find View:root");
            return;
        }
        final TextView textView = (TextView) root.findViewById(R.id.textViewCurrent);
        if (textView == null) {
            Log.w(TAG, "updateCurrentPositionText() cannot find TextView:textView");
            return;
        }
        textView.setText(currentPositionText + "");
    }

    /**
     * Same pattern for durationText; postConfigChanged calls both helpers again to repaint.
     */
    protected final void updateDurationText2() {
        final View root = getRootView();
        if (root == null) {
            Log.w(TAG, "updateDurationText() cannot find View:root");
            return;
        }
        final TextView textView = (TextView) root.findViewById(R.id.textViewDuration);
        if (textView == null) {
            Log.w(TAG, "updateDurationText() cannot find TextView:textView");
            return;
        }
        textView.setText(durationText + "");
    }

    private void setCurrentItemIndex(int index) {
        currentIndex.set(index);
    }

    @JavascriptInterface
    public void clearAlbumArtList() {
        // Cleared under the same lock the art worker uses.
        synchronized (albumArtUris) {
            albumArtUris.clear();
        }
    }

    @JavascriptInterface
    public void setAlbumArtURI(String uri) {
        Log.i(TAG, "setAlbumArtURI " + uri);
        synchronized (albumArtUris) {
            albumArtUris.add(uri);
        }
    }

    @JavascriptInterface
    public void clearPlayList() {
        // Cleared without the lock the art list uses.
        playList.clear();
    }

    @JavascriptInterface
    public void setPlayList(int uri) {
        // Appends one entry to the shuffle order used by updateMusicNavigation.
        playList.add(uri);
    }

    @JavascriptInterface
    public void setAlbumArtURIByIndex(String index, String uri) {
        // Replaces an existing slot; a non-numeric index throws NumberFormatException, and an
        // index outside the list throws IndexOutOfBoundsException to the caller.
        Log.i(TAG, "setAlbumArtURIByIndex " + index + " " + uri);
        synchronized (albumArtUris) {
            albumArtUris.set(Integer.parseInt(index), uri);
        }
    }

    @JavascriptInterface
    public void setPlayitemInfo(
            String musicItemIndex,
            String musicItemTitle,
            final String musicItemAlbum,
            final String musicItemArtist,
            final String musicItemAlbumArtUri,
            final String musicItemMediaKey
    ) {
        // Holds this call's index for the UI runnable; it is -1 until parsing succeeds.
        final AtomicInteger integer = new AtomicInteger(-1);
        try {
            int index = Integer.parseInt(musicItemIndex);
            setCurrentItemIndex(index);
            integer.set(index);
        } catch (Exception e) {
            // A non-numeric index drops the whole update and leaves all fields unchanged.
            return;
        }

        // Null or empty strings are stored as empty, so the labels never receive null.
        title = TextUtils.isEmpty(musicItemTitle) ?  "" : musicItemTitle;
        album = TextUtils.isEmpty(musicItemAlbum) ?  "" : musicItemAlbum;
        artist = TextUtils.isEmpty(musicItemArtist) ?  "" : musicItemArtist;
        albumArtUri = TextUtils.isEmpty(musicItemAlbumArtUri) ?  "" : musicItemAlbumArtUri;

        Log.v(TAG, "Update B: " + integer + ", " + title);
        // The notification gets the new text at once, before the UI-thread check below.
        MediaNotification.setTrackInfo(title, artist, album);

        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                // Another track may have become current between the bridge call and this runnable;
                // if so, this outdated update is skipped entirely.
                if (integer.get() != currentIndex.get()) {
                    Log.v(TAG, "Current index is not the musicItemIndex we desired, abort it");
                    return;
                } else {
                    Log.v(TAG, "Update A: " + integer.get() + ", " + title);
                    updateSongInfo();
                    final int index = integer.get();
                    Log.i(TAG, "updateAlbumArt: " + index + ":" + currentIndex);
                    // Art is loaded off the UI thread only when the list has entries; the
                    // navigation buttons are updated either way.
                    if (albumArtUris.size() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bitmap;
                                boolean inRange = false;
                                String artPath = null;
                                synchronized (albumArtUris) {
                                    // Read under the lock so the size and the element agree; only
                                    // indexes from 0 to size minus 2 take this path, so the last
                                    // entry goes through the fallback below.
                                    if (index < albumArtUris.size() - 1 && index >= 0) {
                                        inRange = true;
                                        artPath = albumArtUris.get(index);
                                    }
                                }
                                if (inRange) {
                                    bitmap = getBitmapWithPath(mHufHost, artPath);
                                } else {
                                    // The fallback clamps the current index into the list and
                                    // makes the result current: e.g. index 4 in a 5-entry list
                                    // stays 4 and loads, while index 7 clamps to 4 and then fails
                                    // the check below.
                                    int index = Math.max(0, Math.min(currentIndex.get(), albumArtUris.size() - 1));
                                    String path = null;
                                    Log.w(TAG, "Why do we go to here? " + currentIndex + "/" + albumArtUris.size() + " -> " + index);
                                    try {
                                        path = albumArtUris.get(index);
                                    } catch (IndexOutOfBoundsException ioobe) {
                                        Log.w(TAG, "mAlbumArtList out of bound. index " + index);
                                    }
                                    if (path != null) {
                                        bitmap = getBitmapWithPath(mHufHost, path);
                                        currentIndex.getAndSet(index);
                                    } else {
                                        bitmap = null;
                                    }
                                }
                                // Compares with this call's index, not the clamped one; if the
                                // user has moved on or the fallback changed currentIndex, the
                                // loaded bitmap is not applied.
                                if (index != currentIndex.get()) {
                                    Log.w(TAG, "Abort. " + index + " != " + currentIndex);
                                    return;
                                } else {
                                    String artUri = albumArtUri;
                                    Bitmap small = null;
                                    // The literal sentinel text is treated like a missing URI, so
                                    // no small art is made.
                                    if (!TextUtils.isEmpty(artUri) && !artUri.equals("Unknown albumArtURI")) {
                                        // Remote art is first downloaded to a local thumbnail
                                        // file; if that fails, the URL itself is passed to the
                                        // decoder.
                                        if (artUri.startsWith("http")) {
                                            File f = HttpClientFactory.downloadFile(mHufHost, artUri, DownloadMediaType.THUMBNAIL, null);
                                            if (f != null && f.exists())
                                                artUri = f.getPath();
                                        }
                                        // Decodes near 64 px, crops a 64 px square, and frees the
                                        // intermediate bitmap.
                                        Bitmap check = BitmapUtil.decodeSampledBitmapFromUri(artUri, 64, 64,
                                                mHufHost.getResources().getInteger(R.integer.BitmapSampleSize));
                                        if (check != null) {
                                            small = BitmapUtil.cropSquare(check, 64);
                                            check.recycle();
                                        }
                                    }
                                    final String finalArtUri = artUri;
                                    final Bitmap finalSmall = small;
                                    // Views, bitmap recycling and notification art are handled
                                    // only on the UI thread.
                                    HufHost.runOnUiThread(mHufHost, new Runnable() {
                                        @Override
                                        public void run() {
                                            final View root = getRootView();
                                            if (root != null) {
                                                final ImageView iv = (ImageView) root.findViewById(R.id.albumArtImage);
                                                if(iv != null) {
                                                    Log.d(TAG, "updateAlbumArt:  iv.setImageBitmap");
                                                    if (bitmap != null)
                                                        iv.setImageBitmap(bitmap);
                                                    else
                                                        iv.setImageResource(R.drawable.playback_default);
                                                }
                                            }
                                            // The old large bitmap is recycled only after the view
                                            // has been given the new one.
                                            if (albumArt != null)
                                                albumArt.recycle();
                                            albumArt = bitmap;
                                            albumArtLoaded = true;
                                            if (smallAlbumArt != null) {
                                                smallAlbumArt.recycle();
                                                smallAlbumArt = null;
                                            }
                                            // When art was found, albumArtUri keeps the local file
                                            // path. The notification artwork is set only if a
                                            // small bitmap was made, and it is cleared when no URI
                                            // was given.
                                            if (!TextUtils.isEmpty(finalArtUri) && !finalArtUri.equals("Unknown albumArtURI")) {
                                                albumArtUri = finalArtUri;
                                                if (finalSmall != null) {
                                                    smallAlbumArt = finalSmall;
                                                    MediaNotification.setArtwork(albumArtUri);
                                                }
                                            } else {
                                                MediaNotification.setArtwork((String) null);
                                            }
                                            // Pushes the small art, or null, to the control panel.
                                            updateMediaArt(smallAlbumArt);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                    updateMusicNavigation();
                }
            }
        });
    }

    /**
     * Repaints the three labels from the cached strings; setPlayitemInfo and postConfigChanged
     * call it on the UI thread.
     */
    final void updateSongInfo() {
        final View root = getRootView();
        final TextView textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
        final TextView textViewAlbum = (TextView) root.findViewById(R.id.textViewAlbum);
        final TextView textViewArtist = (TextView) root.findViewById(R.id.textViewArtist);

        textViewTitle.setText(title);
        textViewAlbum.setText(album);
        textViewArtist.setText(artist);
    }

    // Disables next/previous at the ends of the list unless repeat is on
    private void updateMusicNavigation() {
        // Without shuffle: with 5 entries and currentIndex 4, next is disabled. With shuffle, the
        // position of currentIndex in playList is checked instead, e.g. playList [3,0,4,1,2] with
        // current 2 is at position 4, the last. With repeat on, both buttons stay enabled.
        if (((albumArtUris.size() - 1 == currentIndex.get() && !shuffle)
                || (shuffle && playList.indexOf(Integer.valueOf(currentIndex.get())) == albumArtUris.size() - 1)) && !repeat) {
            getRootView().findViewById(R.id.btnMusicNext).setEnabled(false);
            getRootView().findViewById(R.id.btnMusicNext).setAlpha(0.5f);
        } else {
            getRootView().findViewById(R.id.btnMusicNext).setEnabled(true);
            getRootView().findViewById(R.id.btnMusicNext).setAlpha(1.0f);
        }
        // Previous is disabled the same way at the first position; disabled buttons are dimmed to
        // half alpha.
        if (((currentIndex.get() == 0 && !shuffle)
                || (shuffle && playList.indexOf(Integer.valueOf(currentIndex.get())) == 0)) && !repeat) {
            getRootView().findViewById(R.id.btnMusicPrevious).setEnabled(false);
            getRootView().findViewById(R.id.btnMusicPrevious).setAlpha(0.5f);
        } else {
            getRootView().findViewById(R.id.btnMusicPrevious).setEnabled(true);
            getRootView().findViewById(R.id.btnMusicPrevious).setAlpha(1.0f);
        }
    }

    /**
     * A null bitmap clears the panel art; nothing happens when no control panel instance exists.
     */
    protected final void updateMediaArt(Bitmap bitmap) {
        MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            if (bitmap != null) {
                mcp.setAlbumArt(new BitmapDrawable(mHufHost.getResources(), bitmap));
            } else {
                mcp.setAlbumArt(null);
            }
        }
    }

    /**
     * Script sends the fraction as text, e.g. "0.37" with max 100 sets progress 37. Parsing runs
     * on the UI thread, so a non-numeric string throws there.
     */
    @JavascriptInterface
    public void setPlayingProgress(final String progress) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (seeking) return;
                final View root = getRootView();
                float progressValue = Float.valueOf(progress);
                if (root == null) {
                    Log.w(TAG, "setPlayingProgress() cannot find View:root");
                    return;
                }
                final SeekBar seekbar = (SeekBar) root.findViewById(R.id.seekBar);
                if (seekbar == null) {
                    Log.w(TAG, "setPlayingProgress() cannot find SeekBar:seekbar");
                    return;
                }
                final float ratio = progressValue;
                int value = ((Float) (ratio * (float) seekbar.getMax())).intValue();
                seekbar.setProgress(value);
            }
        });
    }

    /**
     * Numeric overload, also used by the seek gesture with target divided by total duration.
     */
    @JavascriptInterface
    public void setPlayingProgress(final float progress) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (seeking) return;
                final View root = getRootView();
                if (root == null) {
                    Log.w(TAG, "setPlayingProgress() cannot find View:root");
                    return;
                }
                final SeekBar seekbar = (SeekBar) root.findViewById(R.id.seekBar);
                if (seekbar == null) {
                    Log.w(TAG, "setPlayingProgress() cannot find SeekBar:seekbar");
                    return;
                }
                final float ratio = progress;
                int value = ((Float) (ratio * (float) seekbar.getMax())).intValue();
                seekbar.setProgress(value);
            }
        });
    }


    /**
     * Updates that arrive while seeking is true are dropped, not queued.
     */
    @JavascriptInterface
    public void setCurrentPositionText(final String text) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (seeking) return;
                currentPositionText = text;
                updateCurrentPositionText2();
            }
        });
    }

    /**
     * Stored directly on the bridge thread; a non-numeric value throws NumberFormatException to
     * the caller.
     */
    @JavascriptInterface
    public void setDuration(final String duration) {
        this.duration = Integer.parseInt(duration);
    }

    @JavascriptInterface
    public void setDurationText(final String text) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                durationText = text;
                updateDurationText2();
            }
        });
    }

    /**
     * Unlike setPlayitemInfo, this only moves the index; bad input is logged and ignored.
     */
    @JavascriptInterface
    public void setCurrentIndex(String currentIndex) {
        try {
            int index = Integer.parseInt(currentIndex);
            setCurrentItemIndex(index);
        } catch (Exception e) {
            Log.e(TAG, "setCurrentIndex", e);
        }
    }

    @JavascriptInterface
    public void setPlaybackStatus(String status) {
        // Passes the state string unchanged to the control panel, if one exists.
        final MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            mcp.setPlayState(status);
        }
    }

    @JavascriptInterface
    public void setRepeatState(String repeatString, int repeatState) {
        // Fields are set on the bridge thread, then navigation is recomputed on the UI thread;
        // Boolean.parseBoolean gives true only for "true", ignoring case.
        repeat = Boolean.parseBoolean(repeatString);
        this.repeatState = repeatState;
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                updateMusicNavigation();
            }
        });
        final MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            // Values are copied before posting, so the updater sees this call's state even if
            // another call changes the fields.
            final boolean repeat = MusicPlayerLayout.this.repeat;
            final int currentRepeatState = MusicPlayerLayout.this.repeatState;
            HufHost.runOnUiThread(mcp.host, new RepeatUpdater(mcp, currentRepeatState, repeat));
        }
    }

    @JavascriptInterface
    public void setShuffleState(String shuffle) {
        // Same pattern as setRepeatState, for the shuffle flag.
        this.shuffle = Boolean.parseBoolean(shuffle);
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                updateMusicNavigation();
            }
        });
        final MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            final boolean shuffleState = MusicPlayerLayout.this.shuffle;
            HufHost.runOnUiThread(mcp.host, new ShuffleUpdater(mcp, shuffleState));
        }
    }

    @JavascriptInterface
    public void setVolume(String volume) {
        // Parses only when a control panel exists; otherwise the string is ignored.
        final MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            int v = Integer.parseInt(volume);
            mcp.setVolume(Integer.valueOf(v));
        }
    }

    @JavascriptInterface
    public void setVolume(int volume) {
        // Called by the volume gesture with a level already clamped to [0, volumeCap].
        final MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
        if (mcp != null) {
            mcp.setVolume(Integer.valueOf(volume));
        }
    }

    /**
     * Returns null only for an empty path or a null context; when decoding fails it falls back to
     * a bundled default image, so other callers still get a bitmap.
     */
    public static Bitmap getBitmapWithPath(Context context, String path) {
        Bitmap ret = null;
        if (TextUtils.isEmpty(path) || context == null)
            return ret;
        // Remote files are downloaded first.
        if (path.startsWith("http")) {
            File f = HttpClientFactory.downloadFile(context, path, DownloadMediaType.THUMBNAIL, null);
            if (f != null && f.exists())
                path = f.getPath();
        }
        // Decodes near 300 px using the configured sample size, then crops to a 300 px square and
        // frees the intermediate bitmap.
        Bitmap input2 = BitmapUtil.decodeSampledBitmapFromUri(path, 300, 300, context.getResources().getInteger(R.integer.BitmapSampleSize));
        if (input2 != null) {
            ret = BitmapUtil.cropSquare(input2, 300);
            input2.recycle();
        } else {
            ret = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_to_def_music);
        }
        return ret;
    }

    /**
     * Wraps to the last entry only with repeat on: with 5 entries, index 0 becomes 4; without
     * repeat, index 0 stays. Only the local index changes here.
     */
    public void switchToPreviousItem() {
        if (currentIndex.get() > 0) {
            currentIndex.decrementAndGet();
        } else if (repeat) {
            setCurrentItemIndex(albumArtUris.size() - 1);
        }
        Log.v(TAG, "Prev: " + currentIndex.get());
    }

    /**
     * Mirror of the previous method: the last index wraps to 0 with repeat on, and otherwise
     * stays.
     */
    @JavascriptInterface
    public void switchToNextItem() {
        if (currentIndex.get() < albumArtUris.size() - 1) {
            currentIndex.incrementAndGet();
        } else if (repeat) {
            setCurrentItemIndex(0);
        }
        Log.v(TAG, "Next: " + currentIndex.get());
    }

    /**
     * INVISIBLE keeps the label's space; the choice is recorded even when the root is missing, so
     * postConfigChanged can apply it later.
     */
    @JavascriptInterface
    public void showHideAlbum(final boolean visible) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                int visibility = visible ? View.VISIBLE : View.INVISIBLE;
                final View root = getRootView();
                if (root != null) {
                    final TextView textViewAlbum = (TextView) root.findViewById(R.id.textViewAlbum);
                    textViewAlbum.setVisibility(visibility);
                }
                viewVisibilities.put(R.id.textViewAlbum, visibility);
            }
        });
    }

    /**
     * Fades the volume overlay in over 500 ms and schedules a hide check 200 ms later; that check
     * does nothing while volumeGesture is set, so the overlay stays for the whole drag.
     */
    Runnable showVolumeMsg = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            anim.setZAdjustment(Animation.ZORDER_TOP);
            volumeMsgLayer.clearAnimation();
            volumeMsgLayer.startAnimation(anim);
            volumeMsgLayer.setVisibility(View.VISIBLE);
            mHufHost.getHandler().postDelayed(hideVolumeMsg, 200);
        }
    };

    /**
     * Skipped while the finger is still in a volume gesture; ACTION_UP posts it again after
     * clearing the flag.
     */
    Runnable hideVolumeMsg = new Runnable() {
        @Override
        public void run() {
            if (volumeGesture)
                return;
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setZAdjustment(Animation.ZORDER_TOP);
            volumeMsgLayer.clearAnimation();
            volumeMsgLayer.startAnimation(anim);
            volumeMsgLayer.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Same as showVolumeMsg, for the seek overlay.
     */
    Runnable showSeekMsg = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            anim.setZAdjustment(Animation.ZORDER_TOP);
            seekMsgLayer.clearAnimation();
            seekMsgLayer.startAnimation(anim);
            seekMsgLayer.setVisibility(View.VISIBLE);
            mHufHost.getHandler().postDelayed(hideSeekMsg, 200);
        }
    };

    /**
     * Skipped while seekGesture is set; ACTION_UP posts it again after clearing the flag.
     */
    Runnable hideSeekMsg = new Runnable() {
        @Override
        public void run() {
            if (seekGesture)
                return;
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setZAdjustment(Animation.ZORDER_TOP);
            seekMsgLayer.clearAnimation();
            seekMsgLayer.startAnimation(anim);
            seekMsgLayer.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Each resume asks the page script to refresh the shown volume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHufHost != null) {
            HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
        }
    }

    /**
     * Moves the local index before passing the key on to the base class.
     */
    @Override
    public void onMediaKeyPrevious() {
        this.switchToPreviousItem();
        super.onMediaKeyPrevious();
    }

    @Override
    public void onMediaKeyNext() {
        this.switchToNextItem();
        super.onMediaKeyNext();
    }

    /**
     * Returns 0 when there is no player.
     */
    final int getTotalDuration() {
        return (audioPlayer == null) ? 0 : audioPlayer.getTotalDuration();
    }

    /**
     * Applies the latest loading flag; posting it several times does no harm, because it reads the
     * field when it runs.
     */
    protected Runnable loadingUpdater = new Runnable() {
        @Override
        public void run() {
            if (loadingLayer != null) {
                loadingLayer.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    };

    @JavascriptInterface
    public void showHideLoading(boolean show) {
        loading = show;
        mHufHost.runOnUiThread(loadingUpdater);
    }

    /**
     * Returns false when there is no player.
     */
    @JavascriptInterface
    public boolean isHttpPlayback() {
        return (audioPlayer == null) ? false : audioPlayer.isHttpPlayback();
    }

    /**
     * Only logs and passes the index on to the layout manager.
     */
    @JavascriptInterface
    public void setLastSongPlaybackIndex(int playbackIndex) {
        Log.i(TAG, "setLastSongPlayed index: " + playbackIndex + " called from JS");
        getLayoutManager().setLastSongPlaybackIndex(playbackIndex);
    }

    @JavascriptInterface
    public void setLastSongIndexByAlbumOrArtist(int index) {
        Log.i(TAG, "setLastSongPlayed index by album: " + index + " called from JS");
        getLayoutManager().setLastSongPlayedIndexByAlbumOrArtist(index);
    }

    /**
     * Turns the cast helper back on without a full activate.
     */
    public void activateCast() {
        castHelper.activate();
    }
}
