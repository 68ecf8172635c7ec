/*
 * Robolectric tests for AdStatsManager. The first test feeds events into a stats manager bound to
 * a real inflated table, runs the main looper, and checks the table cells. It then saves the log
 * and reads it back through a second manager. The second test resets the singleton and makes two
 * AdMob requests, then checks which slot the failure is counted against.
 */
package com.torletro.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdStatsManagerTest {

    /**
     * Reads a cell's text. An id that is missing from the table makes the cast result null and
     * throws.
     */
    private static String cell(TableLayout table, int id) {
        return ((TextView) table.findViewById(id)).getText().toString();
    }

    /** The totals row sums the three slots; a saved log reads back the same counts. */
    @Test
    public void statsTableSumsAndSurvivesSaveAndLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.activity_main);
        AdStatsManager stats = new AdStatsManager();
        stats.table = (TableLayout) activity.findViewById(R.id.adLogLayout);
        stats.handler = new Handler(Looper.getMainLooper());
        // Uses the cache dir so save and load work on a throwaway file.
        stats.logFilePath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "AdLog.cache").getPath();

        stats.recordEvent(AdSlot.MAIN, AdEvent.REQUEST);
        stats.recordEvent(AdSlot.MAIN, AdEvent.REQUEST);
        stats.recordEvent(AdSlot.VIDEO, AdEvent.REQUEST);
        stats.recordEvent(AdSlot.MUSIC, AdEvent.REQUEST);
        stats.recordEvent(AdSlot.MAIN, AdEvent.FB_FAIL);
        stats.recordEvent(AdSlot.VIDEO, AdEvent.ADMOB_FAIL);
        stats.recordEvent(AdSlot.MUSIC, AdEvent.ADMOB_FAIL);
        // Runs tasks queued on the main looper, such as any posted through the handler, before the
        // cells are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", cell(stats.table, R.id.cellMainRequestCount));
        // Requests are 2 for main, 1 for video and 1 for music, so 4 in total. The fails are one
        // each, so 3.
        assertEquals("4", cell(stats.table, R.id.cellTotalRequestCount));
        assertEquals("3", cell(stats.table, R.id.cellTotalFailCount));
        assertEquals(View.VISIBLE, stats.table.findViewById(R.id.rowTotal3).getVisibility());

        stats.save();
        AdStatsManager reloaded = new AdStatsManager();
        // Only the path is set. The reload check reads counts, not the table.
        reloaded.logFilePath = stats.logFilePath;
        reloaded.load();
        assertEquals(2, reloaded.counts.mainRequest);
        assertEquals(1, reloaded.counts.musicAdMobFail);
        assertEquals(3, reloaded.getTotalFailCount());
    }

    /** A request for another slot while a load runs leaves the load's result with the slot that started it. */
    @Test
    @Config(application = App.class)
    public void adMobFailureIsCountedForTheSlotThatStartedTheLoad() {
        // Clears the singleton so getInstance starts from zero counts, not counts left by another
        // test.
        ReflectionHelpers.setStaticField(AdStatsManager.class, "instance", null);
        AdMobNativeAdManager ads = new AdMobNativeAdManager();
        ads.requestAd(RuntimeEnvironment.getApplication(), ads.mainAdId);
        ads.requestAd(RuntimeEnvironment.getApplication(), ads.videoAdId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AdStatsManager.getInstance().counts.mainAdMobFail);
        assertEquals(0, AdStatsManager.getInstance().counts.videoAdMobFail);
    }
}
