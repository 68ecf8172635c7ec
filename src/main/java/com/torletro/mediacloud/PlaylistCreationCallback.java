/*
 * Turns the paths of a downloaded cloud playlist into a device playlist. onSuccess maps the
 * folder's PlaylistType to the numeric type PlaylistManager takes, looks up media ids for the
 * downloaded paths, and creates a playlist under a unique name derived from the folder title only
 * when at least one id is found. onError only logs.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.playlist.PlaylistManager;

import java.util.List;

/**
 * The {@link ResultCallback} implementation used by {@link CloudManager}
 * to create a local playlist from the downloaded items.
 */
final class PlaylistCreationCallback extends ResultCallback {
    final DownloadPlaylistTask owner;
    final MediaItem item;

    PlaylistCreationCallback(DownloadPlaylistTask owner, MediaItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(Object result) {
        // The cast assumes the download step reports a String[]; any other result type throws
        // ClassCastException here.
        String[] paths = (String[]) result;
        PlaylistType type = item.tags.getPlaylistType();
        Context context = owner.manager.appContext;
        int playlistType;
        String title = item.getTitle();

        switch (type) {
        case Music:
            playlistType = 1;
            break;
        case Video:
            playlistType = 2;
            break;
        case Photo:
            playlistType = 3;
            break;
        // Any other type throws IllegalArgumentException; a null type throws NullPointerException
        // at the switch itself.
        default:
            throw new IllegalArgumentException(
                    "Cannot recognize playlistType: " + type);
        }

        List ids = PlaylistManager.getMediaIds(context,
                PlaylistManager.getMediaUri(playlistType), paths);

        // When no downloaded path matched a media id, no playlist is created.
        if (ids.size() != 0) {
            title = PlaylistManager.uniquePlaylistName(context, playlistType, title);
            PlaylistManager.createPlaylist(context, playlistType, title, ids);
        }
    }

    @Override
    public final void onError(Object error) {
        Log.e(CloudManager.logTag, "downloadPlaylist failed");
    }
}
