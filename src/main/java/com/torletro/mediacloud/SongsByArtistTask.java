/*
 * After ensuring a user id and waiting for any running sync, reads one page of up to 30 entries
 * for an artist with the database's queryChangesPage, the same query GroupByArtistTask uses for
 * its counts, and reports the ItemList; errors are logged and converted before fail.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ItemList;

/**
 * The {@link Runnable} implementation to retrieve
 * {@link com.torletro.mediacloud.model.MediaItem}s by artist.
 */
public final class SongsByArtistTask implements Runnable {
    final CloudManager manager;
    final String artist;
    final int limit;
    final int offset;
    final ResultCallback callback;

    public SongsByArtistTask(CloudManager manager, String artist, int offset,
            ResultCallback callback) {
        this.manager = manager;
        this.artist = artist;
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

            ItemList result = manager.database.queryChangesPage(
                    manager.signedInUserId, artist, limit, offset);
            callback.succeed(result);

        } catch (Exception e) {
            Log.e(CloudManager.logTag, "getSongsByArtist failed: "
                    + e.getMessage());
            callback.fail(CloudException.toCloudException(e));
        }
    }
}
