/*
 * Launches MainPage under Robolectric and acts out the script side by hand: it finishes the page
 * load, pushes Home through the layout-manager interface, and idles the main looper. Checks use
 * the last JavaScript the WebView shadow evaluated, views found by id that must be shown, dialogs
 * found through ShadowDialog, and activities the shadow records as started. Results go in through
 * onActivityResult and onRequestPermissionsResult, and the effects are read from the script calls
 * or counters that follow. The media helpers write files to external storage and, when given a
 * table, add store rows, so that VIEW intents can be matched to library items.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.torletro.layout.LayoutManager;
import com.torletro.layout.PageType;
import com.torletro.layout.TabPage;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.util.Waits;
import com.torletro.util.permission.PermissionType;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.powerdvd.PDA111031_01.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** MainPage as the launcher starts it; the page's part (loading, bridge calls) is played here. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private MainPage page;
    private WebView web;

    private void launch(Intent intent) {
        Start.device();
        // setup() takes the activity through create, start and resume, so the WebView and its
        // bridge interfaces exist once launch returns.
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class, intent).setup();
        page = controller.get();
        web = page.mWebView;
    }

    /** The page has loaded: the WebView reports it, and the page's script shows Home. */
    private void pageLoadsAndShowsHome() {
        // Robolectric's WebView does not load pages, so the finished load is reported by hand, and
        // idling the looper runs the UI work that pushView posted.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/MainPage.html");
        ((LayoutManager) shadowOf(web).getJavascriptInterface("HUFLAYOUTMANAGER")).pushView("Home");
        ShadowLooper.idleMainLooper();
    }

    private String lastJs() {
        // Holds only the most recent evaluation, so each check must directly follow the call that
        // produced the script.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private View shown(int id) {
        View view = page.findViewById(id);
        assertNotNull(view);
        // isShown requires the view and every ancestor to be visible.
        assertTrue(view.isShown());
        return view;
    }

    @Test
    public void launcherShowsHomeWithTabsAndEveryBridge() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("file:///android_asset/MainPage.html", shadowOf(web).getLastLoadedUrl());
        for (String name : new String[] { "HUFPALCORE", "HUFPALWIDGET", "HUFPALAUDIOPLAYER", "HUFPALLOCALDEVICEBROWSE",
                "HUFPALSYSUTIL", "HufUPnPDMCPlugin", "HufUPnPDMRPlugin", "HufUPnPDMSPlugin", "HUFPIPEMANAGER",
                "HUFBROADCASTMONITOR", "HUFPALDMRCONTROLLER", "HUFPIPECONTROLLER", "HUFANDROIDPROFILE",
                "HufUPnPNetworkPlugin", "HUFPREFERENCESVIDEO", "HUFPREFERENCESUPNP", "HUFPALCLOUDDEVICEBROWSE",
                "HUFPALPRECACHEMANAGER", "HUFPHOTOPLAYER", "HUFLAYOUTMANAGER", "HUFHOMECONTROLLER", "HUFABOUTCONTROLLER",
                "HUFDMSSETTINGCONTROLLER", "HUFPHOTOBROWSERCONTROLLER", "HUFMUSICBROWSERCONTROLLER",
                "HUFVIDEOBROWSERCONTROLLER", "HUFPHOTOPLAYERCONTROLLER", "HUFVIDEOPLAYERDMRCONTROLLER",
                "HUFMUSICPLAYERCONTROLLER" }) {
            // Each named bridge must be registered on the WebView.
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
        // Not activated: the first launch asks whether the user owns the desktop product.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WelcomeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        pageLoadsAndShowsHome();
        LayoutManager layout = page.getLayoutManager();
        assertTrue(layout.getCurrentController() instanceof TabPage);
        shown(R.id.buttonHomeVideo);
        shown(R.id.buttonHomeMusic);
        shown(R.id.buttonHomePhoto);

        // About is reached by its button and left through the top back button, which returns the
        // Home controller.
        shown(R.id.imageButtonAbout).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(layout.getController(PageType.About), layout.getCurrentController());
        shown(R.id.AboutPageVersionNum);
        shown(R.id.TopBackButton).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(layout.getController(PageType.Home), layout.getCurrentController());
        shown(R.id.buttonHomeVideo);
    }

    @Test
    public void backAtHomeGoesToThePageAndBlocksSetup() {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        // At Home, back is handed to the script through _onBack instead of closing the activity.
        page.onBackPressed();
        assertEquals("javascript:try{HUFPALNATIVECALLBACK(\"_onBack\");}catch(e){console.log(e)}", lastJs());
        // After another finished load, the last script still carries the _onBack call.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/MainPage.html");
        assertTrue(lastJs().contains("_onBack"));
    }

    /** A media file written to storage; with a table, its row added as the scanner would. */
    private static File media(String path, Uri table) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Creates an empty file; with a null table no store row is added, so the file counts as
        // unscanned.
        new FileOutputStream(file).close();
        if (table != null) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            // Only the DATA path column is filled in.
            RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
        }
        return file;
    }

    private String openedWith(File file, String type) {
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
        // The parameter the page is handed for this intent.
        return page.mPageParam;
    }

    /** The media-library id MainPage found for the file: the page is handed that item of the library. */
    private String libraryIdOf(File file, String type) throws Exception {
        // Expects BROWSE_OK with the file as result 0; attributes.parentId is the id returned.
        JSONObject answer = new JSONObject(openedWith(file, type));
        assertEquals("BROWSE_OK", answer.getString("errCode"));
        JSONObject item = answer.getJSONArray("result").getJSONObject(0);
        assertEquals(file.getPath(), item.getJSONObject("metadata").getString("filePath"));
        return item.getJSONObject("attributes").getString("parentId");
    }

    @Test
    public void viewIntentGetsMediaIdOrSinglePlaybackJson() throws Exception {
        // Registered before any rows are inserted, so both the inserts and MainPage's lookups
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Not in the media store (not scanned): the page plays the file alone.
        File loose = media("Download/loose.mp4", null);
        JSONObject single = new JSONObject(openedWith(loose, "video/mp4"));
        assertTrue(single.getBoolean("singlePlayback"));
        assertEquals("object.item.videoItem", single.getString("upnpClass"));
        assertEquals(loose.getPath(), single.getString("mediaResource"));

        File clip = media("Movies/Trip/clip.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        File song = media("Music/song.mp3", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        File photo = media("Pictures/Sea/photo.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Video and image ids end in two numbers, the first of which may be negative; music ids
        // end in "one_" and one number.
        assertTrue(libraryIdOf(clip, "video/mp4").matches("id_medialibrary_video_localmedia_-?\\d+_\\d+"));
        assertTrue(libraryIdOf(song, "audio/mpeg").matches("id_medialibrary_music_localmedia_one_\\d+"));
        assertTrue(libraryIdOf(photo, "image/jpeg").matches("id_medialibrary_image_localmedia_-?\\d+_\\d+"));
    }

    @Test
    public void settingsSwitchFlipsAndTellsThePage() {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        shown(R.id.imageButtonAbout).performClick();
        ShadowLooper.idleMainLooper();
        shown(R.id.AboutPageDMSSettingButton).performClick();
        ShadowLooper.idleMainLooper();
        View dms = shown(R.id.DMSSettingEnable);
        boolean was = dms.isSelected();
        dms.performClick();
        assertEquals(!was, dms.isSelected());
        // The switch tells the script through setDMS, called with this number as a string.
        assertEquals("javascript:try{huf.DMSSettingController.setDMS(\"2131690056\");}catch(e){console.log(e)}", lastJs());
    }

    @Test
    public void fifthVersionTapShowsDebugEntryThatOpensBugReport() {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        shown(R.id.imageButtonAbout).performClick();
        ShadowLooper.idleMainLooper();
        View version = shown(R.id.aboutPageAPVersion);
        // Four taps leave the debug entry hidden; the fifth stores the debug flag and opens a
        // dialog, which is dismissed before the entry is used.
        for (int tap = 0; tap < 4; tap++) version.performClick();
        assertFalse(page.findViewById(R.id.DebugSettingButton).isShown());
        version.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ApplicationPreferences.getInstance(page).isShowDebugView());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shown(R.id.DebugSettingButton).performClick();
        // The debug entry starts BugReportActivity.
        assertEquals(BugReportActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hideClosesTheUploadProgressDialog() {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        page.getLayoutManager().popUploadProgressDialog(2, 0);
        ShadowLooper.idleMainLooper();
        // The dialog is found through the class's static current field.
        BlockingDialog dialog = BlockingDialog.current;
        assertTrue(dialog.isShowing());
        // Its positive button closes it.
        dialog.findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void activityResultsReachTheirHandlers() {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        // A finished video playback is passed to the script as _onVideoPlayerFinish.
        page.onActivityResult(HufHost.VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(lastJs(), lastJs().contains("HUFPALNATIVECALLBACK(\"_onVideoPlayerFinish\")"));

        ((DisplayUtils) shadowOf(web).getJavascriptInterface("HUFPALSYSUTIL")).startWifiSettings("onWifiBack");
        // The Wi-Fi settings screen is started for a result, and its result runs the callback
        // named by the script, even when canceled.
        assertEquals(HufHost.WIFI_SETTINGS_REQUEST_CODE, shadowOf(page).getNextStartedActivityForResult().requestCode);
        page.onActivityResult(HufHost.WIFI_SETTINGS_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(lastJs(), lastJs().contains("onWifiBack()"));

        // The page asks for storage and the user refuses.
        Runnable refuseStorage = () -> {
            ((HufPalCore) shadowOf(web).getJavascriptInterface("HUFPALCORE")).requestStoragePermission();
            // Hands the denial straight to the result handler, with the storage flag as the
            // request code, as the system would.
            page.onRequestPermissionsResult(PermissionType.STORAGE.getFlag(), new String[] { PermissionType.STORAGE.getPermissionName() },
                    new int[] { PackageManager.PERMISSION_DENIED });
        };
        // Refused for good; the user opens the settings page and returns without granting it.
        refuseStorage.run();
        page.onActivityResult(HufHost.ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Returning from settings without the permission reports false to the script.
        assertTrue(lastJs(), lastJs().contains("(\"onPermissionResult\",\"false\")"));
        // Refused once, with the rationale still to show: the page hears the refusal too. (The system
        // ends the pending request when it hands over a result.)
        ReflectionHelpers.setField(page, "mHasCurrentPermissionsRequest", false);
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(PermissionType.STORAGE.getPermissionName(), true);
        refuseStorage.run();
        assertTrue(lastJs(), lastJs().contains("(\"onPermissionResult\",\"false\")"));

        // A one-element array serves as a counter the lambdas can change: the listener adds 1 and
        // the post-sign-in worker adds 10, so 11 means each ran once.
        int[] runs = { 0 };
        page.setOnActivityResultListener(() -> runs[0]++);
        page.onActivityResult(HufHost.ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(1, runs[0]);
        page.getLayoutManager().setPostSignInWorker(() -> runs[0] += 10);
        // A canceled result leaves the worker unrun, and only RESULT_OK runs it.
        page.onActivityResult(5203001, Activity.RESULT_CANCELED, null);
        assertEquals(1, runs[0]);
        page.onActivityResult(5203001, Activity.RESULT_OK, null);
        assertEquals(11, runs[0]);
        // Only the photo and music players and Home take the app-settings result.
        shown(R.id.imageButtonAbout).performClick();
        ShadowLooper.idleMainLooper();
        // From About, the app-settings result reaches no listener, so the count stays at 11.
        page.onActivityResult(HufHost.ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(11, runs[0]);
    }

    @Test
    public void inputAndWelcomeDialogsFromTheBridge() {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        HufPalCore core = (HufPalCore) shadowOf(web).getJavascriptInterface("HUFPALCORE");
        // An input dialog with no default text: OK waits for the minimum length.
        core.showNativeDialog("Name", null, "false", null, 1, 20, "OK", "Cancel", false);
        ShadowLooper.idleMainLooper();
        // With no text typed, the positive button starts disabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).isEnabled());

        StringBuilder tapped = new StringBuilder();
        // The last two lambdas are the positive and negative listeners; tapping the positive
        // button runs only the first.
        core.showWelcomeNativeDialogJAVA("Welcome", "Own it?", "", "false", "Yes", "No", true,
                (d, w) -> tapped.append("yes"), (d, w) -> tapped.append("no"), false);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.welcomedialog_positiveButton).performClick();
        assertEquals("yes", tapped.toString());
    }

    @Test
    public void httpStatusReachesThePageAsJson() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        // The quotes in the URL check that the value survives escaping into the script call and
        // back.
        String url = "http://127.0.0.1:9/search?q=\"live\"";
        ((DisplayUtils) shadowOf(web).getJavascriptInterface("HUFPALSYSUTIL")).getHTTPStatus("7", url, "onStatus");
        // Polls because the status is reported to the script asynchronously.
        Waits.waitFor(() -> lastJs().contains("onStatus("));
        String js = lastJs();
        // Takes the text between the first "(" and ");}catch" and parses it as a JSON array, whose
        // first element is the JSON object passed as a string.
        String arg = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.indexOf(");}catch")) + "]").getString(0);
        JSONObject status = new JSONObject(arg);
        assertEquals(url, status.getString("url"));
        assertEquals("7", status.getString("ticket"));
    }

    @Test
    public void failedMediaScanIsIgnored() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        pageLoadsAndShowsHome();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        // Passes only if onScanCompleted accepts the missing URI without throwing.
        DisplayUtils utils = (DisplayUtils) shadowOf(web).getJavascriptInterface("HUFPALSYSUTIL");
        // The scanner could not read the file and reports it with no URI.
        new MediaScanListener(utils).onScanCompleted(photo.getPath(), null);
    }
}
