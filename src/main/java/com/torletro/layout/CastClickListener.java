/*
 * Handles the cast button in MusicPlayerLayout. First it resolves a URL a cast receiver can play:
 * http URIs are used as is, and others are mapped through CastHelper. If a URL results, it
 * launches CastMainActivity with the track's metadata, pauses local playback and deactivates the
 * cast helper.
 */
package com.torletro.layout;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torletro.mediacloud.model.MediaType;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.cast.CastHelper;
import com.torletro.util.cast.CastMainActivity;

final class CastClickListener implements View.OnClickListener {
    final MusicPlayerLayout owner;

    private CastClickListener(MusicPlayerLayout musicPlayerLayout) {
        this.owner = musicPlayerLayout;
    }

    /**
     * The byte parameter is unused; this overload only delegates to the private constructor.
     */
    CastClickListener(MusicPlayerLayout musicPlayerLayout, byte b) {
        this(musicPlayerLayout);
    }

    @Override
    public final void onClick(View v) {
        String localPlayToUrl;
        String thumbFullPath;
        String uri = this.owner.audioPlayer.getPlayingUri();
        // The prefix test also matches https URIs; remote tracks reuse the owner's album art URI
        // as thumbnail URL.
        if (uri != null && uri.startsWith("http")) {
            localPlayToUrl = uri;
            thumbFullPath = this.owner.albumArtUri;
        } else {
            localPlayToUrl = CastHelper.getLocalPlayToUrlFromDMS(this.owner.mHufHost, uri, MediaType.Music);
            thumbFullPath = CastHelper.getLocalAlbumArtUri(this.owner.mHufHost, uri);
        }
        // With no playable URL the click does nothing, and local playback continues.
        if (localPlayToUrl != null && localPlayToUrl.length() != 0) {
            Intent intent = new Intent(this.owner.mHufHost, CastMainActivity.class);
            intent.putExtra("mediaType", MediaType.Music.value);
            intent.putExtra("playToUrl", localPlayToUrl);
            // The placeholder art value is not sent as a thumbnail path.
            if (!this.owner.albumArtUri.equals("Unknown albumArtURI")) {
                intent.putExtra("thumbnailPath", this.owner.albumArtUri);
            }
            intent.putExtra("thumbnailUrl", thumbFullPath);
            intent.putExtra("title", this.owner.title);
            // Progress is a whole percentage, e.g. position 30000 of duration 120000 gives 25;
            // zero duration yields 0 instead of dividing by zero.
            intent.putExtra("progress", this.owner.duration == 0 ? 0 : (this.owner.audioPlayer.getCurrentPos() * 100) / this.owner.duration);
            intent.putExtra("duration", this.owner.duration);
            intent.putExtra("MIME", MediaStoreUtils.getMimeType2(this.owner.mHufHost.getContentResolver(), Uri.parse(uri)));
            intent.putExtra("album", this.owner.album);
            intent.putExtra("artist", this.owner.artist);
            // Result code 110 lets the host recognise this activity's result.
            this.owner.mHufHost.startActivityForResult(intent, 110);
            this.owner.audioPlayer.pause();
            this.owner.castHelper.deactivate();
        }
    }
}
