package com.torletro.util.cast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.images.WebImage;
import com.torletro.mediacloud.model.MediaType;

/**
 * Plays the media that the music player or the video player hands over (extras "mediaType",
 * "playToUrl", "title", "duration", "progress" in percent, and for music "MIME", "album", "artist",
 * "thumbnailUrl") on the connected cast device, then returns to the caller. Without a connected
 * cast session nothing is sent and the result is RESULT_CANCELED.
 */
public class CastMainActivity extends Activity {
	private static final String TAG = CastMainActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String playToUrl = intent.getStringExtra("playToUrl");
		CastSession session = null;
		try {
			// getSharedInstance throws where cast is not available, and that is handled like
			// having no session.
			session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
		} catch (Exception e) {
			Log.w(TAG, "No cast context: " + e);
		}
		// Any of these checks failing gives RESULT_CANCELED before any metadata is built.
		if (playToUrl == null || session == null || !session.isConnected() || session.getRemoteMediaClient() == null) {
			Log.d(TAG, "Nothing to cast to.");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		boolean isMusic = MediaType.Music.value.equals(intent.getStringExtra("mediaType"));
		MediaMetadata metadata = new MediaMetadata(isMusic ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK : MediaMetadata.MEDIA_TYPE_MOVIE);
		CharSequence title = intent.getCharSequenceExtra("title");
		if (title != null)
			metadata.putString(MediaMetadata.KEY_TITLE, title.toString());
		if (isMusic) {
			if (intent.getStringExtra("album") != null)
				metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, intent.getStringExtra("album"));
			if (intent.getStringExtra("artist") != null)
				metadata.putString(MediaMetadata.KEY_ARTIST, intent.getStringExtra("artist"));
			String thumbnailUrl = intent.getStringExtra("thumbnailUrl");
			// An empty thumbnail url is skipped just like a missing one.
			if (thumbnailUrl != null && thumbnailUrl.length() != 0)
				metadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));
		}
		String mime = intent.getStringExtra("MIME");
		MediaInfo mediaInfo = new MediaInfo.Builder(playToUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(mime != null ? mime : (isMusic ? "audio/*" : "video/*"))
				.setMetadata(metadata)
				.build();
		// progress is a percent of the duration, e.g. 25 of 120000 ms starts at 30000 ms.
		long duration = intent.getIntExtra("duration", 0);
		// duration is a long, so the product is computed in 64 bits. In int, any duration above
		// 21,474,836 ms times 100 would overflow.
		long position = duration * intent.getIntExtra("progress", 0) / 100;
		// true starts playback at once, from the computed position.
		session.getRemoteMediaClient().load(mediaInfo, true, position);
		setResult(RESULT_OK);
		finish();
	}
}
