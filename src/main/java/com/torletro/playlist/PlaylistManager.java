/*
 * Static helpers that store playlists in PlaylistDatabase and turn file paths into MediaStore ids.
 * getMediaIds and findMediaId resolve paths to ids, uniquePlaylistName picks a name not yet used
 * in a category, and createPlaylist writes the playlist row and its entries in one transaction.
 * Media types are numbered 1 for music, 2 for video and 3 for photo, and getMediaUri maps the same
 * numbers to content URIs.
 */
package com.torletro.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.mediacloud.model.MediaType;
import com.torletro.spark.browse.MediaUris;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistManager {
	
	public static void createPlaylist(Context context, int category, String playlistName, List<Integer> mediaIdList) {
		PlaylistDatabase helper = new PlaylistDatabase(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		
		ContentValues v = new ContentValues();
		v.put("name", playlistName);
		v.put("category", category);
		// date_added is stored in seconds since the epoch.
		v.put("date_added", System.currentTimeMillis() / 1000);
		long resultPlaylistId = db.insertOrThrow("playlists", null, v);
		
		// Clearing stops the name, category and date keys from being written into the map rows.
		v.clear();
		
		// An empty list still creates a playlist row that has no entries.
		for (int i = 0; i < mediaIdList.size(); ++i) {
			v.put("item_id", mediaIdList.get(i));
			v.put("playlist_id", resultPlaylistId);
			v.put("type", category);
			// play_order starts at 1, so the third id in the list gets 3.
			v.put("play_order", i + 1);
			db.insertOrThrow("media_playlists_map", null, v);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		helper.close();
	}
	
	public static List<Integer> getMediaIds(Context context, Uri mediaUri, String[] paths) {
		List<Integer> mediaIdList = new ArrayList<>();
		if (paths == null || paths.length <= 0) {
			return mediaIdList;
		}
		
		for (String p : paths) {
			if (p == null || p.isEmpty()) {
				continue;
			}
			
			int mediaId = queryMediaId(context, mediaUri, p);
			// Paths that are not found come back as -1 and are skipped, so the result can be
			// shorter than paths but keeps their order.
			if (mediaId >= 0) {
				mediaIdList.add(mediaId);
			}
		}
		
		return mediaIdList;
	}
	
	public static int findMediaId(Context context, MediaType mediaType, String path) {
		int type;
		switch (mediaType) {
		case Music:
			type = 1;
			break;
		case Video:
			type = 2;
			break;
		case Photo:
			type = 3;
			break;
		default:
			throw new IllegalArgumentException("Cannot recognize mediaType: " + mediaType);
		}
		Uri mediaUri = getMediaUri(type);
		return queryMediaId(context, mediaUri, path);
	}

	private static int queryMediaId(Context ctx, Uri mediaUri, String path) {
		int id = -1;

		String col = MediaStore.MediaColumns._ID;
		String[] selectStr = { col };
		String[] selectArgs = { path };

		// Matches the DATA column exactly against the path; if several rows match, the first row's
		// id is used.
		Cursor cursor = ctx.getContentResolver().query(mediaUri, selectStr, MediaStore.MediaColumns.DATA + " = ?",
				selectArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int idIdx = cursor.getColumnIndexOrThrow(col);
				cursor.moveToFirst();
				id = cursor.getInt(idIdx);
			}

			cursor.close();
		}

		return id;
	}

	/**
	 * Returns name unchanged if it is free, otherwise the first free "name (i)"; for example, if
	 * "Mix" and "Mix (1)" exist, the result is "Mix (2)". Lookups are case-insensitive because of
	 * the NOCASE collation.
	 */
	public static String uniquePlaylistName(Context ctx, int category, String name) {
		int i = 0;
		String resultPlaylistName = name;
		while (true) {
			final PlaylistDatabase helper = new PlaylistDatabase(ctx);
			final SQLiteDatabase db = helper.getReadableDatabase();

			final String[] projection = new String[] { "_id" };
			final String selection = "category = ?  AND name = ?";
			final String[] selectionArgs = new String[] { String.valueOf(category), resultPlaylistName };
			final Cursor cursor = db.query("playlists", projection, selection, selectionArgs, null, null, null);
			final boolean exist = (cursor != null && cursor.getCount() > 0);

			if (cursor != null)
				cursor.close();
			helper.close();

			if (!exist)
				return resultPlaylistName;
			++i;
			resultPlaylistName = name + " (" + i + ")";
		}
	}
	
	/**
	 * Uses the same numbering as findMediaId, and any other value throws.
	 */
	public static Uri getMediaUri(int mediaType) {
		switch (mediaType) {
		case 1:
			return MediaUris.audioUri;
		case 2:
			return MediaUris.videoUri;
		case 3:
			return MediaUris.imageUri;
		default:
			throw new IllegalArgumentException("Cannot recognize mediaType: " + mediaType);
		}
	}
}
