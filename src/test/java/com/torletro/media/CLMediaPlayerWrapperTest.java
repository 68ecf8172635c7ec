/*
 * These tests drive the media player wrapper end to end under Robolectric. The first registers a
 * local file with the shadow media player, puts a SubRip file beside it and prepares against a
 * video view whose fake surface is created by hand. It then starts, seeks and plays to the end,
 * recording listener callbacks in the order they fire. The second reinitialises one wrapper on
 * different containers and checks which ones expose the AdvancedPlayer extra interface.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.video.CLVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CLMediaPlayerWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the content as UTF-8 bytes into dir/name and returns the file. The try-with-resources
     * closes the stream first, so the bytes are on disk before any caller opens the file.
     */
    private File file(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void playsAFileOpenedAsTheVideoPlayerOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = tmp.newFolder("movies");
        File movie = file(dir, "movie.mp4", "not really a movie");
        file(dir, "movie.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        Uri uri = Uri.fromFile(movie);
        // Gives this data source a 10000 ms duration and no preparation delay, so the shadow
        // player accepts the URI. That duration is the 10000 that "prepared 10000" later asserts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(10000, 0));

        // All three listeners append here, so the asserts check which callbacks fired and also
        // their order.
        final List<String> events = new ArrayList<>();
        CLMediaPlayerWrapper mp = CLMediaPlayerWrapper.createInstance();
        mp.init(movie.getPath(), new HashMap<String, String>());
        mp.setOnPreparedListener(p -> events.add("prepared " + p.getDuration()));
        mp.setOnSeekCompleteListener(p -> events.add("seek " + p.getCurrentPosition()));
        mp.setOnCompletionListener(p -> events.add("completion"));
        mp.setDataSource(context, uri);
        CLVideoView view = new CLVideoView(context);
        mp.setVideoView(view);
        // Only the directory is passed here. The one timed-text track asserted below shows that
        // movie.srt is found from it.
        mp.addTimedTextSource(dir.getPath(), null);
        mp.prepareAsync();

        // The prepare waits for the surface, and onPrepared for the subtitles being loaded.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getSurfaceHolder();
        // The loop iterates over a copy, so a callback that adds or removes holder callbacks while
        // running cannot throw ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Polls at most 50 times, 20 ms apart, which is about a second of real time, idling the
        // main looper on each pass. It stops at the first recorded event, so a prepare that never
        // completes fails the assert below instead of hanging.
        for (int i = 0; i < 50 && events.isEmpty(); ++i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("prepared 10000"), events);
        assertEquals(1, mp.getTimedTextTrackInfo().size());

        mp.start();
        assertTrue(mp.isPlaying());
        // The first idle delivers the seek completion at 4000. Advancing the clock 7 s then passes
        // the end: 4000 + 7000 = 11000 is more than the 10000 ms duration, so completion fires and
        // playback stops.
        mp.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertEquals(List.of("prepared 10000", "seek 4000", "completion"), events);
        assertFalse(mp.isPlaying());
        mp.release();
        // After release the position reads 0.
        assertEquals(0, mp.getCurrentPosition());
    }

    @Test
    public void choosesTheEngineByContainer() throws Exception {
        File dir = tmp.newFolder("other");
        CLMediaPlayerWrapper mp = CLMediaPlayerWrapper.createInstance();

        // The same instance is reinitialised each time. Here an mkv path yields an AdvancedPlayer,
        // while the mp4 below yields none.
        mp.init(file(dir, "clip.mkv", "x").getPath(), new HashMap<String, String>());
        assertNotNull(mp.getExtraInterface(AdvancedPlayer.class));

        mp.init(file(dir, "clip.mp4", "x").getPath(), new HashMap<String, String>());
        assertNull(mp.getExtraInterface(AdvancedPlayer.class));

        mp.init(CLMediaPlayerWrapper.Engine.DVD, dir.getPath());
        assertNull("DVD playback is not in this build", mp.getExtraInterface(AdvancedPlayer.class));
        mp.release();
    }
}
