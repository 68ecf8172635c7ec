/*
 * Finishes an auto-sync playlist download. On success it re-reads the playlist's item and, only if
 * it is still SYNCING, marks it SYNCED and stores the update for the signed-in user. If the state
 * changed in the meantime, for example to UNSYNC, the entry is left as it is. Errors in either
 * path are only logged.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.SyncState;

/**
 * The {@link ResultCallback} implementation used by {@link CloudManager}
 * to mark a playlist as SYNCED once all of its files are downloaded.
 */
final class SyncPlaylistCallback extends ResultCallback {
    final SyncPlaylistTask owner;

    SyncPlaylistCallback(SyncPlaylistTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(Object result) {
        Log.i(CloudManager.logTag, "Download auto-sync playlist completely");
        try {
            MediaItem folder = owner.manager.getCloudItemByPath(owner.path);
            // A missing item leaves folder null; the NullPointerException is caught and logged
            // below.
            if (folder.getSyncState() == SyncState.SYNCING) {
                folder.setSyncState(SyncState.SYNCED);
                owner.manager.database.updateChange(
                        owner.manager.signedInUserId, folder);
            }
        } catch (Exception ex) {
            Log.e(CloudManager.logTag, "syncPlaylist#onComplete failed", ex);
        }
    }

    @Override
    public final void onError(Object error) {
        Log.e(CloudManager.logTag, "syncPlaylist#onError failed");
    }
}
