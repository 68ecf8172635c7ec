/*
 * Drives the music player screen of a Robolectric-built main page, with PageWebView installed as a
 * shadow so scripts meant for the page land in its static scripts list. Setup pushes the player
 * view, loads three songs, selects the last one, drains the main looper and empties that list.
 * Each test then changes repeat or shuffle state, idles the looper so the button updates run, and
 * checks enabled or selected flags, the repeat icon or the current index. The last test sends
 * media-button intents and a notification intent and reads which page scripts they queued.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.torletro.huf4android.HufHost$MediaButtonIntentReceiver;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageWebView;
import com.torletro.huf4android.Start;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PDA111031_01.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The music player screen as the page shows it: its navigation rules, media keys and notification buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MusicPlayerScreenTest {
    MainPage page;
    MusicPlayerLayout screen;

    @Before
    public void showPlayerScreenWithThreeSongs() {
        Start.device();
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        screen = (MusicPlayerLayout) page.getJavaScriptInterface("HUFMUSICPLAYERCONTROLLER");
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView("MusicPlayer");
        // Called once per song, so indexes run 0 to 2 and index 2, selected next, is the last.
        for (int i = 0; i < 3; i++) screen.setAlbumArtURI("");
        screen.setCurrentIndex("2");
        // Running posted UI work before clearing the list keeps setup scripts out of what the
        // tests read.
        ShadowLooper.idleMainLooper();
        PageWebView.scripts.clear();
    }

    /**
     * Reads the resource id the repeat button's drawable was created from, which tells the three
     * repeat icons apart.
     */
    private int repeatIcon() {
        return shadowOf(((ImageButton) page.findViewById(R.id.btnMusicRepeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nextWrapsAtTheEndOnlyWithRepeat() {
        // With repeat off, the last song has no successor: next keeps index 2 and its button is
        // disabled.
        screen.setRepeatState("false", 0);
        ShadowLooper.idleMainLooper();
        screen.switchToNextItem();
        assertEquals(2, screen.currentIndex.get());
        assertFalse(page.findViewById(R.id.btnMusicNext).isEnabled());

        // Repeat all (mode 2): the list wraps both ways and the icon says so.
        screen.setRepeatState("true", 2);
        ShadowLooper.idleMainLooper();
        assertTrue(page.findViewById(R.id.btnMusicNext).isEnabled());
        assertEquals(R.drawable.player_btn_repeat_p, repeatIcon());
        // Index 2 wraps forward to 0, and previous from 0 wraps back to 2.
        screen.onMediaKeyNext();
        assertEquals(0, screen.currentIndex.get());
        screen.onMediaKeyPrevious();
        assertEquals(2, screen.currentIndex.get());

        // Mode 1 changes only the icon here, to the repeat-one image.
        screen.setRepeatState("true", 1);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.player_btn_repeat_one_p, repeatIcon());
    }

    @Test
    public void inShuffleTheEndsFollowTheShuffledOrder() {
        // Queues the shuffled order 2, 0, 1, so song 2 comes first and song 1 last.
        for (int index : new int[] { 2, 0, 1 }) screen.setPlayList(index);
        screen.setShuffleState("true");
        ShadowLooper.idleMainLooper();
        // Song 2 is first in the shuffled order: previous is off, next is on.
        assertFalse(page.findViewById(R.id.btnMusicPrevious).isEnabled());
        assertTrue(page.findViewById(R.id.btnMusicNext).isEnabled());
        assertTrue(page.findViewById(R.id.btnMusicShuffle).isSelected());
        screen.setCurrentIndex("1");
        // Sending the shuffle state again makes the screen recompute its buttons for the new index
        // 1, the last in the shuffled order.
        screen.setShuffleState("true");
        ShadowLooper.idleMainLooper();
        assertTrue(page.findViewById(R.id.btnMusicPrevious).isEnabled());
        assertFalse(page.findViewById(R.id.btnMusicNext).isEnabled());
    }

    /**
     * Idles first so queued scripts reach the list, then clears it so each call returns only
     * scripts sent since the last one; "[]" means none.
     */
    private String pageCalled() {
        ShadowLooper.idleMainLooper();
        String all = PageWebView.scripts.toString();
        PageWebView.scripts.clear();
        return all;
    }

    @Test
    public void mediaButtonsAndNotificationButtonsReachThePage() throws Exception {
        HufHost$MediaButtonIntentReceiver buttons = new HufHost$MediaButtonIntentReceiver();
        buttons.onReceive(page, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // A key-down alone sends nothing; only the key-up turns into a page call.
        assertEquals("[]", pageCalled());
        buttons.onReceive(page, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertTrue(pageCalled().contains("huf.MusicPlayerController.onNextButtonClick()"));
        buttons.onReceive(page, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        assertTrue(pageCalled().contains("huf.MusicPlayerController.onPreviousButtonClick()"));

        // The notification's close button stops playback through the page.
        MediaNotification.getPendingIntent(4).send();
        assertTrue(pageCalled().contains("huf.MusicPlayerController.stop()"));
    }
}
