/*
 * Gates Flurry analytics on a config flag and the data-folder state, and logs media events
 * enriched with file details from the media database. logMediaEvent looks up the file by id; when
 * the file has no parsed codec yet it starts a ScanFileTask instead of running the lookup inline.
 * Either way the event goes out through logEvent, which applies the same gate.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.mediadb.MediaDatabase;
import com.torletro.mediadb.ScanFileTask;
import com.torletro.powerdvd.PDA111031_01.R;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryLogger {
    final static String TAG = FlurryLogger.class.getSimpleName();

    /**
     * True only when the Flurry config flag is on and App.isDataFolderReady() is false; each
     * public logging and session method checks it first.
     */
    private static boolean isEnabled() {
        return App.getResBoolean(R.bool.CONFIG_ENABLE_FLURRY_ANALYTICS)
                && !App.isDataFolderReady();
    }

    public static void logEvent(String eventName, Map parameters) {
        if (!isEnabled()) return;
        FlurryAgent.logEvent(eventName, parameters);
    }

    public static void startSession(Context context) {
        if (!isEnabled()) return;
        // init with the key resource runs on every session start, before onStartSession.
        FlurryAgent.init(context, App.getResString(R.string.KEY_FLURRY_ANALYTICS));
        FlurryAgent.onStartSession(context);
    }

    public static void endSession(Context context) {
        if (!isEnabled()) return;
        FlurryAgent.onEndSession(context);
    }

    public static void logMediaEvent(final long id, String eventName) {
        logMediaEvent(id, eventName, true);
    }

    /**
     * A null event name or id 0 is dropped with a warning. canPlay is added to the parameters only
     * for the two playback-failure events.
     */
    public static void logMediaEvent(final long id, final String eventName, final boolean canPlay) {
        if(eventName == null) {
            Log.w(TAG, "logCodec() Null argument!!");
            return;
        }

        if (id == 0) {
            Log.w(TAG, "logCodec() skip!! media id is 0");
            return;
        }

        final ContentProviderAccessor providerAccessor = ContentProviderAccessor.getInstance();
        // Wrapped in a runnable so the same lookup serves both the already-parsed path and the
        // scan path.
        final Runnable scanned = new Runnable() {
            @Override
            public void run() {
                MediaDatabase mediaDatabase = ContentProviderAccessor.getMediaDatabase();
                if (mediaDatabase == null) {
                    Log.w(TAG, "logCodec() skip!! media DB is null");
                    return;
                }
                Map<String, String> fileInfo = mediaDatabase.getFileInfo(id);
                // Parameters are the file info map for this id, with canPlay written as "true" or
                // "false".
                if("[PlaybackFail]Video".equals(eventName) || "[PlaybackFail]Audio".equals(eventName)){
                    fileInfo.put("canPlay", Boolean.toString(canPlay));
                }
                logEvent(eventName, fileInfo);
            }
        };

        if (providerAccessor.enabled && null != providerAccessor.database) {
            if (id == 0) {
                Log.w(ContentProviderAccessor.TAG, "scanFileAsync() skip due to id = 0!");
            } else {
                // a set extend code means the file was already scanned and its codec parsed
                long codec = providerAccessor.database.getExtendCode(id);
                // Both 0 and -1 mean the codec is not parsed yet, so a ScanFileTask is started on
                // the accessor's executor with the id and the runnable.
                if (codec != 0 && codec != -1) {
                    Log.v(ContentProviderAccessor.TAG, "scanFileAsync() has parsed due to getExtnedCode != 0, id: " + id);
                    scanned.run();
                } else {
                    ScanFileTask scanFileTask = new ScanFileTask(providerAccessor, (byte) 0);
                    scanFileTask.executeOnExecutor(providerAccessor.executor, id, scanned);
                }
            }
        } else {
            // With the provider disabled or its database null, nothing is logged.
            Log.w(ContentProviderAccessor.TAG, "scanFileAsync() skip due to disable CL DB!!, id: " + id);
        }
    }

}
