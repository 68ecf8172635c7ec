/*
 * Tests the video player activity as MainPage opens it, with the test standing in for
 * VideoPlayer.html. open() has MainPage's page ask HUFPALCORE to play a file, takes the started
 * intent and builds VideoPlayerController from it. It then finishes the page load and checks the
 * setup script. Tests call the controller's page-facing methods and run the fake surface callbacks
 * and the main looper until playback starts. They then check the exact script strings the
 * controller evaluated, which call() builds. ShadowMediaPlayer media info registered per file
 * supplies durations and scheduled errors. Every built activity is kept in opened and destroyed
 * after the test.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletro.dms.access.NativeBridge;
import com.torletro.dms.spark.util.NetworkUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageWebView;
import com.torletro.huf4android.Start;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedTextDriver;
import com.torletro.player.PlayerState;
import com.torletro.player.VideoPlayer;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;
import com.torletro.util.cast.CastMainActivity;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The video player as MainPage's page opens it; VideoPlayer.html's part is played here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class VideoPlayerTest {
    /**
     * Created on the first open of a test and reused, so a later open and receiveResult go through
     * the same MainPage.
     */
    private MainPage main;
    private final List<ActivityController<VideoPlayerController>> opened = new ArrayList<>();

    @Before
    public void clearScripts() {
        // The scripts list is static and shared, so it is emptied before each test.
        PageWebView.scripts.clear();
    }

    /** Destroying each player stops its position thread. */
    @After
    public void destroyPlayers() {
        for (ActivityController<VideoPlayerController> controller : opened) controller.destroy();
    }

    /** A video file on storage that the media player knows as a clip of the given length. */
    private static File movie(String name, int duration) throws Exception {
        // Files go under Movies on external storage, and their text content is never played: the
        // shadow media player uses the registered info instead.
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("video " + name).getBytes("UTF-8"));
        }
        // Registers a duration in milliseconds and a preparation delay of 0 under the file's URI
        // data source; a later registration for the same source replaces it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return file;
    }

    /** The page asks HUFPALCORE to play the item; the intent MainPage starts for result 101. */
    private VideoPlayerController open(File file) throws Exception {
        if (main == null) {
            Start.device();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            // Setup runs create, start and resume, so the WebView and its interfaces exist before
            // playVideo is called.
            main = Robolectric.buildActivity(MainPage.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        }
        WebView web = web(main);
        ((HufPalCore) shadowOf(web).getJavascriptInterface("HUFPALCORE"))
                .playVideo(new JSONObject().put("mediaResource", file.getPath()).toString());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 101 is the request code MainPage uses for the player; receiveResult later relies on this
        // result path.
        assertEquals(101, started.requestCode);
        // Kept in opened so the activity is destroyed after the test.
        opened.add(Robolectric.buildActivity(VideoPlayerController.class, started.intent).setup());
        VideoPlayerController vpc = opened.get(opened.size() - 1).get();
        WebView page = web(vpc);
        assertEquals("file:///android_asset/VideoPlayer.html", shadowOf(page).getLastLoadedUrl());
        // The page loads and is set up with the item it was opened with.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The script itself is the failure message; it must start the page setup and name the
        // file.
        assertTrue(js(vpc), js(vpc).startsWith("javascript:try{huf.setupPage(") && js(vpc).contains(file.getName()));
        return vpc;
    }

    /** The surface comes up and the main looper runs until the player has prepared. */
    private static void prepare(VideoPlayerController vpc) throws Exception {
        // Runs queued main-thread work first, so the view's surface callbacks are registered
        // before they are fired.
        idle();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) vpc.videoView.getSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks can't disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Polls up to 150 times, 20 ms apart (about three seconds), until the player reports
        // PLAYING; callers assert the state afterwards.
        for (int i = 0; i < 150 && vpc.getCurState() != PlayerState.PLAYING; ++i) {
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's WebView (HufHost keeps it out of the view tree). */
    private static WebView web(HufHost host) throws Exception {
        // mWebView is private in HufHost, so reflection reads it.
        Field field = HufHost.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(host);
    }

    private static String js(HufHost vpc) throws Exception {
        // The last script the activity's WebView evaluated, compared as an exact string.
        return shadowOf(web(vpc)).getLastEvaluatedJavascript();
    }

    @Test
    public void playsSeeksAndResumesWhereItWasLeft() throws Exception {
        File file = movie("trip.mp4", 600000);
        VideoPlayerController vpc = open(file);
        // Checks that each interface the page needs is registered on the player's WebView.
        for (String name : new String[] { "HUFPIPEMANAGER", "HUFPALSYSUTIL", "HUFPIPECONTROLLER", "HUFANDROIDPROFILE",
                "HUFPREFERENCESVIDEO", "HufUPnPDMSPlugin" }) {
            assertNotNull(name, shadowOf(web(vpc)).getJavascriptInterface(name));
        }
        // The page-facing interface is the controller activity itself.
        VideoPlayerController page = (VideoPlayerController) vpc.getJavaScriptInterface("HUFVIDEOCONTROLLER");
        // The fourth argument is the start point; -1 here, and the saved point on the second
        // start.
        page.playVideo(file.getPath(), file.getPath(), "", -1, "false", "false", "", "");
        prepare(vpc);
        assertEquals(PlayerState.PLAYING, vpc.getCurState());
        // On failure the message lists every script sent.
        assertTrue(PageWebView.scripts.toString(), PageWebView.scripts.contains(call("huf.pal.VideoPlayer.onPrepared")));
        assertTrue(PageWebView.scripts.contains(call("huf.pal.VideoPlayer.onStatusChange", "PLAYING")));

        // 240000 ms is four minutes into the ten-minute clip; the page and the media player must
        // both report it.
        page.seekTo(240000);
        idle();
        assertEquals(240000, page.getPosition());
        assertEquals(240000, vpc.player.mediaPlayer.getCurrentPosition());
        assertEquals(call("huf.pal.VideoPlayer.onSeekComplete"), js(vpc));

        // Back: the player stops and saves where it was, the page pops the activity.
        vpc.onBackPressed();
        idle();
        assertTrue(PageWebView.scripts.contains(call("huf.pal.popHostActivity")));
        ((HufPalCore) vpc.getJavaScriptInterface("HUFPALCORE")).popHostActivity();
        assertTrue(vpc.isFinishing());
        VideoPositionPreferences prefs = VideoPositionPreferences.getInstance(vpc);
        // The resume key is the path with the file length appended; trip.mp4 holds the 14 bytes
        // "video trip.mp4", so the key ends in trip.mp414.
        long resume = prefs.getResumePoint(file.getPath() + file.length());
        assertEquals(240000, resume);
        // Hands the finished player's result back to MainPage, which passes it on to its page.
        shadowOf(main).receiveResult(vpc.getIntent(), shadowOf(vpc).getResultCode(), null);
        assertEquals(call("HUFPALNATIVECALLBACK", "_onVideoPlayerFinish"), js(main));

        // The second start: the page passes the saved point, and playback goes on from there.
        vpc = open(file);
        page = (VideoPlayerController) vpc.getJavaScriptInterface("HUFVIDEOCONTROLLER");
        // The saved point goes in as the start position with "true" as the next argument.
        page.playVideo(file.getPath(), file.getPath(), "", (int) resume, "true", "false", "", "");
        prepare(vpc);
        // Waits up to five seconds, in 100 ms steps, for playback to reach the saved point.
        for (int i = 0; i < 50 && vpc.player.mediaPlayer.getCurrentPosition() < 240000; ++i) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(240000, vpc.player.mediaPlayer.getCurrentPosition());
    }

    /** The platform player's engine (CONFIG_CLMEDIAPLAYER "0") opens files on its CommandThread. */
    @Test
    public void thePlatformEnginesCommandThreadOpensWithTheDataHeader() throws Exception {
        File file = movie("guarded.mp4", 600000);
        VideoPlayerController vpc = open(file);
        // A fresh player on the platform engine takes over the existing player's listener and
        // video view, so its events and surface reach the same controller.
        VideoPlayer player = new VideoPlayer(vpc, CLMediaPlayerWrapper.Engine.ANDROID_PLAYER);
        player.listener = vpc.player.listener;
        player.videoView = vpc.player.videoView;
        vpc.player = player;
        vpc.playVideo(file.getPath(), file.getPath(), "", -1, "false", "false", "", "CL-Content-Type=video/mp4");
        // The command thread opens the file and hands it on to the UI thread.
        for (int i = 0; i < 100 && player.dataUri == null; ++i) {
            Thread.sleep(20);
            idle();
        }
        prepare(vpc);
        assertEquals(PlayerState.PLAYING, vpc.getCurState());
        // The last playVideo argument is stored as the data header.
        assertEquals("CL-Content-Type=video/mp4", player.dataHeader);
    }

    /** The page plays the file from its start. */
    private VideoPlayerController playing(File file) throws Exception {
        VideoPlayerController vpc = open(file);
        // A start point of -1, as the page passes it for a fresh start.
        vpc.playVideo(file.getPath(), file.getPath(), "", -1, "false", "false", "", "");
        prepare(vpc);
        assertEquals(PlayerState.PLAYING, vpc.getCurState());
        return vpc;
    }

    private static int count(String script) {
        // Counts exact copies, so a repeated call to the page shows as a count above one.
        return Collections.frequency(PageWebView.scripts, script);
    }

    @Test
    public void completionAsksThePageForTheNextItemOnce() throws Exception {
        VideoPlayerController vpc = playing(movie("short.mp4", 10000));
        // Moves the looper clock 11 seconds, past the end of the 10-second clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The position thread, which also watches for the end, gets time to look.
        Thread.sleep(700);
        idle();
        assertEquals(PlayerState.PLAYBACK_COMPLETED, vpc.getCurState());
        // Completion and the request for the next item must each reach the page once.
        assertEquals(1, count(call("huf.pal.VideoPlayer.onCompletion")));
        assertEquals(1, count(call("huf.pal.VideoPlayer.Next", "1", "true")));
    }

    @Test
    public void errorsReachThePageWithTheirCode() throws Exception {
        File file = movie("broken.mp4", 600000);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
        // Schedules a server-died error two seconds into playback.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Replaces the info movie() registered for this file, so the error takes effect.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
        VideoPlayerController vpc = playing(file);
        // Three seconds passes the two-second error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(PageWebView.scripts.contains(call("huf.pal.VideoPlayer.onError", "10002")));
        assertFalse(vpc.isPlaying());
        // The player completes after the error; the page is not asked for the next item.
        assertEquals(call("huf.pal.VideoPlayer.onCompletion"), js(vpc));
        assertEquals(0, count(call("huf.pal.VideoPlayer.Next", "1", "true")));

        // An audio stream the engine cannot decode: the user is told, the video goes on.
        file = movie("dts.mp4", 600000);
        info = new ShadowMediaPlayer.MediaInfo(600000, 0);
        // An error with code 5203 one second in; the player is expected to keep playing.
        info.scheduleErrorAtOffset(1000, 5203, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
        vpc = playing(file);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The toast text is the first child of the toast's view.
        assertEquals(vpc.getString(R.string.audio_not_support), ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
        assertEquals(PlayerState.PLAYING, vpc.getCurState());

        // A format left out by the settings is not opened; a file without an extension is.
        ApplicationPreferences.getInstance(vpc).setVideoExtraFormat("mkv,avi");
        // A file with no extension still plays to PLAYING inside playing().
        playing(movie("clip", 600000));
        File mkv = movie("film.mkv", 600000);
        // Played on the same controller as dts.mp4, so the script checked is that activity's last
        // one.
        vpc.playVideo(mkv.getPath(), mkv.getPath(), "", -1, "false", "false", "", "");
        idle();
        assertEquals(call("huf.pal.VideoPlayer.onError", "10001"), js(vpc));
        assertEquals(PlayerState.ERROR, vpc.getCurState());
    }

    private static List<Boolean> subtitlesShown(VideoPlayerController vpc) {
        List<Boolean> shown = new ArrayList<>();
        // One entry per timed-text track, in track order, true where the track is selected.
        for (Object track : vpc.player.mediaPlayer.getTimedTextTrackInfo()) {
            shown.add(((CLTimedTextDriver.TimedTextTrackInfo) track).isSelected());
        }
        return shown;
    }

    @Test
    public void subtitleMenuShowsOnlyTheChosenTrack() throws Exception {
        File file = movie("talk.mp4", 600000);
        // Two subtitle files named after the video's base name sit beside it.
        for (String name : new String[] { "talk.en.srt", "talk.fr.srt" }) {
            try (FileOutputStream out = new FileOutputStream(new File(file.getParentFile(), name))) {
                out.write("1\n00:00:01,000 --> 00:00:05,000\nHello\n".getBytes("UTF-8"));
            }
        }
        VideoPlayerController vpc = playing(file);
        vpc.clickMenuButton(null);
        RadioGroup menu = (RadioGroup) vpc.findViewById(R.id.RadioGroupSubtitles);
        List<RadioButton> choices = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Only the radio buttons count; other children of the group are skipped.
            if (menu.getChildAt(i) instanceof RadioButton) choices.add((RadioButton) menu.getChildAt(i));
        }
        // One choice per subtitle file, with None last.
        assertEquals(3, choices.size());
        assertTrue("nothing chosen yet: None", choices.get(2).isChecked());

        // Checking a choice selects exactly its track; None leaves no track selected.
        choices.get(0).setChecked(true);
        assertEquals(List.of(true, false), subtitlesShown(vpc));
        choices.get(1).setChecked(true);
        assertEquals(List.of(false, true), subtitlesShown(vpc));
        choices.get(2).setChecked(true);
        assertEquals(List.of(false, false), subtitlesShown(vpc));
    }

    private static void touch(View view, int action, float x) {
        // A single-pointer event at x with y fixed at 200 and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
    }

    /** A swipe across the video: down, after the given real time the moves that make it a seek, up. */
    private static void swipe(View layer, long millis, float distance) throws Exception {
        touch(layer, MotionEvent.ACTION_DOWN, 100);
        // Real time passes between down and the moves, so the gesture's speed comes from the wall
        // clock.
        Thread.sleep(millis);
        // Four moves, all to the same point, one distance from the start.
        for (int i = 0; i < 4; i++) touch(layer, MotionEvent.ACTION_MOVE, 100 + distance);
        idle();
        touch(layer, MotionEvent.ACTION_UP, 100 + distance);
        idle();
    }

    @Test
    public void aSwipeSeeksASecondAStepOrTwoWhenFastAndPlaysOn() throws Exception {
        VideoPlayerController vpc = playing(movie("walk.mp4", 600000));
        View layer = vpc.findViewById(R.id.layerTouch);
        int step = vpc.seekStepPixels;
        vpc.pauseVideo();
        idle();
        // The page, told of the pause, shows the play button.
        vpc.togglePlayPause(true);
        // Five steps in 0.3 s, slower than half the screen width a second: a second each.
        int from = vpc.getPosition();
        // Five steps at a slow speed seek a second each: from plus 5000 ms.
        swipe(layer, 300, 5 * step);
        assertEquals(from + 5000, vpc.player.mediaPlayer.getCurrentPosition());
        // Faster: two seconds a step.
        swipe(layer, 20, 20 * step);
        assertEquals(from + 45000, vpc.player.mediaPlayer.getCurrentPosition());
        // Swipes made while paused leave the player paused.
        assertEquals(PlayerState.PAUSED, vpc.getCurState());

        // A swipe while playing pauses for the seek and plays on when the finger is lifted.
        vpc.playPauseVideo();
        idle();
        vpc.togglePlayPause(false);
        // A backward swipe while playing; playback resumes on lift.
        swipe(layer, 20, -20 * step);
        assertEquals(PlayerState.PLAYING, vpc.getCurState());
    }

    private static String text(View ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    @Test
    public void mainBarFollowsListPauseAndPositionAndCastOpensTheCastActivity() throws Exception {
        File file = movie("party.mp4", 600000);
        Start.mediaStore(file.getPath());
        VideoPlayerController vpc = playing(file);
        View ui = vpc.playerUiView;
        // The page tells how many videos its list holds: with one there is nothing to skip to.
        vpc.updateVideoCount(1);
        // With one video in the list, Next is disabled; with two, both Next and Previous are
        // enabled.
        assertFalse(ui.findViewById(R.id.ImageButtonNext).isEnabled());
        vpc.updateVideoCount(2);
        assertTrue(ui.findViewById(R.id.ImageButtonNext).isEnabled());
        assertTrue(ui.findViewById(R.id.ImageButtonPrevious).isEnabled());

        // Paused: the page, told the new state, has the play button shown in place of pause.
        vpc.pauseVideo();
        idle();
        assertTrue(PageWebView.scripts.contains(call("huf.pal.VideoPlayer.onStatusChange", "PAUSED")));
        // The page, told of the pause, calls togglePlayPause(true), which shows the play button
        // and hides the pause button.
        vpc.togglePlayPause(true);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.ImageButtonPlay).getVisibility());
        assertEquals(View.GONE, ui.findViewById(R.id.ImageButtonPause).getVisibility());

        // The page passes the position on: the main bar's labels and seek bar follow it.
        vpc.seekTo(150000);
        idle();
        vpc.setTime(MediaUtils.formatDuration(vpc.getDuration()), MediaUtils.formatDuration(vpc.getPosition()),
                String.valueOf(vpc.getPosition() / (double) vpc.getDuration()));
        idle();
        assertEquals("02:30", text(ui, R.id.textViewCurrent));
        assertEquals("10:00", text(ui, R.id.textViewDuration));
        // The seek bar shows the ratio of 0.25 as progress 25.
        assertEquals(25, vpc.seekBar.getProgress());

        // With sharing on, the cast icon hands the server's URL for the video to the cast activity.
        NetworkUtils.cachedAddress = "127.0.0.1";
        NativeBridge dms = (NativeBridge) vpc.getJavaScriptInterface("HufUPnPDMSPlugin");
        try {
            dms.callNativeUPnPMethod("startDMS", "[\"Phone\",\"onDms\"]");
            // The start callback's text must report success before the cast icon is clicked.
            assertTrue(PageWebView.told("onDms(\"DMS Start\"").contains("Success"));
            vpc.findViewById(R.id.imgCast).performClick();
            ShadowActivity.IntentForResult cast = shadowOf(vpc).getNextStartedActivityForResult();
            // The cast activity is started for result with request code 110.
            assertEquals(110, cast.requestCode);
            assertEquals(CastMainActivity.class.getName(), cast.intent.getComponent().getClassName());
            String url = cast.intent.getStringExtra("playToUrl");
            assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains(".mp4"));
            // The cast activity gets the same 25 progress the seek bar shows.
            assertEquals(25, cast.intent.getIntExtra("progress", -1));
        } finally {
            // Stops the server, waits for its stop callback and then uninitialises it, even if an
            // assertion failed.
            dms.callNativeUPnPMethod("stopDMS", "[]");
            PageWebView.told("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI(\"DMS Stop\"");
            dms.callNativeUPnPMethod("uninit", "[]");
            // Reset so later tests don't see the loopback address.
            NetworkUtils.cachedAddress = "";
        }
    }

    static String call(String function, String... args) {
        // Builds the exact wrapped call the controller evaluates: call("huf.pal.VideoPlayer.Next",
        // "1", "true") gives
        // javascript:try{huf.pal.VideoPlayer.Next("1","true");}catch(e){console.log(e)}.
        StringBuilder s = new StringBuilder("javascript:try{" + function + "(");
        // Each argument is quoted, with a comma before every one after the first; with no
        // arguments the call is just f().
        for (int i = 0; i < args.length; i++) s.append(i == 0 ? "\"" : ",\"").append(args[i]).append("\"");
        return s.append(");}catch(e){console.log(e)}").toString();
    }
}
