package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torletro.layout.LayoutManager;
import com.torletro.mediastore.MediaStoreProvider;
import com.torletro.network2.NetworkManager;
import com.torletro.player.MusicService;
import com.torletro.spark.download.DownloadService;
import com.torletro.spark.upload.UploadService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README "Start"): launches MainPage as the launcher does, lets the page finish
 * loading and show Home as its script would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class Start {
    /**
     * What a device has and Robolectric lacks: mounted storage, the sticky battery state (here at
     * 80%, on battery), and binding one of the app's services creates it and hands over its binder.
     * The maker's status API, MainPage's first request, is pointed at this machine, where nothing answers.
     */
    public static void device() {
        NetworkManager.setUriDomain("http://127.0.0.1:9", "http://127.0.0.1:9");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Level 80 of scale 100 is 80%. The broadcast is sticky, so a receiver registered later
        // still gets it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        for (Class<? extends Service> service : List.of(DownloadService.class, UploadService.class, MusicService.class)) {
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), service);
            // Robolectric does not create services on bind; registering each binder lets
            // bindService hand over the binder of a service that setupService has already created.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), Robolectric.setupService(service).onBind(bind));
        }
    }

    /** The media store with the files given as -Dfiles=PATH,PATH..., each added as the scanner would. */
    public static void mediaStore(String files) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // An empty -Dfiles yields one blank entry, which is skipped; entries are trimmed, so "a,
        // b" also works.
        for (String path : files.split(",")) {
            if (path.isBlank()) continue;
            ContentValues row = new ContentValues();
            // Stored as an absolute path; a relative path is resolved against the working
            // directory.
            row.put(MediaStore.MediaColumns.DATA, new File(path.trim()).getAbsolutePath());
            System.out.println("== media store: " + RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Files.getContentUri("external"), row) + " " + row.get(MediaStore.MediaColumns.DATA));
        }
    }

    @Test
    public void start() {
        device();
        mediaStore(System.getProperty("files", ""));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainPage page = Robolectric.buildActivity(MainPage.class, launcher).setup().get();
        WebView web = page.mWebView;
        // The shadow WebView loads nothing, so the page-finished callback is run by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ((LayoutManager) shadowOf(web).getJavascriptInterface("HUFLAYOUTMANAGER")).pushView("Home");
        ShadowLooper.idleMainLooper();

        System.out.println("== " + page.getClass().getName() + " shows " + shadowOf(web).getLastLoadedUrl());
        print(page.getWindow().getDecorView(), page.getResources(), "");
        // Only dialogs still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), page.getResources(), "");
            }
        }
        // In the order the page added them, since bridges is a LinkedHashMap.
        System.out.println("== bridges the page can call: " + String.join(" ", PageWebView.bridges.keySet()));
        System.out.println("== JavaScript the page was sent:");
        for (String script : PageWebView.scripts) System.out.println(script);
    }

    /** Each shown view that has an id or a text, indented by depth. */
    static void print(View view, Resources res, String indent) {
        // A hidden view is skipped along with all of its children.
        if (!view.isShown()) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry is printed as "#" and its number.
            try { id = res.getResourceEntryName(view.getId()); } catch (Resources.NotFoundException e) { id = "#" + view.getId(); }
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
            // The indent grows only under printed views, so containers with neither an id nor a
            // text add no depth.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), res, indent);
        }
    }
}
