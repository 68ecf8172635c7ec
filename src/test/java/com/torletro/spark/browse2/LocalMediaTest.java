/*
 * Seeds the Robolectric media store with real files, starts MainPage, and drives
 * HUFPALLOCALDEVICEBROWSE the way the page script does, reading each answer back through
 * PageWebView by its callback name. The returned items are then handed to the ContentBrowser
 * bridges, and the rows their list or grid adapters render are read back as text. Other tests run
 * the ContentProviderAccessor scanner and check the file names it copied into its own database.
 * The setup resets process-wide caches and counters before the page is built, so one test's
 * scanner, folder lists or users never carry into the next.
 */
package com.torletro.spark.browse2;

import static com.torletro.util.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.browser.BrowserPresenter;
import com.torletro.browser.ContentBrowser;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageWebView;
import com.torletro.huf4android.Start;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.auth.SignInActivity;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.widget.SearchModes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browsing the phone's videos, music and photos: a few files in the media store, MainPage started,
 * and the page's part (browse calls on HUFPALLOCALDEVICEBROWSE, feeding the native browsers) played here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class LocalMediaTest {
    /**
     * Every path passed to add is relative to this directory, so each row's "_data" names a real
     * file; the delete test relies on this to check that the file is gone from disk.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private ContentResolver resolver;
    private ActivityController<MainPage> controller;
    private MainPage page;
    private BrowseService browse;
    /**
     * Raised before each browse call so the callback and ticket are unique within a test. The
     * first call uses "onBrowse1" and "t1", the second "onBrowse2" and "t2", so one answer is
     * never read under an earlier call's name.
     */
    private int tickets;

    /** Writes the file and adds its row as the media scanner would, with the tags it reads. */
    private Uri add(Uri table, String path, String... tags) throws Exception {
        // Parent folders are created first because paths such as "Music/Ann Rain/rain.mp3" nest
        // folders that do not exist yet.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Photos get a real 8x8 JPEG so that a thumbnail can be decoded from them. Every other
            // file gets 64 zero bytes, which only needs to exist on disk.
            if (path.endsWith(".jpg")) Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // Tags come in name/value pairs. "title","Sunset","artist","Ann" puts title=Sunset and
        // artist=Ann; an odd count would make tags[i + 1] throw.
        for (int i = 0; i < tags.length; i += 2) values.put(tags[i], tags[i + 1]);
        // The row's Uri is returned so a test can address that one item later, as the single-item
        // query test does.
        return resolver.insert(table, values);
    }

    /**
     * The order matters here: process-wide state is reset first, then the provider is registered
     * and filled, and only then is the page built, so the page's first look at the store already
     * sees all the files.
     */
    @Before
    public void mediaStoreWithFiles() throws Exception {
        // The scanner, the folder lists, the thumbnail cache and the browse service's users are one per
        // process; each test is a new process here, whatever pages earlier tests left open.
        ReflectionHelpers.setStaticField(ContentProviderAccessor.class, "instance", null);
        BucketCache.clearCache();
        ThumbnailCache.release(RuntimeEnvironment.getApplication());
        ((AtomicInteger) ReflectionHelpers.getStaticField(BrowseService.class, "refCount")).set(0);
        Start.device();
        PageWebView.scripts.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The provider must be registered before the inserts below, because resolver.insert needs
        // a provider for the media authority to reach.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        resolver = app.getContentResolver();
        // Videos form two folders: Trip holds two files (hike, beach) and Home holds one (cat).
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Trip/hike.mp4");
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Trip/beach.mp4");
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Home/cat.mp4");
        // Songs: Ann has two (Sunset on album Evening, Sunrise on album Morning) and Bob has one
        // (Rain on album Morning).
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/sunset.mp3", "title", "Sunset", "artist", "Ann", "album", "Evening");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/sunrise.mp3", "title", "Sunrise", "artist", "Ann", "album", "Morning");
        // The folder name contains "Ann", but the artist is Bob; the search test uses this to show
        // that paths are not searched.
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Ann Rain/rain.mp3", "title", "Rain", "artist", "Bob", "album", "Morning");
        // No title tag is given, so the photos' titles ("sea", "sun") come from their file names.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Holiday/sea.jpg");
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Holiday/sun.jpg");
        // setup() runs create, start and resume; the page is built only after the store is filled.
        controller = Robolectric.buildActivity(MainPage.class).setup();
        page = controller.get();
        browse = (BrowseService) page.getJavaScriptInterface("HUFPALLOCALDEVICEBROWSE");
    }

    @After
    public void closePage() {
        // Runs the page through the rest of its lifecycle so the next test starts with no activity
        // of this one still resumed.
        controller.pause().stop().destroy();
    }

    /** The items the page's browse call gets, as the page calls it; search is the page's criteria or "". */
    private JSONArray browse(String objectId, String search, String thumbnailPageSize) throws Exception {
        // Pre-increment, so the callback and ticket numbering starts at 1.
        String callback = "onBrowse" + ++tickets;
        // The search criteria go last; an empty string means no filter. thumbnailPageSize "0" is
        // used wherever a test needs only the items.
        browse.browse(objectId, "0", "50", "t" + tickets, callback, thumbnailPageSize, "0", search);
        JSONObject result = PageWebView.answer(callback);
        // Any error code fails the test here, so callers can read the result array directly.
        assertEquals("BROWSE_OK", result.getString("errCode"));
        return result.getJSONArray("result");
    }

    private static List<String> titles(JSONArray items) throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads metadata.title from each item, keeping the order the browse returned.
        for (int i = 0; i < items.length(); i++) titles.add(items.getJSONObject(i).getJSONObject("metadata").getString("title"));
        return titles;
    }

    private static String search(String value) {
        // search("sun") yields {"searchType":"Title","searchValue":"sun"}. The value is inserted
        // as is, without escaping.
        return "{\"searchType\":\"Title\",\"searchValue\":\"" + value + "\"}";
    }

    /** The page opens a browser page and hands it the items, as the page script does; the texts of each row shown. */
    private List<String> show(String pageName, String bridge, String layout, JSONArray items, String type) throws Exception {
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView(pageName);
        // The view is pushed before the bridge is fetched, as the page does before it feeds a
        // browser page.
        ContentBrowser browser = (ContentBrowser) page.getJavaScriptInterface(bridge);
        browser.setBrowserType(layout);
        browser.setType(type);
        // The total is given before any row, and the last addData call passes true. For three
        // items the calls carry (false,0), (false,1), (true,2).
        browser.setTotalDataLength(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Only the id, the type and the title reach the native row, so the rendered texts come
            // from these values.
            JSONObject row = new JSONObject().put("itemId", item.getJSONObject("attributes").getString("id")).put("type", type)
                    .put("title", item.getJSONObject("metadata").getString("title"));
            browser.addData(i == items.length() - 1, i, row.toString());
        }
        // Runs the UI work the browser posted, so the adapter holds the rows before they are read.
        ShadowLooper.idleMainLooper();
        // Only "grid" picks the grid view; every other layout, such as "list" or "listall", reads
        // the list view.
        AbsListView list = find(browser.getRootView().findViewById(layout.equals("grid") ? R.id.browserGridView : R.id.browserListView));
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(adapter.getView(i, null, list), texts);
            // Rows with no non-empty text are left out, so the returned count can be lower than
            // the adapter's count.
            if (!texts.isEmpty()) rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static AbsListView find(View view) {
        // Depth-first search in child order: the view itself, then each child's subtree, returning
        // the first list found. It returns null if there is none, and the caller's getAdapter()
        // would then throw.
        if (view instanceof AbsListView) return (AbsListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        // Pre-order walk: a parent's text comes before its children's, and empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void pageAndNativeBrowsersListTheLocalMedia() throws Exception {
        JSONArray folders = browse("id_medialibrary_video_localmedia", "", "0");
        // Folders are sorted by name, so Home comes before Trip. Index 1 is therefore Trip, with
        // its two videos.
        assertEquals(Arrays.asList("Home", "Trip"), titles(folders));
        assertEquals("2", folders.getJSONObject(1).getJSONObject("attributes").getString("childCount"));
        List<String> rows = show("VideoBrowser", "HUFVIDEOBROWSERCONTROLLER", "list", folders, "video_folder");
        assertTrue(rows.toString(), rows.size() == 2 && rows.get(0).contains("Home") && rows.get(1).contains("Trip"));

        JSONArray albums = browse("id_medialibrary_music_localmedia_album", "", "0");
        // Albums are grouped across artists: Morning holds both Sunrise and Rain, yet it is listed
        // once.
        assertEquals(Arrays.asList("Evening", "Morning"), titles(albums));
        JSONArray artists = browse("id_medialibrary_music_localmedia_artist", "", "0");
        assertEquals(Arrays.asList("Ann", "Bob"), titles(artists));
        rows = show("MusicBrowser", "HUFMUSICBROWSERCONTROLLER", "grid", artists, "music_folder");
        assertTrue(rows.toString(), rows.size() == 2 && rows.get(0).contains("Ann") && rows.get(1).contains("Bob"));

        JSONArray photos = browse("id_medialibrary_image_all", "", "0");
        assertEquals(Arrays.asList("sea", "sun"), titles(photos));
        assertEquals(2, show("PhotoBrowser", "HUFPHOTOBROWSERCONTROLLER", "grid", photos, "photo_file").size());

        // "sun" matches Sunrise and Sunset by title, and they come back ordered by title rather
        // than by when they were inserted.
        assertEquals(Arrays.asList("Sunrise", "Sunset"), titles(browse("id_medialibrary_music_localmedia_all", search("sun"), "0")));
    }

    @Test
    public void pageShowsTheBrowsersBottomTabBar() throws Exception {
        show("VideoBrowser", "HUFVIDEOBROWSERCONTROLLER", "list", browse("id_medialibrary_video_localmedia", "", "0"), "video_folder");
        ContentBrowser browser = (ContentBrowser) page.getJavaScriptInterface("HUFVIDEOBROWSERCONTROLLER");
        // The bar's style is set, then the page shows the bar's element; the tabs are read only
        // after the looper runs what this posted.
        browser.setBottomBarStyle("BottomBarPhoto");
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();
        ViewGroup bar = browser.getRootView().findViewById(R.id.layout_bottombar);
        for (int id : new int[] { R.id.btn_folder, R.id.btn_playlists, R.id.btn_browse_by_folder })
            assertEquals(View.VISIBLE, bar.findViewById(id).getVisibility());
        // The folder tab starts selected.
        assertTrue(bar.findViewById(R.id.btn_folder).isSelected());
        // A tab goes to the page's script object of the browser.
        bar.findViewById(R.id.btn_playlists).performClick();
        // told returns the arguments the page script was called with, so a tap on the playlists
        // tab reaches the script as viewBySelected("playlist").
        assertEquals("\"playlist\"", PageWebView.told("huf.VideoBrowserController.viewBySelected("));
    }

    @Test
    public void glGridPutsItsViewInThePagesGridContainer() throws Exception {
        // The GL grid is put into the page's grid container, as the browser page does after a turn.
        ViewGroup container = ((ContentBrowser) page.getJavaScriptInterface("HUFPHOTOBROWSERCONTROLLER")).getRootView().findViewById(R.id.browserGridView);
        BrowserPresenter grid = new BrowserPresenter();
        // The container must be set before updateTopBar, which puts exactly one child into the GL
        // root layout checked below.
        grid.setContainer(container);
        grid.updateTopBar();
        assertEquals(1, ((ViewGroup) container.findViewById(R.id.gl_root_view_layout)).getChildCount());
    }

    @Test
    public void topBarKeepsHomeHiddenAndBackShownWhenThePageComesBack() throws Exception {
        show("VideoBrowser", "HUFVIDEOBROWSERCONTROLLER", "list", browse("id_medialibrary_video_localmedia", "", "0"), "video_folder");
        LayoutManager layout = (LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER");
        // Outside search the top bar shows back and hides home, whatever the page asks.
        layout.setDomVisibility("this.doms.topHomeDiv", true);
        layout.setDomVisibility("this.doms.topBackDiv", false);
        layout.pushView("MusicBrowser");
        layout.popView(null);
        ShadowLooper.idleMainLooper();
        View top = ((ContentBrowser) page.getJavaScriptInterface("HUFVIDEOBROWSERCONTROLLER")).getRootView();
        assertEquals(View.GONE, top.findViewById(R.id.TopImageButtonHomePage).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.TopImageButtonBack).getVisibility());
    }

    @Test
    public void allSongsListShowsSongsWithoutADuration() throws Exception {
        // The songs were added without any duration tag, yet each one still renders as a row.
        List<String> rows = show("MusicBrowser", "HUFMUSICBROWSERCONTROLLER", "listall", browse("id_medialibrary_music_localmedia_all", "", "0"), "music_file");
        assertEquals(3, rows.size());
        // Rows follow the browse order by title: Rain, Sunrise, Sunset.
        assertTrue(rows.toString(), rows.get(0).contains("Rain") && rows.get(1).contains("Sunrise") && rows.get(2).contains("Sunset"));
    }

    @Test
    public void allSongsListShownAgainListsItsSongs() throws Exception {
        JSONArray songs = browse("id_medialibrary_music_localmedia_all", "", "0");
        show("MusicBrowser", "HUFMUSICBROWSERCONTROLLER", "listall", songs, "music_file");
        ContentBrowser browser = (ContentBrowser) page.getJavaScriptInterface("HUFMUSICBROWSERCONTROLLER");
        // The page hides the list while it prepares, then hands it the songs again and shows it.
        browser.showTextView("Preparing_media_files", null);
        for (int i = 0; i < songs.length(); i++) {
            String title = songs.getJSONObject(i).getJSONObject("metadata").getString("title");
            browser.addData(i == songs.length() - 1, i, new JSONObject().put("type", "music_file").put("title", title)
                    .put("filePath", title + ".mp3").toString());
        }
        // A null text shows the list again. The rows are read only after the looper has run.
        browser.showTextView(null, null);
        ShadowLooper.idleMainLooper();
        AbsListView list = find(browser.getRootView().findViewById(R.id.browserListView));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            if (!texts.isEmpty()) rows.add(String.join(" ", texts));
        }
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Rain") && rows.get(2).contains("Sunset"));
    }

    @Test
    public void videoListSwitchedToPlaylistsKeepsItsRows() throws Exception {
        show("VideoBrowser", "HUFVIDEOBROWSERCONTROLLER", "list", browse("id_medialibrary_video_localmedia", "", "0"), "video_folder");
        ContentBrowser browser = (ContentBrowser) page.getJavaScriptInterface("HUFVIDEOBROWSERCONTROLLER");
        // Switching the layout to playlists must keep the video list in place and visible.
        browser.setBrowserType("listplaylist");
        ShadowLooper.idleMainLooper();
        assertTrue(browser.getListViewVideo() != null);
        assertEquals(View.VISIBLE, browser.getRootView().findViewById(R.id.browserListView).getVisibility());
    }

    @Test
    public void topBarSearchesAndItsSourceMenuOpensTheCloud() throws Exception {
        show("VideoBrowser", "HUFVIDEOBROWSERCONTROLLER", "list", browse("id_medialibrary_video_localmedia", "", "0"), "video_folder");
        ContentBrowser browser = (ContentBrowser) page.getJavaScriptInterface("HUFVIDEOBROWSERCONTROLLER");
        View top = browser.getRootView();
        // Search: the field shows, with the local videos' titles to suggest.
        top.findViewById(R.id.TopButtonSearch).performClick();
        assertEquals(SearchModes.INPUT, browser.getSearchLayoutMode());
        assertEquals(View.VISIBLE, top.findViewById(R.id.TopSearchRegion).getVisibility());
        AutoCompleteTextView field = top.findViewById(R.id.TopEditSearch);
        // Suggestions are built off the main thread, so the test waits for the adapter before
        // typing.
        waitFor(() -> field.getAdapter() != null);
        // Enter runs the typed search on the page and shows the word as the result's title.
        field.setText("Trip ");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("\"trip\",\"Title\"", PageWebView.told("huf.VideoBrowserController.doSearch("));
        assertEquals(SearchModes.RESULT, browser.getSearchLayoutMode());
        assertEquals("Trip ", ((TextView) top.findViewById(R.id.TopSearchResultTitle)).getText().toString());
        top.findViewById(R.id.TopImageButtonBack).performClick();
        assertEquals(SearchModes.NONE, browser.getSearchLayoutMode());
        // A picked title suggestion is the video's name as its row shows it: its search, sent back by the page, lists that video.
        top.findViewById(R.id.TopButtonSearch).performClick();
        waitFor(() -> field.getAdapter() != null);
        field.setText("hik");
        // "hik" matches only hike among hike, beach and cat, so exactly one suggestion is left.
        waitFor(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The first and only suggestion is clicked, as a finger on the drop-down would do.
        suggestions.performItemClick(field.getAdapter().getView(0, null, suggestions), 0, 0);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        String picked = PageWebView.told("huf.VideoBrowserController.doSearch(");
        // told returns the call's quoted arguments. Wrapping them in brackets and parsing them as
        // a JSON array gives the first argument as a plain string, which is then searched again
        // and must list only hike.
        assertEquals(Arrays.asList("hike"), titles(browse("id_medialibrary_video_all", search(new JSONArray("[" + picked + "]").getString(0)), "0")));
        // Select mode: Done goes to the browser's script object, Cancel to the page's menu entry.
        top.findViewById(R.id.TopDoneButton).performClick();
        // Only that the call reached the script object is needed; its arguments are not checked.
        PageWebView.told("huf.VideoBrowserController.doneBtnClicked(");
        top.findViewById(R.id.TopCancelButton).performClick();
        assertEquals("\"_onMenu\"", PageWebView.told("HUFPALNATIVECALLBACK("));
        // More: the source menu; its cloud entry opens the cloud, which nobody signed in to yet.
        top.findViewById(R.id.TopButtonMore).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The cloud button sits in the first row of the source menu.
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.BtnCLCloud).performClick();
        // The sign-in screen is started asynchronously, so the test waits until a started activity
        // appears.
        waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        assertEquals(SignInActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void sortOrdersAndFolderFilters() throws Exception {
        // Sunset was inserted first, yet the order is by title.
        assertEquals(Arrays.asList("Rain", "Sunrise", "Sunset"), titles(browse("id_medialibrary_music_localmedia_all", "", "0")));
        // Index 1 is Trip, because folders sort by name.
        String trip = browse("id_medialibrary_video_localmedia", "", "0").getJSONObject(1).getJSONObject("attributes").getString("id");
        assertEquals(Arrays.asList("beach", "hike"), titles(browse(trip, "", "0")));
        // By folder: the storage root, then its visible folders by name ahead of the folder's own videos.
        new File(root, "Movies/.cache").mkdirs();
        new File(root, "Movies/archive").mkdirs();
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/intro.mp4");
        // The first entry of browse-by-folder is the storage root.
        String storage = browse("id_medialibrary_video_browsebyfolder", "", "0").getJSONObject(0).getJSONObject("attributes").getString("id");
        JSONArray top = browse(storage, "", "0");
        String movies = null;
        // movies stays null if no entry is titled Movies, and the next browse then gets a null id.
        for (int i = 0; i < top.length(); i++) if (titles(top).get(i).equals("Movies")) movies = top.getJSONObject(i).getJSONObject("attributes").getString("id");
        // Folders are sorted ignoring case: by plain character codes "Home" would sort before
        // "archive". The folder's own video, intro, comes after all the folders.
        assertEquals(Arrays.asList("archive", "Home", "Trip", "intro"), titles(browse(movies, "", "0")));
    }

    @Test
    public void searchMatchesTitleArtistOrAlbumOnly() throws Exception {
        String all = "id_medialibrary_music_localmedia_all";
        // "ann" matches the artist of Sunrise and Sunset. Rain is not listed even though its
        // folder is "Ann Rain", so paths are not searched.
        assertEquals(Arrays.asList("Sunrise", "Sunset"), titles(browse(all, search("ann"), "0")));
        // "morn" matches album Morning, which both Rain and Sunrise are on.
        assertEquals(Arrays.asList("Rain", "Sunrise"), titles(browse(all, search("morn"), "0")));
        // No field holds "bob rain" whole, yet Rain (artist Bob, title Rain) is still found, so
        // the words are matched on their own.
        assertEquals(Arrays.asList("Rain"), titles(browse(all, search("bob rain"), "0")));
        // "mp3" appears only in the file names, which are not searched. A "%" matches nothing,
        // whereas as a LIKE wildcard it would match every song.
        assertEquals(0, browse(all, search("mp3"), "0").length());
        assertEquals(0, browse(all, search("%"), "0").length());
    }

    private void scan() throws Exception {
        ContentProviderAccessor scanner = ContentProviderAccessor.getInstance();
        scanner.refresh(true);
        // Polls every 10 ms until the scanner is idle and its full scan is done. It fails with
        // "scan ends" once 20 seconds have passed.
        for (long end = System.currentTimeMillis() + 20000; scanner.scanState != 0 || !scanner.fullScanDone; Thread.sleep(10))
            assertTrue("scan ends", System.currentTimeMillis() < end);
    }

    private List<String> stored(String table) {
        List<String> names = new ArrayList<>();
        // Reads the scanner's own database, not the media store.
        try (Cursor c = ContentProviderAccessor.getDatabase().getWritableDatabase().query(table, new String[] { "_data" }, null, null, null, null, "_data")) {
            while (c.moveToNext()) names.add(new File(c.getString(0)).getName());
        }
        // Sorting by file name is needed even though the query orders by path. By path, Home/cat
        // comes before Trip/beach, but by name beach comes before cat.
        names.sort(null);
        return names;
    }

    @Test
    public void deletedFileLeavesTheListAndTheDatabase() throws Exception {
        // The scan comes first so the database holds the rows that the delete must remove.
        scan();
        assertEquals(Arrays.asList("beach.mp4", "cat.mp4", "hike.mp4"), stored("video"));
        String trip = browse("id_medialibrary_video_localmedia", "", "0").getJSONObject(1).getJSONObject("attributes").getString("id");
        JSONArray videos = browse(trip, "", "0");
        // Videos sort by title, so index 0 is beach. Its id is passed as a one-element JSON array.
        browse.destroyObject(trip, new JSONArray().put(videos.getJSONObject(0).getJSONObject("attributes").getString("id")).toString(), "d", "onDestroy");
        // Waits for the delete's answer before the disk and the lists are checked.
        PageWebView.answer("onDestroy");
        assertFalse(new File(root, "Movies/Trip/beach.mp4").exists());
        assertEquals(Arrays.asList("hike"), titles(browse(trip, "", "0")));
        // The row is gone from the scanner's database as well as from the browse.
        assertEquals(Arrays.asList("cat.mp4", "hike.mp4"), stored("video"));
    }

    @Test
    public void rescanAddsNewFilesAndDropsRemovedOnes() throws Exception {
        scan();
        // A file added since the page last browsed is copied without a full scan...
        long lastBrowse = System.currentTimeMillis() / 1000 - 1;
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/dusk.mp3", "title", "Dusk", "artist", "Cy", "album", "Night");
        boolean[] copied = { false };
        // The callback sets the flag once the newer rows have been copied; the loop below polls
        // for it for up to 20 seconds.
        ContentProviderAccessor.getInstance().queryMediaSince(lastBrowse, () -> copied[0] = true);
        for (long end = System.currentTimeMillis() + 20000; !copied[0]; Thread.sleep(10))
            assertTrue("new files copied", System.currentTimeMillis() < end);
        assertEquals(Arrays.asList("dusk.mp3", "rain.mp3", "sunrise.mp3", "sunset.mp3"), stored("audio"));
        // ...and a full rescan drops a file the media store no longer has.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[] { "Rain" });
        scan();
        assertEquals(Arrays.asList("dusk.mp3", "sunrise.mp3", "sunset.mp3"), stored("audio"));
        assertEquals(Arrays.asList("Dusk", "Sunrise", "Sunset"), titles(browse("id_medialibrary_music_localmedia_all", "", "0")));
        // Bob's only song is gone, so Bob drops out of the artists and the new artist Cy appears.
        assertEquals(Arrays.asList("Ann", "Cy"), titles(browse("id_medialibrary_music_localmedia_artist", "", "0")));
    }

    @Test
    public void photosWithoutThumbnailsGetOneMade() throws Exception {
        // The page asks for thumbnails in pages of 10: the items come first, their thumbnails after.
        browse.browse("id_medialibrary_image_all", "0", "50", "p", "onPhotos", "10", "0", "");
        JSONObject first = PageWebView.answer("onPhotos");
        // The first answer has no thumbnail yet: albumArtURI is empty.
        assertEquals("", first.getJSONArray("result").getJSONObject(0).getJSONObject("metadata").getString("albumArtURI"));
        JSONObject thumbnails = PageWebView.answer("onPhotos");
        // The second answer is flagged as a thumbnail update, and every one of the 2 photos now
        // names a file that is not empty.
        assertTrue(thumbnails.getBoolean("bThumbnailUpdate"));
        JSONArray items = thumbnails.getJSONArray("result");
        assertEquals(2, items.length());
        for (int i = 0; i < items.length(); i++)
            assertTrue(items.toString(), new File(items.getJSONObject(i).getJSONObject("metadata").getString("albumArtURI")).length() > 0);
    }

    @Test
    public void musicHomeIconsShowTheAlbumsArtFile() throws Exception {
        long album;
        // Looks up the id of the album Evening so the art row can refer to it.
        try (Cursor c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "album = ?", new String[] { "Evening" }, null)) {
            c.moveToFirst();
            album = c.getLong(0);
        }
        // add also writes cover.jpg as a real JPEG, and links it to the album through album_id.
        add(Uri.parse("content://media/external/audio/albumart"), "Music/cover.jpg", "album_id", String.valueOf(album));
        JSONArray icons = browse("id_medialibrary_music_home", "", "0");
        // The first home icon's art is that file's path.
        assertEquals(new File(root, "Music/cover.jpg").getPath(), icons.getJSONObject(0).getJSONObject("metadata").getString("albumArtURI"));
    }

    @Test
    public void oneItemUriQueriesAndDeletesOnlyThatItemInTheDatabase() throws Exception {
        // Keeps the single-item Uri for the query and the delete below.
        Uri dog = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Home/dog.mp4");
        scan();
        assertEquals(Arrays.asList("beach.mp4", "cat.mp4", "dog.mp4", "hike.mp4"), stored("video"));
        // A Uri that names one item returns only that row, not the whole table.
        try (Cursor c = ContentProviderAccessor.getInstance().query(dog, new String[] { "_data" }, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // Deleting through the item Uri removes dog alone, leaving the other three videos.
        ContentProviderAccessor.getInstance().delete(dog, null, null);
        assertEquals(Arrays.asList("beach.mp4", "cat.mp4", "hike.mp4"), stored("video"));
    }
}
