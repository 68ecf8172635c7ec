package com.torletro.huf4android;

import static com.torletro.util.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.i.notice.NoticeRowType;
import com.torletro.i.notice.NoticeTab;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.PageType;
import com.torletro.network2.NetworkManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.database.DatabaseManager;
import com.torletro.spark.database.Notice;
import com.torletro.spark.gcm.GcmIntentService;
import com.torletro.stubserver.StubServer;
import com.torletro.util.NoticeUtils;
import com.torletro.wonton.PreferenceUtils;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Notices, status and badges from the maker's server, here the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private StubServer server;
    private File config;
    /**
     * The default locale is saved when the test is constructed, so stop() can restore it after a
     * test changes it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void pointAtStandIn() throws Exception {
        server = StubServer.start();
        Start.device();
        // The code's own switch: with testserver.config on external storage, setUriDomain takes
        // the test domain. It is set before anything creates the NetworkManager, whose init is
        // the first request, so nothing is sent to the fixed host.
        config = new File(NetworkManager.storageDir, "testserver.config");
        // The storage directory may not exist yet on a fresh device.
        config.getParentFile().mkdirs();
        config.createNewFile();
        NetworkManager.setUriDomain(server.getBaseUrl(), server.getBaseUrl());
        // The test fails here, before any request is sent, if the domain switch did not take
        // effect.
        assertTrue(NetworkManager.getInitUrl().startsWith(server.getBaseUrl()));
        // A fresh process: no manager and no notice database left from an earlier test.
        App.services = null;
        // All three are cleared together so that none of them still refers to an earlier test's
        // database.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "helper", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "writableDatabase", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "cache", null);
    }

    @After
    public void stop() {
        server.stop();
        // The file is removed so the switch is off for tests that do not create it.
        config.delete();
        // Restored because listTwoNotices turns it off.
        App.isEnabled = true;
        Locale.setDefault(locale);
    }

    private static int drawableOf(View view, boolean background) {
        // Drawables are compared by the resource id they were created from, so a badge check is an
        // id comparison.
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static ExpandableListAdapter listOf(NoticeActivity activity) {
        return ((ExpandableListView) activity.findViewById(R.id.noticeExpandableListView)).getExpandableListAdapter();
    }

    /** Starts the notice page and waits until it lists the given number of notices. */
    private static ActivityController<NoticeActivity> openNotices(Intent intent, int count) {
        ActivityController<NoticeActivity> page = Robolectric.buildActivity(NoticeActivity.class, intent).setup();
        // Notices load off the main thread, so this polls until the list has the expected count.
        waitFor(() -> listOf(page.get()).getGroupCount() == count);
        return page;
    }

    /** Lists two notices once, so they are cached and their revision stored; the page is closed. */
    private void listTwoNotices() {
        App.isEnabled = false; // no push registration in the rule tests
        server.notices.addNotice("en_US", "First", "one", "Open", "http://127.0.0.1/1");
        server.notices.addNotice("en_US", "Second", "two", "Open", "http://127.0.0.1/2");
        // The page is torn down completely, so the next open is a new activity that relies on the
        // cache and the stored revision.
        openNotices(null, 2).pause().stop().destroy();
    }

    @Test
    public void startShowsBadgesAndTheNoticePageListsAndClearsThem() {
        server.notices.addNotice("en_US", "First", "one", "Open", "http://127.0.0.1/1");
        server.notices.addNotice("en_US", "Second", "two", "Open", "http://127.0.0.1/2");
        ActivityController<MainPage> start = Robolectric.buildActivity(MainPage.class).setup();
        MainPage main = start.get();
        shadowOf(main.mWebView).getWebViewClient().onPageFinished(main.mWebView, "file:///android_asset/MainPage.html");
        LayoutManager layout = (LayoutManager) shadowOf(main.mWebView).getJavascriptInterface("HUFLAYOUTMANAGER");
        layout.pushView("Home");

        // The status call sees notices up to id 2: Home's About button shows the badge.
        View aboutButton = main.layoutManager.getController(PageType.Home).getRootView().findViewById(R.id.imageButtonAbout);
        // The badge appears only after the status call returns, so it is polled for.
        waitFor(() -> drawableOf(aboutButton, true) == R.drawable.state_btn_about_new);
        // 2 is the highest notice id the server reported for the Notice tab.
        assertEquals(2L, App.getServices().eventSource.tabTimes.get(NoticeTab.Notice));

        // The page opens About as the script would; its notice entry shows the badge.
        layout.pushView("About");
        shadowOf(Looper.getMainLooper()).idle();
        View about = main.layoutManager.getController(PageType.About).getRootView();
        assertEquals(R.drawable.ico_notice_new, drawableOf(about.findViewById(R.id.AboutPageNoticeButtonIcon), false));

        // The notice entry opens NoticeActivity, which lists both and caches them.
        about.findViewById(R.id.AboutPageNoticeButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<NoticeActivity> page = openNotices(next, 2);
        ExpandableListAdapter list = listOf(page.get());
        // The list is newest first: the notice added second comes first.
        assertEquals("Second", ((Notice) list.getGroup(0)).shortDesc);
        assertEquals("First", ((Notice) list.getGroup(1)).shortDesc);
        // The cache keeps the same order: getNotice(1) is nid 2 and getNotice(2) is nid 1.
        assertEquals(2L, DatabaseManager.getCache().getNotice(1).nid);
        assertEquals(1L, DatabaseManager.getCache().getNotice(2).nid);

        // Opening a notice shows its text, and its action opens the notice's link.
        ((ExpandableListView) page.get().findViewById(R.id.noticeExpandableListView)).expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Group 0 is "Second", so its child shows "two" and its button opens the /2 link.
        assertEquals("two", ((TextView) page.get().findViewById(R.id.NoticeItemChildFeatureDescription)).getText().toString());
        page.get().findViewById(R.id.NoticeItemChildDownloadBtn).performClick();
        assertEquals("http://127.0.0.1/2", shadowOf(page.get()).getNextStartedActivity().getDataString());

        // Opening the page cleared the badge; back on MainPage About shows the plain icon.
        assertFalse(NoticeUtils.isNoticeEnabled(NoticeRowType.NoticeItem));
        page.pause().stop().destroy();
        // MainPage is resumed so About reads the cleared state again before its icon is checked.
        start.pause().resume();
        assertEquals(R.drawable.ico_notice, drawableOf(about.findViewById(R.id.AboutPageNoticeButtonIcon), false));
    }

    @Test
    public void unchangedRevisionFetchesNothing() {
        listTwoNotices();
        // A later status call (the cached one expired) reports the same revision; the list then
        // comes from the cache, since a notices request would now fail.
        App.getInstance().pair = null;
        // If the list were fetched, the queued failure would leave it empty and waitFor would
        // never see 2.
        server.failNext("/service/V2/getNotices", 1);
        openNotices(null, 2);
    }

    @Test
    public void localeChangeResetsLastModifiedAndRefetches() {
        server.notices.addNotice("fr_FR", "Nouvelles", "trois", "Ouvrir", "http://127.0.0.1/3");
        listTwoNotices();
        // The notices were cached under en_US; the new language makes the page fetch the fr_FR
        // list.
        Locale.setDefault(Locale.FRANCE);
        ActivityController<NoticeActivity> page = openNotices(null, 1);
        ExpandableListAdapter list = listOf(page.get());
        assertEquals("Nouvelles", ((Notice) list.getGroup(0)).shortDesc);
        assertEquals("fr_FR", PreferenceUtils.getString2("LanguageCode", "", page.get()));
    }

    @Test
    public void serverErrorKeepsTheCache() {
        listTwoNotices();
        // The server now holds a third notice, so a refetch is attempted and then fails.
        server.notices.addNotice("en_US", "Third", "three", "Open", "http://127.0.0.1/3");
        App.getInstance().pair = null;
        server.failNext("/service/V2/getNotices", 1);
        ActivityController<NoticeActivity> page = Robolectric.buildActivity(NoticeActivity.class).setup();
        // The failure shows a dialog and an empty list, yet the cached rows are left untouched.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, listOf(page.get()).getGroupCount());
        assertEquals(2L, DatabaseManager.getCache().getNotice(1).nid);
        assertEquals(1L, DatabaseManager.getCache().getNotice(2).nid);
    }

    @Test
    public void pushIntentPostsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("Title", "Notice").putExtra("Msg", "Two new notices");
        // GCM's broadcast reaches the manifest's receiver, which starts the service with it.
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // IntentService work runs only when handleIntent is called here.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted carries the push's Title, and tapping it opens
        // NoticeActivity.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Notice", shadowOf(posted).getContentTitle());
        assertEquals(NoticeActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
