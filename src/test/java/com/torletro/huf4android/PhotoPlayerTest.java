package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.torletro.layout.LayoutManager;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.powerdvd.PDA111031_01.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Viewing photos: MainPage started, the page opens the photo player and plays its part (loads on
 * HUFPHOTOPLAYER, effects and buttons on HUFPHOTOPLAYERCONTROLLER) as its script does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PageWebView.class)
public class PhotoPlayerTest {
    private MainPage page;
    private PhotoPlayer player;
    private PhotoPlayerController controller;
    private final File[] photos = new File[3];

    /** A JPEG of the given size written to the pictures folder. */
    static File jpeg(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Before
    public void openPhotoPlayer() throws Exception {
        Start.device();
        Start.PageWebView.scripts.clear();
        // The user let the app read the pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photos[0] = jpeg("wide.jpg", 40, 30);
        photos[1] = jpeg("tall.jpg", 30, 40);
        photos[2] = jpeg("square.jpg", 20, 20);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        WebView web = page.mWebView;
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ((LayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView("PhotoPlayer");
        ShadowLooper.idleMainLooper();
        player = (PhotoPlayer) page.getJavaScriptInterface("HUFPHOTOPLAYER");
        controller = (PhotoPlayerController) page.getJavaScriptInterface("HUFPHOTOPLAYERCONTROLLER");
        player.setupThreadPool();
        controller.updatePhotoCount(photos.length);
    }

    /** The first script the page is sent that starts with call, waiting for it up to 20 s. */
    static String told(String call) throws Exception {
        String prefix = "javascript:try{" + call;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            for (String script : Start.PageWebView.scripts) {
                if (script.startsWith(prefix)) {
                    Start.PageWebView.scripts.remove(script);
                    return script.substring(prefix.length(), script.lastIndexOf(");}catch"));
                }
            }
        }
        throw new AssertionError("page not told " + call + " in " + Start.PageWebView.scripts);
    }

    /** The page shows photo index: the current path and index set, the photo and its neighbours loaded, effects set. */
    private void show(int index) throws Exception {
        controller.setCurrentImagePath(photos[index].getPath());
        controller.setLastPlaybackIndex(index);
        for (int i = Math.max(0, index - 1); i <= Math.min(photos.length - 1, index + 1); i++) {
            if (player.images.get(String.valueOf(i)) == null) {
                player.loadImage(photos[i].getPath(), String.valueOf(i), "0", true);
                assertEquals("(\"" + i + "\",\"0\",\"true\"", told("huf.pal.PhotoPlayer.onImgLoadComplete"));
            }
        }
        int center = controller.createImageEffect(index);
        int previous = index > 0 ? controller.createImageEffect(index - 1) : -1;
        int next = index < photos.length - 1 ? controller.createImageEffect(index + 1) : -1;
        controller.setCurrImageEffect(center, previous, next, -1);
        controller.startDrawPhotoCanvas(true);
    }

    @Test
    public void opensThreePhotosAndMovesNextAndPrevious() throws Exception {
        show(0);
        // Decoded to fit the display, in the photo's own proportions, on the surface of the page.
        Bitmap first = player.images.get("0").getDisplayBitmap();
        assertEquals(4f / 3, (float) first.getWidth() / first.getHeight(), 0.05f);
        View surface = ((View) page.findViewById(R.id.photoDisplay));
        assertTrue(((android.view.ViewGroup) surface).getChildAt(0) instanceof SurfaceView);
        assertTrue(surface.isShown());
        told("huf.PhotoPlayerController.onReloadImageCache");

        View bar = controller.getRootView();
        bar.findViewById(R.id.btnNext).performClick();
        told("huf.PhotoPlayerController.onNextButtonClick");
        show(1);
        assertEquals(photos[1].getPath(), controller.getCurrentMediaPath());
        assertEquals(1, controller.getCurrImageIdx());
        Bitmap second = player.images.get("1").getDisplayBitmap();
        assertEquals(3f / 4, (float) second.getWidth() / second.getHeight(), 0.05f);

        bar.findViewById(R.id.btnPrevious).performClick();
        told("huf.PhotoPlayerController.onPreviousButtonClick");
        show(0);
        assertEquals(0, controller.getCurrImageIdx());
        told("huf.PhotoPlayerController.onReloadImageCache");
    }
}
