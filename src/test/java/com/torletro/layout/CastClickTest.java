package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.torletro.huf4android.MainPage;
import com.torletro.network2.NetworkManager;
import com.torletro.player.MusicService;
import com.torletro.spark.download.DownloadService;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.cast.CastMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CastClickTest {

    @Test
    public void castClickWithNoDeviceSendsNothingAndComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The battery state the system always holds; the download service reads it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        for (Class<? extends Service> c : Arrays.asList(MusicService.class, DownloadService.class)) {
            Intent intent = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
                    Robolectric.setupService(c).onBind(intent));
        }
        // The maker's status API (NetworkManager's first request) stays on this machine; nothing answers there.
        NetworkManager.setUriDomain("http://127.0.0.1:9", "http://127.0.0.1:9");
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        LayoutManager layouts = (LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
        MusicPlayerLayout player = (MusicPlayerLayout) layouts.getController(PageType.MusicPlayer);
        player.audioPlayer.setUriList(new String[] {"http://127.0.0.1:9/song.mp3*Song*http*http://127.0.0.1:9/song.mp3"});
        layouts.pushView(PageType.MusicPlayer.label);
        ShadowLooper.idleMainLooper();
        View cast = player.getRootView().findViewById(R.id.imgCast);
        // No cast route is found, so the player keeps the cast icon hidden.
        assertEquals(View.GONE, cast.getVisibility());

        cast.performClick();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        assertEquals(CastMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/song.mp3", started.intent.getStringExtra("playToUrl"));

        // The cast stand-in has no session: nothing is sent and the player gets RESULT_CANCELED back.
        CastMainActivity castActivity = Robolectric.buildActivity(CastMainActivity.class, started.intent).create().get();
        assertTrue(castActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(castActivity).getResultCode());
        shadowOf(page).receiveResult(started.intent, shadowOf(castActivity).getResultCode(), shadowOf(castActivity).getResultIntent());
        assertEquals(View.GONE, cast.getVisibility());
    }
}
