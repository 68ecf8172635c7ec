/*
 * First stage of opening a cloud video: it receives the item's metadata from CloudManager, then
 * starts the cache download, whose result goes to a CloudFileCallback that shares this object's
 * token and player. The token is the player's pendingCloudPath value from when the request began.
 * It lets both stages drop their results once a newer open has replaced it.
 */
package com.torletro.player;

import com.torletro.cache.CacheManager;
import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadManager;

final class CloudVideoCallback extends ResultCallback2 {
    final VideoPlayer player;
    final String requestToken;
    final CloudManager cloudManager;

    // if currentToken != pendingCloudPath then we should abort
    String currentToken;

    CloudVideoCallback(final VideoPlayer player, final String requestToken, final CloudManager cloudManager) {
        currentToken = requestToken;
        this.player = player;
        this.requestToken = requestToken;
        this.cloudManager = cloudManager;
    }

    @Override
    public final void onFailure(Object error) {
        cloudManager.release();
        // This is the same reference check as on success. A stale failure only releases the
        // manager.
        if (currentToken == player.pendingCloudPath.get())
            player.onError(player.mediaPlayer, 1, 0);
    }

    @Override
    public final void onSuccess(Object mediaResult) {
        final MediaItem mediaItem = (MediaItem) mediaResult;

        cloudManager.release();

        // see if we should continue with this file
        if (currentToken == player.pendingCloudPath.get()) {
            final DownloadManager downloadManager;

            // Cancels a download still tracked from an earlier item before this one is tracked.
            // cloudCacheKey holds only one key, so the older one could no longer be cancelled by
            // stopVideo.
            if (player.cloudCacheKey.get() != null) {
                downloadManager = DownloadManager.getInstance();
                downloadManager.cancel2((String) player.cloudCacheKey.get());
                downloadManager.release();
                player.cloudCacheKey.set(null);
            }

            // The item's "path" becomes the key that stopVideo and this method pass to cancel2.
            player.cloudCacheKey.set(mediaItem.getString("path"));

            final CacheManager cacheManager = CacheManager.get(player.controller);
            cacheManager.getCloudVideoCacheFile(mediaItem, new CloudFileCallback(this, cacheManager));
        }
    }
}
