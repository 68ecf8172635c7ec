/*
 * Drives the bug-report screen under Robolectric. Turning on the debug switch enables the log
 * cache; a log file placed in LogcatRecorder's directory is then zipped together with the shared
 * preferences dump, and sending starts a mail chooser whose attachment is that zip served through
 * the app's file provider. Async tasks run inline and the main looper is idled, so the zip exists
 * before the intents and its entries are checked. A second click on the switch checks that it
 * turns the cache off again.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.LogcatRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BugReportActivityTest {

    @Test
    public void sendsTheRecordedLogAsAMailAttachment() throws Exception {
        // Makes AsyncTasks run on the calling thread, so the work behind SendMail finishes within
        // the click and the idle below instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Grants the storage permission to the test application, so the activity runs as it would
        // once storage access is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As AboutPageController$5 starts it.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BugReportActivity.class).addFlags(0x10000);
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, start).setup().get();

        activity.findViewById(R.id.DebugModeEnable).performClick();
        assertTrue(ApplicationPreferences.getInstance(activity).isEnableLogCache());
        // What the logcat process writes (there is no logcat here).
        File log = new File(LogcatRecorder.getInstance(activity).logDirectory, "Logging_20260101.txt");
        // The text is only a marker; the test checks that the file's name reaches the zip, not its
        // content.
        try (FileWriter w = new FileWriter(log)) { w.write("E/Player: failed to open"); }

        activity.findViewById(R.id.SendMail).performClick();
        // Runs the work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Collected PMP log data in a zip file.", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".fileprovider", zip.getAuthority());
        // Only the last path part is compared with the zip's file name; the part before it is the
        // provider's own mapping.
        assertTrue(zip.getPath(), zip.getPath().endsWith("/" + new File(activity.logZipPath).getName()));
        Set<String> entries = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(activity.logZipPath))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Entries sit under "collected_data/", and both the recorded log and the preference dump
        // must be there.
        assertTrue(entries.toString(), entries.contains("collected_data/Logging_20260101.txt"));
        assertTrue(entries.toString(), entries.contains("collected_data/SharedPreference.txt"));

        // A second click flips the switch back, and the preference follows it to false.
        activity.findViewById(R.id.DebugModeEnable).performClick();
        assertFalse(ApplicationPreferences.getInstance(activity).isEnableLogCache());
    }
}
