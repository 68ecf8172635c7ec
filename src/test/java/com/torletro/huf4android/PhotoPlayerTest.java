/*
 * Drives the photo viewer end to end under Robolectric, with each test playing the page script's
 * part by hand. Setup writes three JPEGs of different proportions, opens MainPage and fires its
 * page-loaded callback, then pushes the PhotoPlayer view through the layout interface. It then
 * fetches the player and controller interfaces and swaps in a surface whose canvas records where
 * each bitmap lands. Tests call the player and controller in the order the script would, and check
 * the script calls sent back through PageWebView. Drawing runs on the player's timer, so tests
 * poll the shared static drawn map, which show clears before each drawing pass.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.torletro.layout.LayoutManager;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse2.BrowseService;
import com.torletro.spark.download.DownloadManager;
import com.torletro.widget.CLVrPanoramaView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

/**
 * Viewing photos: MainPage started, the page opens the photo player and plays its part (loads on
 * HUFPHOTOPLAYER, effects and buttons on HUFPHOTOPLAYERCONTROLLER) as its script does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class PhotoPlayerTest {
    /** Where each bitmap was last drawn on the photo surface. */
    static final Map<Bitmap, RectF> drawn = new ConcurrentHashMap<>();

    /** The photo surface as a device has it: a canvas to draw on. */
    static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * The 320 by 470 backing bitmap gives the display size that the width(320) checks and the
         * rotated height check compare against.
         */
        private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                // Records a copy of the destination rather than drawing, so later changes to the
                // caller's rectangle can't alter the record; keyed by bitmap, only the latest
                // placement of each bitmap is kept.
                drawn.put(bitmap, new RectF(dst));
            }
        };

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Every lock hands back the same recording canvas, so each draw pass lands in the
            // drawn map.
            return canvas;
        }
    }

    private MainPage page;
    private PhotoPlayer player;
    private PhotoPlayerController controller;
    /**
     * The array index doubles as the image key the player stores under (String.valueOf(i)) and the
     * index the controller is given.
     */
    private final File[] photos = new File[3];

    /** A JPEG of the given size written to the pictures folder. */
    static File jpeg(String name, int width, int height) throws Exception {
        // Written under Pictures/Trip on external storage; the rotate test expects its saved copy,
        // wide(1).jpg, in this same folder.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Pixel content is irrelevant: only the dimensions matter, since tests check the
            // decoded aspect ratio, for example 40 by 30 giving 4/3.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Before
    public void openPhotoPlayer() throws Exception {
        Start.device();
        // The scripts list is static and outlives each test, so it is emptied before this test's
        // page calls are recorded.
        PageWebView.scripts.clear();
        // The user let the app read the pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photos[0] = jpeg("wide.jpg", 40, 30);
        photos[1] = jpeg("tall.jpg", 30, 40);
        photos[2] = jpeg("square.jpg", 20, 20);
        // Registers the store provider under the MediaStore authority, so the delete test's
        // inserts, browses and queries all reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        WebView web = page.mWebView;
        // Robolectric does not finish page loads on its own; calling onPageFinished lets MainPage
        // act as if its page had loaded before the view is pushed.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView("PhotoPlayer");
        // Runs the queued main-thread work so the PhotoPlayer view and its interfaces exist before
        // they are fetched below.
        ShadowLooper.idleMainLooper();
        player = (PhotoPlayer) page.getJavaScriptInterface("HUFPHOTOPLAYER");
        controller = (PhotoPlayerController) page.getJavaScriptInterface("HUFPHOTOPLAYERCONTROLLER");
        player.setupThreadPool();
        // The system makes the surface once the view is shown.
        player.holder = new Surface();
        player.surfaceCreated(player.holder);
        // Tells the controller the list holds three photos, as the page would after browsing.
        controller.updatePhotoCount(photos.length);
    }

    /** The page shows photo index: the current path and index set, the photo and its neighbours loaded, effects set. */
    private void show(int index) throws Exception {
        controller.setCurrentImagePath(photos[index].getPath());
        controller.setLastPlaybackIndex(index);
        // Loads the photo and its existing neighbours, clamped to the array: index 0 loads 0 and
        // 1, index 1 loads 0 to 2, index 2 loads 1 and 2.
        for (int i = Math.max(0, index - 1); i <= Math.min(photos.length - 1, index + 1); i++) {
            // Already-loaded images are skipped, so each load and its completion check happen once
            // per image across successive show calls.
            if (player.images.get(String.valueOf(i)) == null) {
                player.loadImage(photos[i].getPath(), String.valueOf(i), "0", true);
                // The completion call must carry the key, the rotation "0" and "true", matching
                // the arguments passed to loadImage.
                assertEquals("(\"" + i + "\",\"0\",\"true\"", PageWebView.told("huf.pal.PhotoPlayer.onImgLoadComplete"));
            }
        }
        int center = controller.createImageEffect(index);
        // A missing neighbour is passed as -1; at index 0 there is no previous, at the last index
        // no next.
        int previous = index > 0 ? controller.createImageEffect(index - 1) : -1;
        int next = index < photos.length - 1 ? controller.createImageEffect(index + 1) : -1;
        controller.setCurrImageEffect(center, previous, next, -1);
        // Both are emptied just before drawing starts, so drawn() can only be satisfied by this
        // pass and not by an earlier one.
        PageWebView.scripts.clear();
        drawn.clear();
        controller.startDrawPhotoCanvas(true);
    }

    /** Waits until the player's draw timer has drawn the bitmap as expected. */
    private static void drawn(Bitmap bitmap, Predicate<RectF> expected) throws Exception {
        RectF at = null;
        // Polls for up to ten seconds of wall time, idling the main looper every 10 ms so the draw
        // timer's posted work runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            at = drawn.get(bitmap);
            if (at != null && expected.test(at)) return;
        }
        // Reports the last placement seen, or null if the bitmap was never drawn.
        throw new AssertionError("drawn at " + at);
    }

    private static Predicate<RectF> width(float width) {
        // Allows under one pixel of difference, since scaled widths are floats.
        return at -> Math.abs(at.width() - width) < 1;
    }

    @Test
    public void opensThreePhotosAndMovesNextAndPrevious() throws Exception {
        show(0);
        // Decoded to fit the display, in the photo's own proportions, on the surface of the page.
        Bitmap first = player.images.get("0").getDisplayBitmap();
        // The 40 by 30 source decodes to about 4/3, within 0.05, whatever size it is scaled to.
        assertEquals(4f / 3, (float) first.getWidth() / first.getHeight(), 0.05f);
        ViewGroup display = controller.getRootView().findViewById(R.id.photoDisplay);
        // The flat photo surface is in front, the panorama view behind it hidden.
        assertTrue(display.getChildAt(1) instanceof SurfaceView);
        assertTrue(display.getChildAt(1).isShown());
        assertFalse(display.getChildAt(0).isShown());
        // Drawn fitted to the display width.
        drawn(first, width(320));

        View bar = controller.getRootView();
        bar.findViewById(R.id.btnNext).performClick();
        // The click only tells the page; what the page does in response is played here by show(1).
        PageWebView.told("huf.PhotoPlayerController.onNextButtonClick");
        show(1);
        assertEquals(photos[1].getPath(), controller.getCurrentMediaPath());
        assertEquals(1, controller.getCurrImageIdx());
        Bitmap second = player.images.get("1").getDisplayBitmap();
        // The 30 by 40 photo keeps its portrait ratio of about 3/4.
        assertEquals(3f / 4, (float) second.getWidth() / second.getHeight(), 0.05f);

        bar.findViewById(R.id.btnPrevious).performClick();
        PageWebView.told("huf.PhotoPlayerController.onPreviousButtonClick");
        show(0);
        assertEquals(0, controller.getCurrImageIdx());
        drawn(first, width(320));

        // Slideshow: the page runs it on its interval and is told to stop when the photo is touched.
        bar.findViewById(R.id.btnPlayPause).performClick();
        PageWebView.told("huf.PhotoPlayerController.onPlayPauseButtonClick");
        // The page would report the slideshow as playing; with that state set, a touch should make
        // the controller tell the page to stop.
        controller.updatePlayState("Play");
        // One finger at (100, 100) on the player UI.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        PageWebView.told("huf.PhotoPlayerController.onStop");
        // Share: the page hands the photo to the system's share sheet.
        bar.findViewById(R.id.btnShare).performClick();
        PageWebView.told("huf.PhotoPlayerController.onShareButtonClick");
        ((BrowseService) page.getJavaScriptInterface("HUFPALLOCALDEVICEBROWSE")).getShareSysChooser("image/jpeg", Uri.fromFile(photos[0]).toString());
        // The started activity is the chooser, which carries the actual send intent in
        // EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photos[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Fingers on the photo: each pair of numbers is one finger's x and y. */
    private void touch(int action, float... xy) {
        // Each finger takes two values, so six values give three fingers; an odd trailing value is
        // ignored.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1, 2 in finger order, matching the pointer index the caller
            // encodes in the action.
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        controller.getRootView().findViewById(R.id.photoPlayerUI)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers 20 px apart at the centre move to the given spread (and turn), then lift. */
    private void twoFingers(float spread, float turn) {
        // The first finger rests at (150, 235) and stays there for every event of the gesture.
        touch(MotionEvent.ACTION_DOWN, 150, 235);
        // Shifting 1 by 8 puts pointer index 1 into the action's pointer-index bits, so this is
        // the second finger, 20 px to the right, going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 150, 235, 170, 235);
        double a = Math.toRadians(turn);
        // Moves the second finger to the given distance from the first at the given angle; y is
        // subtracted because screen y grows downward, so a positive turn is counter-clockwise on
        // screen. With spread 20 and turn 0, the fingers end where they started.
        touch(MotionEvent.ACTION_MOVE, 150, 235, 150 + spread * (float) Math.cos(a), 235 - spread * (float) Math.sin(a));
        touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 150, 235, 150 + spread * (float) Math.cos(a), 235 - spread * (float) Math.sin(a));
    }

    @Test
    public void pinchZoomStaysBetweenFitAndTwentyTimes() throws Exception {
        show(0);
        Bitmap photo = player.images.get("0").getDisplayBitmap();
        drawn(photo, width(320));
        // A spread of 1000 px from 20 px asks for 50 times; the expected width of 6400 (320 times
        // 20) shows the zoom held at twenty times.
        twoFingers(20 * 50, 0);
        drawn(photo, width(320 * 20));
        // A spread of 0.4 px asks for a fiftieth of the current size, which would be 0.4 times
        // fit; the expected width of 320 shows the zoom held at fit.
        twoFingers(20 / 50f, 0);
        drawn(photo, width(320));
    }

    @Test
    public void rotatedPhotoSavesAsANewTurnedFile() throws Exception {
        show(0);
        Bitmap photo = player.images.get("0").getDisplayBitmap();
        drawn(photo, width(320));
        // Turned a quarter by two fingers: its height now lies across the display's width.
        twoFingers(20, 60);
        // After a quarter turn, the drawn rectangle's height spans the 320 px display width.
        drawn(photo, at -> Math.abs(at.height() - 320) < 1);
        // The page loads it turned, enhances it and saves it as a new photo.
        player.loadImage(photos[0].getPath(), "0", "90", true);
        PageWebView.told("huf.pal.PhotoPlayer.onImgLoadComplete");
        player.enhanceImage("0", "FixAll");
        player.saveImage("0", "NEW_JPEG");
        // Saving as a new file keeps the original; the copy takes the base name with (1) added in
        // the same folder.
        File saved = new File(photos[0].getParent(), "wide(1).jpg");
        assertEquals("(\"" + saved.getPath() + "\",\"90\"", PageWebView.told("huf.pal.PhotoPlayer.onImgSaveComplete"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the stored dimensions, without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        // The 40 by 30 original turned a quarter is 30 by 40, a ratio of about 3/4.
        assertEquals(3f / 4, (float) size.outWidth / size.outHeight, 0.05f);
    }

    @Test
    public void brokenFileReportsFailureWithThePlaceholder() throws Exception {
        File broken = new File(photos[0].getParent(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        // As on a device, data that is no picture decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Key "5" matches none of the three photos, so the result can't come from an image loaded
        // earlier.
        player.loadImage(broken.getPath(), "5", "0", true);
        // The failure callback carries the key and "true", and the entry still holds a placeholder
        // bitmap.
        assertEquals("(\"5\",\"true\"", PageWebView.told("huf.pal.PhotoPlayer.onImgLoadFailure"));
        assertNotNull(player.images.get("5").getDisplayBitmap());
    }

    @Test
    public void photoByUrlFromTheMediaServerIsTurnedAsItsExifSays() throws Exception {
        File photo = jpeg("turned.jpg", 40, 30);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Marks the 40 by 30 photo as needing a 90 degree turn in its EXIF orientation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Binds to loopback on port 0, so the system picks a free port, which is read back when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same photo bytes with status 200 and an exact content length.
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(photo.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Browsing the server before has bound the download service that fetches its photos.
        DownloadManager downloads = DownloadManager.getInstance();
        // Waits up to ten seconds, idling the main looper, until the download manager's service is
        // bound; the loop also ends on timeout without failing.
        for (long end = System.currentTimeMillis() + 10000; downloads.service == null && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        try {
            // The page found the photo on the maker's own media server, which serves photos unturned.
            player.setOrientationCheck("TorleTro Media Server");
            player.loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/turned.jpg", "0", "0", true);
            // The second argument expected in the completion call is "0.5".
            assertEquals("(\"0\",\"0.5\",\"true\"", PageWebView.told("huf.pal.PhotoPlayer.onImgLoadComplete"));
        } finally {
            // Stopped with no delay in finally, so a failed assertion still frees the port.
            server.stop(0);
        }
    }

    /** The items of a library container, as the page browses it. */
    private JSONArray browse(BrowseService browse, String objectId) throws Exception {
        // The answer arrives as a call to the named callback "onBrowse", which PageWebView.answer
        // reads back as JSON whose "result" holds the items.
        browse.browse(objectId, "0", "50", "b", "onBrowse", "0", "0", "");
        JSONObject answer = PageWebView.answer("onBrowse");
        return answer.getJSONArray("result");
    }

    @Test
    public void confirmedDeleteRemovesThePhotoFromTheListAndTheStore() throws Exception {
        for (File photo : photos) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, photo.getPath());
            // Each photo is added to the image store by its file path, so browsing the library
            // finds all three.
            page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        BrowseService browse = (BrowseService) page.getJavaScriptInterface("HUFPALLOCALDEVICEBROWSE");
        // The first child of the local image library is taken as the folder holding the photos.
        String folder = browse(browse, "id_medialibrary_image_localmedia").getJSONObject(0).getJSONObject("attributes").getString("id");
        JSONArray items = browse(browse, folder);
        assertEquals(3, items.length());
        show(0);
        controller.getRootView().findViewById(R.id.btnDelete).performClick();
        PageWebView.told("huf.PhotoPlayerController.onDeleteButtonClick");
        // The page answers the delete click by asking the controller to show the confirmation
        // popup.
        controller.showHideDeletePopup(true);
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(confirm.isShowing());
        confirm.getContentView().findViewById(R.id.btn_delete_item).performClick();
        PageWebView.told("huf.PhotoPlayerController.onDeleteConfirmClick");
        // The page deletes the photo shown and drops it from its list.
        String shown = null;
        // Finds the browse id whose metadata file path is the photo on show.
        for (int i = 0; i < items.length(); i++) {
            if (photos[0].getPath().equals(items.getJSONObject(i).getJSONObject("metadata").getString("filePath")))
                shown = items.getJSONObject(i).getJSONObject("attributes").getString("id");
        }
        // The ids go as a JSON array string, as the page sends them.
        browse.destroyObject(folder, new JSONArray().put(shown).toString(), "d", "onDeleted");
        PageWebView.told("onDeleted");
        controller.showHideDeletePopup(false);
        // The page closes the popup and frees the shown image after the delete call reports back.
        player.releaseImage("0");
        assertFalse(photos[0].exists());
        // Only the two photos still in the store are browsed.
        assertEquals(2, browse(browse, folder).length());
        try (Cursor row = page.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + " = ?", new String[] { photos[0].getPath() }, null)) {
            assertEquals(0, row.getCount());
        }
    }

    @Test
    public void panoramaOpensInThePanoramaView() throws Exception {
        // A photo whose XMP says it is an equirectangular panorama (an APP1 segment after the JPEG start),
        // stitched by software with a non-Latin name.
        byte[] jpeg = Files.readAllBytes(jpeg("pano.jpg", 80, 40).toPath());
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><GPano:ProjectionType"
                + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">equirectangular</GPano:ProjectionType>"
                + "<StitchingSoftware>Панорама</StitchingSoftware></x:xmpmeta>").getBytes("UTF-8");
        File pano = new File(photos[0].getParent(), "pano.jpg");
        try (FileOutputStream out = new FileOutputStream(pano)) {
            // The first two bytes are the JPEG start marker, so the new segment goes directly
            // after them.
            out.write(jpeg, 0, 2);
            // The APP1 marker, then a big-endian 16-bit length that counts its own two bytes: a
            // payload of N bytes gives N plus 2, high byte first, with the casts keeping the low
            // eight bits.
            out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2) });
            out.write(xmp);
            // The rest of the original file follows unchanged, so the image still decodes.
            out.write(jpeg, 2, jpeg.length - 2);
        }
        controller.setCurrentImagePath(pano.getPath());
        controller.setLastPlaybackIndex(0);
        player.loadImage(pano.getPath(), "0", "0", true);
        PageWebView.told("huf.pal.PhotoPlayer.onImgLoadComplete");
        ViewGroup display = controller.getRootView().findViewById(R.id.photoDisplay);
        // Waits up to ten seconds for the panorama view to take the front slot; an assertion fails
        // once time runs out.
        for (long end = System.currentTimeMillis() + 10000; !(display.getChildAt(1) instanceof CLVrPanoramaView); Thread.sleep(10)) {
            assertTrue("panorama view in front", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(display.getChildAt(1).isShown());
        assertFalse(display.getChildAt(0).isShown());
        // The panorama view is tagged with the path of the photo it shows.
        assertEquals(pano.getPath(), controller.getPanoView().getTag());
    }
}
