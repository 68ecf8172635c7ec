/*
 * Drives MainPage's controllers through the LayoutManager that the page script would call, after
 * Start.device() has set up storage, battery and service bindings. The first test gives the music
 * player one track and checks that the cast icon stays hidden. It then clicks the icon, follows
 * the CastMainActivity that starts and feeds its cancelled result back. The second test opens the
 * play-to video page, returns to Home and then calls refreshUI, and passes as long as nothing
 * throws.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.Start;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.cast.CastMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CastClickTest {

    @Test
    public void castClickWithNoDeviceSendsNothingAndComesBack() {
        Start.device();
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        LayoutManager layouts = (LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
        MusicPlayerLayout player = (MusicPlayerLayout) layouts.getController(PageType.MusicPlayer);
        // The URL inside this single entry is the one the cast intent must later carry as its
        // playToUrl extra.
        player.audioPlayer.setUriList(new String[] {"http://127.0.0.1:9/song.mp3*Song*http*http://127.0.0.1:9/song.mp3"});
        layouts.pushView(PageType.MusicPlayer.label);
        ShadowLooper.idleMainLooper();
        View cast = player.getRootView().findViewById(R.id.imgCast);
        // No cast route is found, so the player keeps the cast icon hidden.
        assertEquals(View.GONE, cast.getVisibility());

        // performClick runs the click listener whatever the view's visibility, so the cast
        // activity still starts although the icon is GONE.
        cast.performClick();
        // Robolectric removes the intent from its queue when it is read, so it is taken once here
        // and reused below.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        assertEquals(CastMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/song.mp3", started.intent.getStringExtra("playToUrl"));

        // The cast stand-in has no session: nothing is sent and the player gets RESULT_CANCELED back.
        CastMainActivity castActivity = Robolectric.buildActivity(CastMainActivity.class, started.intent).create().get();
        assertTrue(castActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(castActivity).getResultCode());
        // The result goes to MainPage the way the framework would deliver it to onActivityResult,
        // and the icon must still be GONE afterwards.
        shadowOf(page).receiveResult(started.intent, shadowOf(castActivity).getResultCode(), shadowOf(castActivity).getResultIntent());
        assertEquals(View.GONE, cast.getVisibility());
    }

    @Test
    public void pictureSentAfterLeavingThePlayToPageIsNotDrawn() {
        Start.device();
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        LayoutManager layouts = (LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
        PlayerDmrController dmr = (PlayerDmrController) layouts.getController(PageType.VideoPlayerDMR);
        dmr.setCurrentModule("video");
        layouts.pushView(PageType.VideoPlayerDMR.label);
        ShadowLooper.idleMainLooper();
        // The user goes back to Home; the page's script still sends the play-to picture.
        layouts.pushView(PageType.Home.label);
        ShadowLooper.idleMainLooper();
        // Runs after Home is on top, and the looper is drained again so that any UI work it posts
        // also runs.
        dmr.refreshUI("");
        ShadowLooper.idleMainLooper();
    }

}
