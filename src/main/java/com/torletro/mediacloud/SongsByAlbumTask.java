/*
 * After ensuring a user id and waiting for any running sync, reads one page of up to 30 files
 * matching an album title and album artist from the local cache through ChangeStore.getAlbumFiles,
 * and passes the ItemList to the callback. Both values go to the query as given; errors are logged
 * and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.changes.ChangeStore;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation to retrieve
 * {@link com.torletro.mediacloud.model.MediaItem}s by album.
 */
public final class SongsByAlbumTask implements Runnable {
    final CloudManager manager;
    final String albumTitle;
    final String albumArtist;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public SongsByAlbumTask(CloudManager manager, String albumTitle,
            String albumArtist, int offset, ResultCallback callback) {
        this.manager = manager;
        this.albumTitle = albumTitle;
        this.albumArtist = albumArtist;
        // The page size is fixed; offset comes from the caller.
        limit = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            manager.ensureUserId();

            manager.waitForSyncTask();

            ItemList result = ChangeStore.getAlbumFiles(
                    manager.database.database,
                    manager.signedInUserId,
                    albumTitle, albumArtist, limit, offset);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getSongsByAlbum failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
