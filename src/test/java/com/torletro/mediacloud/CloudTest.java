package com.torletro.mediacloud;

import static com.torletro.util.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.torletro.network2.ResultCallback2;
import com.torletro.browser.ContentBrowser;
import com.torletro.callback.CloudFileListener;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageWebView;
import com.torletro.huf4android.Start;
import com.torletro.layout.LayoutManager;
import com.torletro.media.MediaSource;
import com.torletro.mediacloud.auth.SignInActivity;
import com.torletro.mediacloud.browse.CloudBrowseBridge;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.network2.NetworkManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadEvent;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.StartMode;
import com.torletro.spark.upload.UploadEvent;
import com.torletro.spark.upload.UploadManager;
import com.torletro.stubserver.StubServer;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** The media cloud against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class CloudTest {
    static final String EMAIL = "ann@example.com";

    private StubServer server;
    private Application app;
    private final List<UploadEvent> uploads = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Mounted storage, the battery state, and the system binding the transfer services as the managers ask.
        Start.device();
        // The notices/status API of the same stand-in: MainPage's first request goes there.
        NetworkManager.setUriDomain(server.getBaseUrl(), server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        PageWebView.bridges.clear();
        PageWebView.scripts.clear();
        // A fresh process: no client, manager, database or transfer managers left from a test.
        ReflectionHelpers.setStaticField(MediaCloudClient.class, "instance",
                ReflectionHelpers.callConstructor(MediaCloudClient.class));
        // The client takes CLOUD_DEVELOPING_URL (port 18080) at its first use; the stand-in runs
        // on a free port so that parallel builds do not meet, and the init address follows it.
        MediaCloudClient.initialize(app);
        ApiEndpoint.setServerName("init", server.url("/cloud/init"));
        ReflectionHelpers.setStaticField(CloudManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CloudManager.class, "refCount", 0);
        ReflectionHelpers.setStaticField(CloudDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(UploadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        UploadManager.getInstance(app).addObserver((o, event) -> uploads.add((UploadEvent) event));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // A download manager made in the test's last half second binds its service from its pool
        // after that pause: it binds now, in this test, and not in the next one before that one
        // has registered the services.
        DownloadManager downloads = ReflectionHelpers.getStaticField(DownloadManager.class, "instance");
        if (downloads != null && downloads.executor != null) {
            downloads.executor.shutdownNow();
            downloads.executor.awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    /** Records what a cloud request reports: the result, or the error. */
    static final class Outcome extends ResultCallback2<Object, Object> {
        final AtomicReference<Object> result = new AtomicReference<>();
        final AtomicReference<Object> error = new AtomicReference<>();
        volatile boolean done;

        @Override
        public void onSuccess(Object r) {
            result.set(r);
            done = true;
        }

        @Override
        public void onError(Object e) {
            error.set(e);
            done = true;
        }

        Outcome await() {
            waitFor(() -> done);
            return this;
        }
    }

    /** The page script the bridge last called back with this function name, unescaped. */
    static String script(String function) {
        synchronized (PageWebView.scripts) {
            for (int i = PageWebView.scripts.size() - 1; i >= 0; i--) {
                if (PageWebView.scripts.get(i).contains("{" + function + "("))
                    return PageWebView.scripts.get(i).replace("\\", "");
            }
        }
        return null;
    }

    static File writeFile(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** An item as the browsers hand it over: an upload reads its filePath, a download its path. */
    static com.torletro.media2.MediaItem item(String path) {
        com.torletro.media2.MediaItem item = new com.torletro.media2.MediaItem();
        item.path = path;
        item.filePath = path;
        return item;
    }

    /** A request of the test's own, as any client of the stand-in would send it. */
    static JSONObject send(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        if (method.equals("POST"))
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another client of the same account changes the cloud: a session of its own. */
    String otherClient() throws Exception {
        return send("POST", server.url("/cloud/authorize"),
                ("accessToken=" + server.cloud.signIn(EMAIL)).getBytes()).getString("accessToken");
    }

    void createFolder(String token, String path) throws Exception {
        send("POST", server.url("/cloud/createFolder"), ("accessToken=" + token + "&path=" + path).getBytes());
    }

    /** Stores a file of the given media type and size as another client uploads it, its folder as album and a thumbnail path in its tags. */
    void store(String token, String path, String mediaType, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        String tags = URLEncoder.encode("{\"name\":\"" + MediaPaths.getFileName(path) + "\",\"albumTitle\":\"" + MediaPaths.getParentFolderName(path) + "\",\"thumbPath\":\"/PDVD/.thumb/x.jpg\"}", "UTF-8");
        JSONObject urls = send("POST", server.url("/cloud/uploadFile"), ("accessToken=" + token + "&path=" + path
                + "&mediaType=" + mediaType + "&totalPartAmount=1&size=" + size + "&tags=" + tags).getBytes()).getJSONObject("URL");
        send("PUT", urls.getJSONObject("uploads").getString("1"), data);
        send("POST", urls.getString("complete"), ("accessToken=" + token + "&totalPartAmount=1").getBytes());
    }

    static long rows(CloudManager cloud) {
        return DatabaseUtils.queryNumEntries(cloud.database.database, "changes", "userId = ?",
                new String[] {String.valueOf(cloud.getUserId())});
    }

    /** Signs the app in with the credential the sign-in page would hand over, and waits. */
    CloudManager signInApp() {
        CloudManager cloud = CloudManager.acquire(app);
        // The manager opens its database on its pool, as the app does at its start, long before a sign-in.
        waitFor(() -> cloud.database != null);
        Outcome signedIn = new Outcome();
        cloud.authorize(server.cloud.signIn(EMAIL), signedIn);
        assertNull(signedIn.await().error.get());
        cloud.waitForSyncTask();
        return cloud;
    }

    /**
     * Runs a sync of the changes and waits until the cache holds the server's latest revision; an
     * earlier sync that ends meanwhile may clear syncTask, so the task itself is not waited on.
     */
    static void sync(CloudManager cloud) throws Exception {
        int latest = cloud.tickHeartBeat().getInt("latestRevision");
        cloud.syncChanges();
        waitFor(() -> cloud.cloudStore.getCloudRevision(cloud.getUserId()) == latest);
    }

    /**
     * As the page does: the browser page gets the items in the layout, the user selects them all,
     * and the selection's bar is shown; its button is returned.
     */
    static View selectAll(ContentBrowser browser, String layoutType, String type, List<JSONObject> rows, String barStyle, int button) {
        browser.setBrowserType(layoutType);
        browser.setType(type);
        browser.setTotalDataLength(rows.size());
        for (int i = 0; i < rows.size(); i++)
            browser.addData(i == rows.size() - 1, i, rows.get(i).toString());
        browser.toggleEditMode("true");
        for (int i = 0; i < rows.size(); i++)
            browser.setCheckedData(String.valueOf(i), "true");
        browser.setBottomBarStyle(barStyle);
        ((LayoutManager) PageWebView.bridges.get("HUFLAYOUTMANAGER")).setDomVisibility("this.doms.bottomTabDiv", true);
        waitFor(() -> browser.getRootView().findViewById(button) != null);
        return browser.getRootView().findViewById(button);
    }

    /** The rows the page makes of what the cloud bridge answers for the id: each item's title and file path. */
    static List<JSONObject> cloudRows(String id, String type) throws Exception {
        CloudBrowseBridge bridge = null;
        for (Object b : PageWebView.bridges.values())
            if (b instanceof CloudBrowseBridge) bridge = (CloudBrowseBridge) b;
        String callback = "on" + Math.abs(id.hashCode());
        bridge.browse(id, "0", "30", "t", callback, "", "");
        JSONArray items = PageWebView.answer(callback).getJSONArray("result");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject metadata = items.getJSONObject(i).getJSONObject("metadata");
            rows.add(new JSONObject().put("itemId", String.valueOf(i)).put("type", type)
                    .put("title", metadata.getString("title")).put("filePath", metadata.getString("filePath")));
        }
        return rows;
    }

    /** The browser page named as the page names it, opened on the cloud, which the signed-in user reaches at once. */
    static ContentBrowser openOnCloud(CloudManager cloud, String pageName, String bridgeName) {
        LayoutManager layout = (LayoutManager) PageWebView.bridges.get("HUFLAYOUTMANAGER");
        layout.pushView(pageName);
        ContentBrowser browser = (ContentBrowser) PageWebView.bridges.get(bridgeName);
        layout.onCLCloudSelected();
        waitFor(() -> browser.getMediaSource() == MediaSource.CL_Cloud);
        // Opening the cloud flushes the cache and syncs it again on the manager's pool: wait until the pool stays idle.
        int[] idle = { 0 };
        waitFor(() -> (idle[0] = ((ThreadPoolExecutor) cloud.executor).getActiveCount() == 0 ? idle[0] + 1 : 0) >= 10);
        return browser;
    }

    @Test
    public void signInUploadBrowseDownloadAndSignOut() throws Exception {
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();

        // Nobody is signed in: opening the cloud starts the sign-in screen.
        main.getLayoutManager().onCLCloudSelected();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());

        // The screen loads the page the server names, where the user signs in; the page reports
        // the credential in its title.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        WebView page = signIn.get().findViewById(R.id.webViewSignInPage);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(server.url("/cloud/signInUrl"), url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("email=" + EMAIL + "&password=secret").getBytes(StandardCharsets.UTF_8));
        }
        String html = new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")).replace("&amp;", "&");
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, title);
        waitFor(() -> signIn.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        CloudManager cloud = CloudManager.acquire(main);
        assertEquals(EMAIL, cloud.getAccountName());
        // Back on the main page the cloud is refreshed and auto upload offered once; then the
        // refresh's sync runs to its end.
        waitFor(() -> CloudPreferences.getInstance(app).getIsRemindedAutoUpload(cloud.getUserId()));
        cloud.waitForSyncTask();

        // Upload a photo in parts, as the browser's upload does.
        File photo = writeFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg"), 300000);
        String cloudPath = MediaPaths.getMobileUploadPath(MediaType.Photo) + MediaPaths.getCacheKey(app, photo);
        ArrayList<Object> files = new ArrayList<>();
        files.add(item(photo.getPath()));
        UploadManager.getInstance(main).uploadFiles(files, StartMode.MANUAL, null);
        waitFor(() -> server.cloud.content(EMAIL, cloudPath) != null);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.cloud.content(EMAIL, cloudPath));

        // The page browses the cloud: the photo root lists the upload folder, which lists the photo.
        CloudBrowseBridge bridge = null;
        for (Object b : PageWebView.bridges.values())
            if (b instanceof CloudBrowseBridge) bridge = (CloudBrowseBridge) b;
        assertNotNull(bridge);
        bridge.browse("/PDVD/Photo/", "0", "30", "t1", "onFolders", "", "");
        waitFor(() -> script("onFolders") != null);
        assertTrue(script("onFolders"), script("onFolders").contains(MediaPaths.getMobileUploadPath(MediaType.Photo)));
        bridge.browse(MediaPaths.getMobileUploadPath(MediaType.Photo), "0", "30", "t2", "onFiles", "", "");
        waitFor(() -> script("onFiles") != null);
        assertTrue(script("onFiles"), script("onFiles").contains(cloudPath));

        // Download it back, as the browser's download of cloud items does; it lands under the
        // cloud folder of Pictures with the same bytes.
        DownloadManager downloads = DownloadManager.getInstance();
        waitFor(() -> downloads.service != null);
        File cloudFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Acme Cloud");
        List<Object> wanted = new ArrayList<>();
        wanted.add(item("http-cld://" + cloudPath));
        downloads.downloadFiles(wanted, DownloadMode.MANUAL, null);
        AtomicReference<File> copy = new AtomicReference<>();
        waitFor(() -> {
            copy.set(find(cloudFolder, photo.getName()));
            return copy.get() != null;
        });
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.get().toPath()));

        // Sign out: the cloud lists have nothing for the page any more; nobody is signed in.
        Outcome signedOut = new Outcome();
        cloud.signOut(signedOut);
        assertEquals(Boolean.TRUE, signedOut.await().result.get());
        PageWebView.scripts.clear();
        bridge.browse("/PDVD/Photo/", "0", "30", "t3", "onFolders", "", "");
        Outcome folders = new Outcome();
        cloud.getFolders("/PDVD/Photo/", 0, folders);
        assertEquals(CloudError.NOT_AUTHORIZE, ((CloudException) folders.await().error.get()).errorType);
        assertNull(script("onFolders"));
        assertNull(cloud.getAccountName());
        cloud.release();
    }

    @Test
    public void theBottomBarUploadsTheSelectedPhotosAndVideos() throws Exception {
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        CloudManager cloud = signInApp();
        File photo = writeFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sea.jpg"), 40000);
        // The photo browser, the photo selected.
        LayoutManager layout = (LayoutManager) PageWebView.bridges.get("HUFLAYOUTMANAGER");
        layout.pushView("PhotoBrowser");
        ContentBrowser photos = (ContentBrowser) PageWebView.bridges.get("HUFPHOTOBROWSERCONTROLLER");
        List<JSONObject> photoRows = List.of(new JSONObject().put("itemId", "1").put("type", "photo_file").put("title", "sea").put("filePath", photo.getPath()));
        selectAll(photos, "grid", "photo_file", photoRows, "BottomBarContextMenuPhoto", R.id.btn_upload).performClick();
        String cloudPath = MediaPaths.getMobileUploadPath(MediaType.Photo) + MediaPaths.getCacheKey(app, photo);
        waitFor(() -> server.cloud.content(EMAIL, cloudPath) != null);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.cloud.content(EMAIL, cloudPath));

        // The video browser in its list layout, both videos selected.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        List<File> videos = List.of(writeFile(new File(movies, "hike.mp4"), 30000), writeFile(new File(movies, "cat.mp4"), 20000));
        for (File video : videos) {
            // What the device's decoder reads of a 10 s clip: its size, and the middle frame for the thumbnail.
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), 5000000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        layout.pushView("VideoBrowser");
        ContentBrowser browser = (ContentBrowser) PageWebView.bridges.get("HUFVIDEOBROWSERCONTROLLER");
        List<JSONObject> rows = new ArrayList<>();
        for (File video : videos)
            rows.add(new JSONObject().put("itemId", video.getName()).put("type", "video_file").put("title", video.getName()).put("filePath", video.getPath()).put("duration", "0:00:10"));
        selectAll(browser, "list", "video_file", rows, "BottomBarContextMenuPhoto", R.id.btn_upload).performClick();
        for (File video : videos) {
            String path = MediaPaths.getMobileUploadPath(MediaType.Video) + MediaPaths.getCacheKey(app, video);
            waitFor(() -> server.cloud.content(EMAIL, path) != null);
            assertArrayEquals(Files.readAllBytes(video.toPath()), server.cloud.content(EMAIL, path));
        }
        cloud.release();
    }

    @Test
    public void theCloudBarSavesAndDeletesTheSelectedFilesAndDownloadsAPlaylist() throws Exception {
        Robolectric.buildActivity(MainPage.class).setup();
        CloudManager cloud = signInApp();
        String other = otherClient();
        createFolder(other, "/PDVD/Photo/trip/");
        store(other, "/PDVD/Photo/trip/sea.jpg", "Photo", 30000);
        store(other, "/PDVD/Photo/trip/sun.jpg", "Photo", 20000);
        sync(cloud);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Save to: both photos of the cloud folder land on the phone with the server's bytes.
        ContentBrowser photos = openOnCloud(cloud, "PhotoBrowser", "HUFPHOTOBROWSERCONTROLLER");
        List<JSONObject> rows = cloudRows("/PDVD/Photo/trip/", "photo_file");
        assertEquals(2, rows.size());
        selectAll(photos, "grid", "photo_file", rows, "BottomBarContextMenuCloud", R.id.btn_saveto).performClick();
        for (String name : new String[] {"sea.jpg", "sun.jpg"}) {
            waitFor(() -> find(pictures, name) != null);
            assertArrayEquals(server.cloud.content(EMAIL, "/PDVD/Photo/trip/" + name), Files.readAllBytes(find(pictures, name).toPath()));
        }

        // Delete, confirmed: the server holds neither any more.
        photos.getRootView().findViewById(R.id.btn_cloud_delete).performClick();
        ArrayList<View> ok = new ArrayList<>();
        waitFor(() -> {
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, app.getString(R.string.OK), View.FIND_VIEWS_WITH_TEXT);
            return !ok.isEmpty();
        });
        ok.get(0).performClick();
        waitFor(() -> server.cloud.content(EMAIL, "/PDVD/Photo/trip/sea.jpg") == null && server.cloud.content(EMAIL, "/PDVD/Photo/trip/sun.jpg") == null);

        // A music playlist of two tracks, downloaded from the playlist view: both tracks are written.
        createFolder(other, "/PDVD/Music/road/");
        store(other, "/PDVD/Music/road/one.mp3", "Music", 15000);
        store(other, "/PDVD/Music/road/two.mp3", "Music", 25000);
        String tags = URLEncoder.encode("{\"name\":\"Road\",\"playlistType\":\"music\",\"mediaList\":[\"/PDVD/Music/road/one.mp3\",\"/PDVD/Music/road/two.mp3\"]}", "UTF-8");
        send("POST", server.url("/cloud/createFolder"), ("accessToken=" + other + "&path=" + MediaPaths.getPlaylistPath() + "Road/&mediaType=Playlist&tags=" + tags).getBytes());
        sync(cloud);
        ContentBrowser music = openOnCloud(cloud, "MusicBrowser", "HUFMUSICBROWSERCONTROLLER");
        rows = cloudRows("id_cloud_playlists_music", "music_playlist");
        assertEquals(1, rows.size());
        selectAll(music, "detail", "music_playlist", rows, "BottomBarContextMenuCloudMusicPlaylist", R.id.btn_cloud_download_playlist).performClick();
        File musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            waitFor(() -> find(musicFolder, name) != null);
            assertArrayEquals(server.cloud.content(EMAIL, "/PDVD/Music/road/" + name), Files.readAllBytes(find(musicFolder, name).toPath()));
        }

        // Save to, two tracks of one album: one folder holds both, and the album's cover beside them.
        createFolder(other, "/PDVD/Music/marsh/");
        store(other, "/PDVD/.thumb/x.jpg", "Photo", 900);
        store(other, "/PDVD/Music/marsh/reed.wav", "Music", 12000);
        store(other, "/PDVD/Music/marsh/cello.wav", "Music", 18000);
        sync(cloud);
        rows = cloudRows("/PDVD/Music/marsh/", "music_file");
        for (JSONObject row : rows) row.put("artist", "Marsh").put("album", "Marsh");
        selectAll(music, "list", "music_file", rows, "BottomBarContextMenuCloud", R.id.btn_saveto).performClick();
        waitFor(() -> find(musicFolder, "reed.wav") != null && find(musicFolder, "cello.wav") != null);
        File album = find(musicFolder, "reed.wav").getParentFile();
        assertEquals(album, find(musicFolder, "cello.wav").getParentFile());
        waitFor(() -> new File(album, "AlbumArt.jpg").length() == 900);
        cloud.release();
    }

    @Test
    public void deletingNoFilesReportsSuccess() throws Exception {
        CloudManager cloud = signInApp();
        AtomicReference<String> outcome = new AtomicReference<>();
        cloud.deleteCloudFiles(new ArrayList<>(), new CloudFileListener() {
            @Override
            public void onSuccess(Object result) {
                outcome.set("done");
            }
        });
        waitFor(() -> outcome.get() != null);
        cloud.release();
    }

    @Test
    public void aPlaylistWithoutAMediaListIsListedWithNoChildren() throws Exception {
        Robolectric.buildActivity(MainPage.class).setup();
        CloudManager cloud = signInApp();
        String tags = URLEncoder.encode("{\"name\":\"Empty\",\"playlistType\":\"music\"}", "UTF-8");
        send("POST", server.url("/cloud/createFolder"), ("accessToken=" + otherClient() + "&path=" + MediaPaths.getPlaylistPath() + "Empty/&mediaType=Playlist&tags=" + tags).getBytes());
        sync(cloud);
        List<JSONObject> rows = cloudRows("id_cloud_playlists_music", "music_playlist");
        assertEquals(1, rows.size());
        cloud.release();
    }

    @Test
    public void pagedChangesAreAppliedOnTheCacheAndAPurgedRevisionIsRefetched() throws Exception {
        CloudManager cloud = signInApp();
        String other = otherClient();
        // 401 changes come in two pages of 400.
        for (int i = 0; i < 401; i++)
            createFolder(other, "/PDVD/Photo/f" + i + "/");
        sync(cloud);
        assertEquals(401, rows(cloud));
        assertNotNull(cloud.getCloudItemByPath("/PDVD/Photo/f400/"));
        assertEquals(401, cloud.cloudStore.getCloudRevision(cloud.getUserId()));

        // The next changes are applied on top of what is cached, a delete as a delete.
        createFolder(other, "/PDVD/Photo/f401/");
        send("POST", server.url("/cloud/delete"), ("accessToken=" + other + "&path=/PDVD/Photo/f0/").getBytes());
        sync(cloud);
        assertEquals(401, rows(cloud));
        assertNull(cloud.getCloudItemByPath("/PDVD/Photo/f0/"));
        assertNotNull(cloud.getCloudItemByPath("/PDVD/Photo/f401/"));

        // The cloud purges history past the cached revision: the delete of f1 is no longer in the
        // changes, so the cache is dropped and everything is fetched again.
        send("POST", server.url("/cloud/delete"), ("accessToken=" + other + "&path=/PDVD/Photo/f1/").getBytes());
        server.cloud.purgeDeleted(EMAIL);
        sync(cloud);
        assertEquals(400, rows(cloud));
        assertNull(cloud.getCloudItemByPath("/PDVD/Photo/f1/"));
        assertEquals(404, cloud.cloudStore.getCloudRevision(cloud.getUserId()));
        cloud.release();
    }

    @Test
    public void aFailedUploadPartIsRetriedOnceThenTheFailureIsReported() throws Exception {
        CloudManager cloud = signInApp();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File one = writeFile(new File(pictures, "one.jpg"), 40000);
        File two = writeFile(new File(pictures, "two.jpg"), 40000);
        String base = MediaPaths.getMobileUploadPath(MediaType.Photo);
        ArrayList<Object> files = new ArrayList<>();

        // One failed transfer of a part: the part is sent again and the upload completes.
        server.failNext("/cloud/upload/", 1);
        files.add(item(one.getPath()));
        UploadManager.getInstance(app).uploadFiles(files, StartMode.MANUAL, null);
        waitFor(() -> last(uploads) != null && last(uploads).success);
        assertEquals(1, last(uploads).totalCount);
        assertEquals(0, last(uploads).failedCount);
        assertArrayEquals(Files.readAllBytes(one.toPath()), server.cloud.content(EMAIL, base + MediaPaths.getCacheKey(app, one)));

        // The retry fails too: the upload is given up and reported as failed.
        uploads.clear();
        server.failNext("/cloud/upload/", 2);
        files.clear();
        files.add(item(two.getPath()));
        UploadManager.getInstance(app).uploadFiles(files, StartMode.MANUAL, null);
        waitFor(() -> last(uploads) != null && last(uploads).success);
        assertEquals(1, last(uploads).failedCount);
        assertFalse(Float.isNaN(last(uploads).progress) || Float.isInfinite(last(uploads).progress));
        assertNull(server.cloud.content(EMAIL, base + MediaPaths.getCacheKey(app, two)));
        cloud.release();
    }

    static <T> T last(List<T> events) {
        synchronized (events) {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }

    @Test
    public void aCancelledOrFailedDownloadLeavesNoFile() throws Exception {
        CloudManager cloud = signInApp();
        String path = "/PDVD/Video/trip/clip.mp4";
        store(otherClient(), path, "Video", 1024 * 1024);
        sync(cloud);
        server.cloud.setTransferDelayMillis(100);

        DownloadManager downloads = DownloadManager.getInstance();
        waitFor(() -> downloads.service != null);
        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        AtomicReference<String> outcome = new AtomicReference<>();
        downloads.downloadMediaCloudFile(CloudMetadataReader.getMetadata(app, path), dest, DownloadMode.MANUAL, null,
                new CloudFileListener() {
                    @Override
                    public void onSuccess(Object result) {
                        outcome.set("done");
                    }

                    @Override
                    public void onError(Object error) {
                        outcome.set("stopped");
                    }
                });
        File partial = new File(dest.getPath() + ".tmp");
        waitFor(() -> partial.length() > 0);
        downloads.cancelAll(DownloadMode.MANUAL);
        waitFor(() -> outcome.get() != null);
        assertEquals("stopped", outcome.get());
        assertFalse(dest.exists());

        // Downloaded again while the server fails it: the one download is counted failed, at a finite progress.
        List<DownloadEvent> events = Collections.synchronizedList(new ArrayList<>());
        downloads.addObserver((o, e) -> events.add((DownloadEvent) e));
        server.failNext("/cloud/content/", 1);
        downloads.downloadMediaCloudFile(CloudMetadataReader.getMetadata(app, path), dest, DownloadMode.MANUAL, null, null);
        waitFor(() -> last(events) != null && last(events).failedCount == 1);
        assertFalse(Float.isNaN(last(events).progress) || Float.isInfinite(last(events).progress));
        assertFalse(dest.exists());
        cloud.release();
    }

    @Test
    public void anExpiredSessionSendsTheUserBackToSignIn() throws Exception {
        CloudManager cloud = signInApp();
        server.cloud.expireSessions(EMAIL);

        // Opening the cloud checks the sign-in, which fails, and starts sign-in again.
        Outcome check = new Outcome();
        cloud.checkSignedIn(true, check);
        assertEquals(CloudError.INVALID_ACCESS_TOKEN, ((CloudException) check.await().error.get()).errorType);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        cloud.signIn(host);
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        assertEquals(SignInActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(cloud.getAccountName());
        cloud.release();
    }

    static File find(File dir, String name) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    File found = find(f, name);
                    if (found != null) return found;
                } else if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
