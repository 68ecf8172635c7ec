package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageWebView;
import com.torletro.huf4android.Start;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.AudioPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playing music: MainPage started with MusicService bound, and the page's part (calls on
 * HUFPALAUDIOPLAYER) played here. Songs come from a media server on this machine, which the
 * service plays on the platform MediaPlayer (Robolectric's, given each song's media info).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MusicTest {
    MainPage page;
    AudioPlayer player;
    MusicService service;

    /** A song the server has, as the page queues it ("url*title*type*uri*extra"); known songs get their media info. */
    static String song(String name, int ms) {
        String url = "http://127.0.0.1:9/music/" + name;
        if (ms > 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                    new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        return url + "*remote*audio*" + url + "*" + name;
    }

    @Before
    public void startMainPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Start.device();
        // The music service the system binds, kept to look at its player.
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), service.onBind(null));
        PageWebView.scripts.clear();
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        ShadowLooper.idleMainLooper();
        player = (AudioPlayer) page.getJavaScriptInterface("HUFPALAUDIOPLAYER");
    }

    /** The AudioPlayer callbacks the page was sent since the last look, in order, without their quotes. */
    static List<String> told() {
        List<String> calls = new ArrayList<>();
        for (String script : PageWebView.scripts) {
            if (script.contains("huf.pal.AudioPlayer.") && !script.contains("onTimerNotifiyPlayingPos")) {
                calls.add(script.substring(script.indexOf("AudioPlayer.") + 12, script.indexOf(";}catch")).replace("\"", ""));
            }
        }
        PageWebView.scripts.clear();
        return calls;
    }

    /** Whether the service's player has the song as its source and is playing it. */
    boolean playing(String name) {
        return shadowOf(service.mediaPlayer).getDataSource().equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://127.0.0.1:9/music/" + name))) && service.mediaPlayer.isPlaying();
    }

    @Test
    public void pageQueuesThreeSongsPlaysNextSeeksAndTheLastEnds() throws Exception {
        player.setUriList(new String[] { song("one.mp3", 4000), song("two.mp3", 5000), song("three.mp3", 6000) });
        player.enableNotifiyPlayingPosTimer(500);
        assertEquals(List.of("onPlayIndexChange(0)"), told());

        assertTrue(player.play());
        ShadowLooper.idleMainLooper();
        assertTrue(playing("one.mp3"));
        assertEquals(List.of("onStatusChange(Preparing)", "onStatusChange(Prepared to start)", "onPrepareNotify(onPrepared)",
                "onStatusChange(Playing)", "onSeekCompletion(onSeekComplete)"), told());
        assertEquals(4000, player.getTotalDuration());
        assertEquals(1357, shadowOf(service).getLastForegroundNotificationId());

        // Next, as the page does it: stop, then play the following entry.
        assertTrue(player.stop());
        assertTrue(player.play(1));
        ShadowLooper.idleMainLooper();
        assertTrue(playing("two.mp3"));
        assertEquals(List.of("onStatusChange(Stopped)", "onStatusChange(Preparing)", "onPlayIndexChange(1)", "onStatusChange(Prepared to start)",
                "onPrepareNotify(onPrepared)", "onStatusChange(Playing)", "onSeekCompletion(onSeekComplete)"), told());

        // A second on, the page hears the position from the timer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertTrue(PageWebView.scripts.toString().contains("onTimerNotifiyPlayingPos(\"1000\",\"5000\")"));
        assertTrue(player.seek(3000));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onSeekCompletion(onSeekComplete)"), told());
        assertEquals(3000, player.getCurrentPos());

        // The last song plays to its end; with repeat off the page plays nothing more.
        player.stop();
        player.play(2);
        ShadowLooper.idleMainLooper();
        told();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(List.of("onStatusChange(Stopped)", "onPlayCompletion(onCompletion)"), told());
        assertFalse(service.mediaPlayer.isPlaying());
        assertFalse(player.isRunning());
    }

    @Test
    public void aSongThatFailsToOpenIsReportedAndTheNextPlays() {
        player.setUriList(new String[] { song("gone.mp3", 0), song("two.mp3", 5000) });
        told();
        player.play();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onPlaybackError(Playback fail)"), told());
        assertFalse(player.isRunning());
        // The page goes on to the next entry.
        assertTrue(player.play(1));
        ShadowLooper.idleMainLooper();
        assertTrue(playing("two.mp3"));

        // While extra formats are off, a listed one is refused and an entry without an extra plays.
        ApplicationPreferences.getInstance(page).setMusicExtraFormat("ape,dsf");
        player.stop();
        String three = song("three.mp3", 5000);
        player.setUriList(new String[] { song("four.ape", 5000), three.substring(0, three.lastIndexOf('*')) });
        told();
        player.play();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onPlaybackError(Playback fail)"), told());
        assertTrue(player.play(1));
        ShadowLooper.idleMainLooper();
        assertTrue(playing("three.mp3"));
    }

    @Test
    public void headsetUnplugAndACallPause() {
        player.setUriList(new String[] { song("one.mp3", 4000) });
        player.play();
        ShadowLooper.idleMainLooper();
        told();
        page.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onStatusChange(Paused)"), told());
        assertFalse(service.mediaPlayer.isPlaying());
        assertTrue(player.resume());
        assertEquals("Playing", player.getCurStatus());
        assertTrue(service.mediaPlayer.isPlaying());

        // A call takes the audio focus for a while; playback goes on when it is given back.
        player.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.mediaPlayer.isPlaying());
        player.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void anEqualizerPresetMovesTheSongToTheEqualizingEngineWhereItWas() {
        player.setUriList(new String[] { song("one.mp3", 4000) });
        player.play();
        ShadowLooper.idleMainLooper();
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView("MusicPlayer");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        page.findViewById(R.id.btnEqualizer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        assertEquals(2, AudioPreferences.getInstance(page).getEuqalizerSetting());
        // The song is to go on from where it was, on the equalizing engine.
        assertTrue(service.pendingSeekPosition >= 1500 && service.pendingSeekPosition < 2000);
        assertEquals(null, service.mediaPlayer);
        assertTrue(service.useCustomEngine);
    }

    @Test
    public void equalizerChangeRightAfterTheEngineFlagMovesDoesNotThrow() throws Exception {
        IAudioService binder = ServicePlayerStub.asInterface(service.onBind(null));
        long[] bands = { 0 };
        float[] amps = { 50f };
        // The flag moves to the custom engine while only the stock player was made.
        binder.createPlayer(true);
        binder.setUseCustomEngine(true);
        binder.setEqualizer(bands, amps, 0f, false);
        // And back to the stock player while only the custom one was made.
        binder.selectEngine(true);
        binder.createPlayer(false);
        binder.setUseCustomEngine(false);
        binder.setEqualizer(bands, amps, 0f, false);
        ShadowLooper.idleMainLooper();
        assertTrue(service.useCustomEngine);
    }
}
