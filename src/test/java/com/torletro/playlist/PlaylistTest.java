/*
 * Drives a music playlist through the browse bridge the page calls, and through the
 * drag-to-reorder screen, checking each step by what is read back. Setup writes three small MP3
 * files, registers them in the media store served by MediaStoreProvider and builds MainPage, from
 * which both tests take JavaScript interfaces by name. The bridge answers through named page
 * callbacks: each request takes a fresh callback name from a shared counter, and
 * PageWebView.answer fetches the JSON passed to that callback. The second test hands rows to the
 * reorder activity, drags one row, saves, and checks the scripts MainPage then sends to the page.
 */
package com.torletro.playlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torletro.browser.ContentBrowser;
import com.torletro.browser.MediaItem2;
import com.torletro.browser.MusicPlaylistView;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageWebView;
import com.torletro.huf4android.Start;
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.layout.LayoutManager;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse2.BrowseService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Music playlists as the page keeps them: create, add, rename, reorder, remove and delete through
 * the local browse bridge (HUFPALLOCALDEVICEBROWSE), each read back by browsing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class PlaylistTest {
    /**
     * Object id of the playlist container: browsing it lists the playlists, and createObject or
     * destroyObject on it makes or deletes a whole playlist.
     */
    static final String PLAYLISTS = "id_medialibrary_music_playlist";
    MainPage page;
    BrowseService browse;
    /**
     * Counter behind callback(); each request bumps it, so callback names and the "t" tokens built
     * from it stay distinct within a test.
     */
    int tickets;

    @Before
    public void threeSongsAndMainPage() throws Exception {
        Start.device();
        Application app = RuntimeEnvironment.getApplication();
        // Media store inserts and queries go to MediaStoreProvider under the standard authority,
        // so the rows written below are the songs the app browses.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (String name : new String[] { "Dawn", "Noon", "Dusk" }) {
            File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name + ".mp3");
            // The Music folder is made first because FileOutputStream does not create missing
            // parent directories; each song is then 64 zero bytes.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[64]); }
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("title", name);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The recorded scripts are a static list and would carry over between tests; clearing them
        // before MainPage is built leaves only this test's scripts.
        PageWebView.scripts.clear();
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        // The object registered under this name is the one the page would call; the tests call its
        // methods directly.
        browse = (BrowseService) page.getJavaScriptInterface("HUFPALLOCALDEVICEBROWSE");
    }

    /** The JSON the page's callback is called with, a success. */
    private static JSONObject answer(String callback) throws Exception {
        // Looks up what was passed to the named callback; the assertion makes any bridge error
        // fail the test at the request that caused it.
        JSONObject result = PageWebView.answer(callback);
        assertEquals("BROWSE_OK", result.getString("errCode"));
        return result;
    }

    private String callback() {
        // Pre-increment: the first call returns onAnswer1 and leaves tickets at 1, which the
        // caller reuses for its "t1" token.
        return "onAnswer" + ++tickets;
    }

    private JSONArray browse(String objectId) throws Exception {
        String callback = callback();
        // The token is built after callback(), so request token and callback name share one
        // number.
        browse.browse(objectId, "0", "50", "t" + tickets, callback, "0", "0", "");
        return answer(callback).getJSONArray("result");
    }

    /**
     * Collects items[i][group][name] in list order; a missing group or name makes org.json throw
     * JSONException.
     */
    private static List<String> field(JSONArray items, String group, String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) values.add(items.getJSONObject(i).getJSONObject(group).getString(name));
        return values;
    }

    private JSONObject call(String method, String objectId, JSONArray json) throws Exception {
        String callback = callback();
        // createObject, reorderObject and destroyObject share one signature (object id, JSON array
        // as text, token, callback), so one reflective call serves all three; an unknown name
        // throws NoSuchMethodException.
        BrowseService.class.getMethod(method, String.class, String.class, String.class, String.class)
                .invoke(browse, objectId, json.toString(), "t" + tickets, callback);
        return answer(callback);
    }

    @Test
    public void playlistIsMadeRenamedReorderedAndDeleted() throws Exception {
        // Every local song; their ids become the new playlist's entries.
        JSONArray songs = browse("id_medialibrary_music_localmedia_all");
        // Creating under PLAYLISTS with one name makes a playlist; its id is read from the first
        // result's attributes.
        String mix = call("createObject", PLAYLISTS, new JSONArray().put("Mix")).getJSONArray("result")
                .getJSONObject(0).getJSONObject("attributes").getString("id");
        JSONArray ids = new JSONArray();
        for (String id : field(songs, "attributes", "id")) ids.put(id);
        // The same method under a playlist's id adds the songs to it instead of making a playlist.
        call("createObject", mix, ids);
        JSONArray entries = browse(mix);
        // The expected entry order is alphabetical by title.
        assertEquals(List.of("Dawn", "Dusk", "Noon"), field(entries, "metadata", "title"));

        List<String> entryIds = field(entries, "attributes", "id");
        // The new order is the full list of entry ids, third, first, second, which is Noon, Dawn,
        // Dusk.
        call("reorderObject", mix, new JSONArray().put(entryIds.get(2)).put(entryIds.get(0)).put(entryIds.get(1)));
        assertEquals(List.of("Noon", "Dawn", "Dusk"), field(browse(mix), "metadata", "title"));

        // entryIds were read before the reorder, so index 0 is still Dawn's entry: entry ids
        // survive reordering.
        call("destroyObject", mix, new JSONArray().put(entryIds.get(0)));
        assertEquals(List.of("Noon", "Dusk"), field(browse(mix), "metadata", "title"));

        String callback = callback();
        // updateObject takes the new name as plain text, not a JSON array, so it is called without
        // call().
        browse.updateObject(mix, "Evening", "t", callback);
        answer(callback);
        assertEquals(List.of("Evening"), field(browse(PLAYLISTS), "metadata", "title"));

        // Destroying the playlist's own id under PLAYLISTS deletes the whole playlist rather than
        // an entry.
        call("destroyObject", PLAYLISTS, new JSONArray().put(mix));
        assertEquals(0, browse(PLAYLISTS).length());
    }

    private static void touch(View view, int action, float y) {
        // Touches the horizontal middle of the view at height y, with down time, event time and
        // meta state 0; the event is recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void reorderScreenHandsTheDraggedOrderBackToThePage() {
        // The rows the page gave the playlist view.
        SparseArray<MediaItem2> rows = new SparseArray<>();
        String[] titles = { "Dawn", "Noon", "Dusk" };
        for (int i = 0; i < titles.length; i++) {
            MediaItem2 item = new MediaItem2("");
            // Each row's index is its starting position, 0 to 2; these numbers reappear in the
            // scripts checked at the end.
            item.index = i;
            item.title = titles[i];
            rows.put(i, item);
        }
        // The music browser shows the playlist; its rows go to the reorder screen, opened for result 106.
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView("MusicBrowser");
        ((ContentBrowser) page.getJavaScriptInterface("HUFMUSICBROWSERCONTROLLER")).setBrowserType("detail");
        // Runs posted main-thread work so the pushed view and the browser type are in place before
        // the reorder screen opens.
        ShadowLooper.idleMainLooper();
        // The reorder screen reads its rows from this static field and writes the saved order back
        // to it, which is how the result is read below.
        MusicPlaylistView.reorderItems = rows;
        page.startActivityForResult(new Intent(page, PlaylistReorderActivity.class).putExtra("playlistType", "musicPlaylist"), 106);
        // The intent is only recorded, not started; the screen is built by hand from it so it gets
        // the same extras.
        Intent opened = shadowOf(page).getNextStartedActivityForResult().intent;
        PlaylistReorderActivity screen = Robolectric.buildActivity(PlaylistReorderActivity.class, opened).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.music_listView);
        // Without an explicit measure and layout the list would have no child views and the rows
        // no positions to drag between.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The user drags the first row onto the last and saves.
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        // Down on the middle of row 0, then move and up on the middle of row 2: Dawn is dragged
        // onto Dusk's place.
        touch(list, MotionEvent.ACTION_DOWN, (first.getTop() + first.getBottom()) / 2f);
        touch(list, MotionEvent.ACTION_MOVE, (last.getTop() + last.getBottom()) / 2f);
        touch(list, MotionEvent.ACTION_UP, (last.getTop() + last.getBottom()) / 2f);
        screen.findViewById(R.id.TopSaveButton).performClick();

        // The result code set on save is the one handed to MainPage below.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < MusicPlaylistView.reorderItems.size(); i++) saved.add(((MediaItem2) MusicPlaylistView.reorderItems.get(i)).title);
        // Dawn moved from first to last and the other two shifted up by one.
        assertEquals(List.of("Noon", "Dusk", "Dawn"), saved);

        // Back on MainPage, the page is told the entries in their new order, the last one marked.
        PageWebView.scripts.clear();
        // Delivers the screen's result to MainPage for the intent it started, as the system would
        // once the screen closes.
        shadowOf(page).receiveResult(opened, shadowOf(screen).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        List<String> told = new ArrayList<>();
        // Keeps the text between the parentheses of each reorderPlayListItem script, that is, its
        // arguments.
        for (String script : PageWebView.scripts) if (script.contains("reorderPlayListItem")) told.add(script.substring(script.indexOf('(') + 1, script.indexOf(')')));
        // One call per row in the new order: its original index, then whether it is the last row;
        // Noon was 1, Dusk 2 and Dawn 0, marked last.
        assertEquals(List.of("\"1\",\"false\"", "\"2\",\"false\"", "\"0\",\"true\""), told);
    }
}
