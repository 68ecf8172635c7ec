/*
 * Waits for any running sync, parses the JSON array of playlist paths, reads each playlist's
 * content for the signed-in user and merges the lists, in array order, into one ItemList for the
 * callback. A malformed array or any failing playlist fails the whole call, so no partial result
 * is reported; an empty array gives an empty list.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

import org.json.JSONArray;

/**
 * The {@link Runnable} implementation to report the merged content of the
 * playlists whose paths are given as a JSON array.
 */
public final class PlaylistsContentTask implements Runnable {
    final CloudManager manager;
    final String json;
    final ResultCallback callback;

    public PlaylistsContentTask(CloudManager manager, String json,
            ResultCallback callback) {
        this.manager = manager;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.waitForSyncTask();

            JSONArray pathArray = new JSONArray(json);
            ItemList merged = new ItemList();
            for (int i = 0; i < pathArray.length(); i++) {
                String path = pathArray.getString(i);
                ItemList result = manager.getPlaylistContent(
                        manager.signedInUserId, path);
                merged.merge(result);
            }
            callback.succeed(merged);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getPlaylistsContent failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
