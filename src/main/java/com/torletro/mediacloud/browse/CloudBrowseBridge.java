/*
 * Receives browse requests from a WebView's JavaScript, maps each browse id to one CloudManager
 * query, and packs the returned item or metadata lists into JSON strings. browse chooses the query
 * from the shape of the id and passes a callback built with this bridge, the id and the sort
 * arguments; the pack methods build the reply text. Container ids made while packing dates, albums
 * and artists join the parent id and field values with the per-instance idSeparator, and browse
 * later splits child ids on that same separator to get the values back. The bridge holds its
 * CloudManager until release, and browse must not be called after that.
 */
package com.torletro.mediacloud.browse;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.common.Releasable;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.SortOrder;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.mediacloud.util.TimeFormats;
import com.torletro.util.DlnaProfile;
import com.torletro.util.MediaUtils;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavascriptInterface methods are invoked by the WebView on its own bridge thread, not the UI
 * thread; here they only start CloudManager requests and leave the reply to the callback objects.
 */
public class CloudBrowseBridge implements Releasable {
	static final String logTag = CloudBrowseBridge.class.getSimpleName();

	/**
	 * Contain application context
	 */
	HufHost host;
	
	/**
	 * Timestamp-based ID separator string.
	 */
	private final String idSeparator = "_" + new Date().getTime() + "_";
	/**
	 * Set in the constructor and cleared in release; every entry point dereferences it without a
	 * null check, so those methods must not run after release.
	 */
	private CloudManager cloud = null;
	/**
	 * Seeded with the construction time; its ints are appended to album ids and item ids so that
	 * ids whose other parts repeat still vary. browse never reads the suffix back: for album ids
	 * it uses only parts 1 and 2.
	 */
	private Random random = new Random(new Date().getTime());
	
	/**
	 * Normalized once at class load with the same double-slash helper that isFileFolers uses, so
	 * browse can compare ids against it with a plain prefix test.
	 */
	private static final String playlistPathPrefix = MediaPaths.removeDoubleSlashes("/PDVD//.playlist/");
	
	/**
	 * Keeps the host and gets the CloudManager for the application context, not for the host
	 * object itself.
	 */
	public CloudBrowseBridge(HufHost app) {
		host = app;
		
		cloud = CloudManager.getInstance(app.getApplicationContext());
	}
	
	/**
	 * Clears the host, then releases and clears the manager; the null check lets release run a
	 * second time without throwing.
	 */
	@Override
	public void release() {
		host = null;
		if (cloud != null) 
			cloud.release();
		cloud = null;
	}
	
	//**************************************************************
	//*****************       JavascriptInterface       *******************
	//**************************************************************
	@JavascriptInterface
	public void cancelRequest(String clientId, String scanId) {
		Log.v(logTag, "cancelRequest");
	}
	
	@JavascriptInterface
	public void getPlaylistsContent(String clientId, String scanId) {
		Log.v(logTag, "getPlaylistsContent");
		
		// The callback carries scanId while the manager gets only clientId.
		PlaylistsContentCallback cb = new PlaylistsContentCallback(this, scanId);
		cloud.getPlaylistsContent(clientId, cb);
	}
	
	@JavascriptInterface
	public void browse(String terms, 
			String offset, 
			String limit, 
			String sortBy, 
			String sortDirection, 
			String ticket, 
			String sip) 
	{
		Log.v(logTag, "browse: " + terms);
		
		// A null or empty id is logged and dropped; no callback is created, so the caller gets no
		// reply.
		if (TextUtils.isEmpty(terms)) {
			Log.e(logTag, "Try to browse cloud with empty id");
			return;
		}
		
		// Turns the item offset into a page index of 30 items: offsets 0 to 28 give page 0, and 29
		// to 58 give page 1 ((29+1)/30 = 1). A null or non-numeric offset makes Integer.valueOf
		// throw NumberFormatException before any branch runs.
		int offsetInt = (Integer.valueOf(offset) + 1) / 30;
		
		//All
		if ("id_cloud_music_media_all".compareTo(terms) == 0) {
			//Get total count first
			if (offsetInt == 0) {
				// On page 0 only, a second getSongs with page -1 is sent with a CountCallback next
				// to the page request below; nothing here orders the two replies.
				cloud.getSongs(-1, new CountCallback(this));
			}
				
			MediaAllCallback cb = new MediaAllCallback(this, terms, sortBy, sortDirection);
			cloud.getSongs(offsetInt, cb);
		}
		//group by album
		else if (terms.indexOf("id_cloud_music_media_album") >= 0) {
			// The bare album root lists album groups; any longer id that contains the root is
			// taken as a child id built by packAlbums.
			if ("id_cloud_music_media_album".compareTo(terms) == 0) {
				AlbumsCallback cb = new AlbumsCallback(this, terms, sortBy, sortDirection);
				cloud.groupByAlbum(offsetInt, cb);
			}
			else {
				// id format: parent + separator + album + separator + artist + separator + random
				String[] parent_list = terms.split(idSeparator);
				
				// A child id "root + sep + album + sep + artist + sep + random" splits into [root,
				// album, artist, random], so index 1 is the album and 2 the artist, and missing
				// parts become empty strings. split takes a regex, but the separator holds only
				// underscores and digits, so it matches literally; an id made with another
				// instance's separator does not split and yields empty values.
				String parentAlbum = parent_list.length > 1 ? parent_list[1] : "";
				String parentArtist = parent_list.length > 2 ? parent_list[2] : "";
				
				SongsByAlbumCallback cb = new SongsByAlbumCallback(this, terms, sortBy, sortDirection);
				cloud.getSongsByAlbum(parentAlbum, parentArtist, offsetInt, cb);
			}
			
		}
		//group by artist
		else if (terms.indexOf("id_cloud_music_media_artist") >= 0) {
			// Same pattern as albums: the bare root lists artist groups, and longer ids are "root
			// + sep + artist" as built by packArtists.
			if ("id_cloud_music_media_artist".compareTo(terms) == 0) {
				ArtistsCallback cb = new ArtistsCallback(this, terms, sortBy, sortDirection);
				cloud.groupByArtist(offsetInt, cb);
			}
			else {
				// id format: parent + separator + artist
				String[] parent_list = terms.split(idSeparator);
				
				String parentArtist = parent_list.length > 1 ? parent_list[1] : "";
				
				SongsByArtistCallback cb = new SongsByArtistCallback(this, terms, sortBy, sortDirection);
				cloud.getSongsByArtist(parentArtist, offsetInt, cb);
			}
		}
		else if (terms.indexOf("id_cloud_playlists_") == 0) {
			// 19 is the length of "id_cloud_playlists_", so cloudPath is the rest of the id, the
			// name handed to PlaylistType.fromString.
			String cloudPath = terms.substring(19);
			// Any exception from parsing the type or starting the request is caught and ignored,
			// so the call returns with no callback made.
			try {
				PlaylistType playlistType = PlaylistType.fromString(cloudPath);
				Log.v(logTag, "browse playlist with type: " + cloudPath);
				
				PlaylistsCallback cb = new PlaylistsCallback(this, terms, sortBy, sortDirection);
				cloud.getPlaylists(playlistType, cb);
			}
			catch (Exception e) {}
		}
		else if (terms.indexOf(playlistPathPrefix) == 0) {
			// Ids that begin with the playlist prefix are whole playlist paths and go unchanged to
			// getPlaylistContent.
			PlaylistContentCallback cb = new PlaylistContentCallback(this, terms, sortBy, sortDirection);
			cloud.getPlaylistContent(terms, cb);
		}
		else if (isFileFolers(terms)) {
			// Folder pages hold 15 items: offset 14 gives (14+1)/15 = 1. The manager gets this
			// 15-based page, while the callback receives the 30-based offsetInt.
			int folderOffset = (Integer.valueOf(offset) + 1) / 15;
			FoldersCallback cb = new FoldersCallback(this, offsetInt, terms, sortBy, sortDirection);
			cloud.getFolders(terms, folderOffset, cb);
		}
		else if (terms.indexOf("_date") >= 0) {
			// "_date" may appear anywhere in the id; an id ending with it lists date groups, and
			// any other is a child built by packDates.
			if (terms.endsWith("_date")) {
				// Removes the five characters of "_date" to get the parent id; date groups also
				// page in 15s.
				String dateParent = terms.substring(0, terms.length() - 5);
				int dateOffset = (Integer.valueOf(offset) + 1) / 15;
				DatesCallback cb = new DatesCallback(this, terms, sortBy, sortDirection);
				cloud.getDates(dateParent, dateOffset, cb);
			}
			else {
				// id format: parent + "_date" + separator + date
				String[] parent_list = terms.split(idSeparator);
				// A child id "P_date" + sep + "T" splits into ["P_date", "T"]; removing five
				// characters from the first part gives "P", and T is the group title.
				String parent = parent_list.length > 0 ? parent_list[0] : "";
				String date = parent_list.length > 1 ? parent_list[1] : "";

				// An empty first part gives an empty id rather than a negative substring end.
				String id = parent.length() > 0 ? parent.substring(0, parent.length() - 5) : "";
				FilesForDateCallback cb = new FilesForDateCallback(this, terms, sortBy, sortDirection);
				// Files for a date are always requested in ascending order whatever sortDirection
				// says, and they page with the 30-based offsetInt.
				cloud.getFilesForDate(id, date, SortOrder.ASC, offsetInt, cb);
			}
		}
		else {
			FilesCallback cb = new FilesCallback(this, terms, sortBy, sortDirection);
			
			// Any other id is a plain file listing: offset and limit go through as raw item
			// counts, not pages, and a non-numeric limit throws NumberFormatException.
			int offsetL = Integer.valueOf(offset);
				
			int limitL = Integer.valueOf(limit);
			cloud.getFiles(terms, limitL, offsetL, cb);
		}
	}
	
	// Ids whose normalized path splits into three parts are browsed as folders
	private boolean isFileFolers(String terms) {
		// A null id counts as a folder; browse never gets this far with one, because it returns on
		// empty ids first.
		if (terms == null) 
			return true;
		String path = MediaPaths.toDirectoryPath(terms);
		path = MediaPaths.removeDoubleSlashes(path);
		
		String[] path_list = path.split("/");
		
		// For "/a/b" the split gives "", "a", "b", three parts; Java's split drops trailing empty
		// strings, so "/a/b/" also gives three, while "/a" gives two and "/a/b/c" gives four.
		return path_list.length == 3;
	}
	
	//**************************************************************
	//*****************            Pack JSON            ************************
	//**************************************************************
	final String packDates(String terms, String ticket, MetadataList result) {
		// Each date group becomes a container whose id is the parent id plus idSeparator plus the
		// group title, the form the date branch of browse splits back. Its thumbnail goes to
		// mediaAbsFilePath and albumArtURI, whereas the other containers use origAlbumArtURI.
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaMetadata> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaMetadata item : list) {
				JSONObject attachment = new JSONObject();
				
				//For Container
				attachment.put("type", "container");
				
				//Container.attributes
				JSONObject attributes = new JSONObject();
				
				attributes.put("id", terms + idSeparator + item.getString("title"));
				attributes.put("parentId", terms);
				attributes.put("childCount", item.getInt("childCount"));
				
				attachment.put("attributes", attributes);
				
				//For attachment.metadata
				JSONObject metadata = new JSONObject();
				metadata.put("title", item.getString("title"));
				//Use original thumb path
				String thumbPath = item.getThumbnailUrl();
				if (! TextUtils.isEmpty(thumbPath)) {
					metadata.put("mediaAbsFilePath", thumbPath);
					metadata.put("albumArtURI", thumbPath);
				}
				
				//"object.item.xxx": storage item type
				//"object.container": dir, album...
				metadata.put("upnpclass", "object.container");
				
				JSONArray resourceList = new JSONArray();
				JSONObject res = new JSONObject();
				res.put("orientation", MediaUtils.convertOrientation(item.getInt("orientation")));
				resourceList.put(res);
				metadata.put("res", resourceList);
				
				attachment.put("metadata", metadata);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			// numberReturned counts the entries on this page and totalMatches comes from the
			// result's totalSize; apart from ticket and the current time, the remaining fields are
			// constants.
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			// On a JSON failure the error is logged and the object built so far is still returned,
			// for example with errCode set but no result when one entry fails in the loop.
			Log.e(logTag, "packDatesToJSON failed", e);
		}
		
		return json.toString();	
	}
	
	final String packSongs(String terms, String ticket, ItemList result) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaItem> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaItem item : list) {
				// Entries come from packItem; if it throws for one item the loop stops, and the
				// reply carries only errCode.
				JSONObject attachment = packItem(terms, item);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			Log.e(logTag, "packSongsToJSON failed", e);
		}
		
		return json.toString();
	}
	
	final String packAlbums(String terms, String ticket, MetadataList result) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaMetadata> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaMetadata item : list) {
				JSONObject attachment = new JSONObject();
				
				//For Container
				attachment.put("type", "container");
				
				//Container.attributes
				JSONObject attributes = new JSONObject();
				// Album containers take their child count from numberOfMatches, not childCount.
				attributes.put("childCount", item.getInt("numberOfMatches"));
				// Builds "parent + sep + album + sep + artist + sep + random", the form the album
				// branch of browse splits, reading the album from part 1 and the artist from part
				// 2.
				attributes.put("id", terms + 
									idSeparator + 
									item.getString("albumTitle") + 
									idSeparator + 
									item.getAlbumArtistOrTitle() +
									idSeparator +
									random.nextInt());
				attributes.put("parentId", terms);
				
				attachment.put("attributes", attributes);
				
				//For attachment.metadata
				JSONObject metadata = new JSONObject();
				metadata.put("title", item.getString("albumTitle"));
				metadata.put("artist", item.getAlbumArtistOrTitle());
				//Use original thumb path
				String thumbPath = item.getThumbnailUrl();
				if (!TextUtils.isEmpty(thumbPath)) {
					metadata.put("origAlbumArtURI", thumbPath);
					metadata.put("albumArtURI", thumbPath);
				}
				
				//"object.item.xxx": storage item type
				//"object.container": dir, album...
				metadata.put("upnpclass", "object.container");
				
				attachment.put("metadata", metadata);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			Log.e(logTag, "packAlbumToJSON failed", e);
		}
		
		return json.toString();
	}
	
	final String packArtists(String terms, String ticket, MetadataList result) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaMetadata> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaMetadata item : list) {
				JSONObject attachment = new JSONObject();
				
				//For Container
				attachment.put("type", "container");
				
				//Container.attributes
				JSONObject attributes = new JSONObject();
				attributes.put("childCount", item.getInt("childCount"));
				// Child id "parent + sep + artist", read back by the artist branch of browse from
				// part 1.
				attributes.put("id", terms + idSeparator + item.getString("artist"));
				attributes.put("parentId", terms);
				
				attachment.put("attributes", attributes);
				
				//For attachment.metadata
				JSONObject metadata = new JSONObject();
				// The artist name is used as both title and artist.
				metadata.put("title", item.getString("artist"));
				metadata.put("artist", item.getString("artist"));
				//Use original thumb path
				String thumbPath = item.getThumbnailUrl();
				if (!TextUtils.isEmpty(thumbPath)) {
					metadata.put("origAlbumArtURI", thumbPath);
					metadata.put("albumArtURI", thumbPath);
				}
				
				//"object.item.xxx": storage item type
				//"object.container": dir, album...
				metadata.put("upnpclass", "object.container");
				
				attachment.put("metadata", metadata);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			Log.e(logTag, "packArtistToJSON failed", e);
		}
		
		return json.toString();
	}
	
	/**
	 * Static, so it uses no separator or random: each folder id is the item's path, and the next
	 * browse call receives that path as its id and routes it by its shape. childCount, thumbnail
	 * and orientation come from the item's tags, while path and revision come from the item
	 * itself.
	 */
	static String packFolders(String terms, String ticket, ItemList result) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaItem> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaItem item : list) {
				JSONObject attachment = new JSONObject();
				
				//For Container
				attachment.put("type", "container");
				
				//Container.attributes
				JSONObject attributes = new JSONObject();
				
				//Use single path string for id.
				attributes.put("id", item.getString("path"));
				attributes.put("parentId", terms);
				
				attributes.put("childCount", item.tags.getInt("childCount"));

				attachment.put("attributes", attributes);
				
				//For attachment.metadata
				JSONObject metadata = new JSONObject();
				metadata.put("title", item.getTitle());
				//Use original thumb path
				String thumbPath = item.tags.getThumbnailUrl();
				if (! TextUtils.isEmpty(thumbPath)) {
					metadata.put("origAlbumArtURI", thumbPath);
					metadata.put("albumArtURI", thumbPath);
				}
				
				//"object.item.xxx": storage item type
				//"object.container": dir, album...
				metadata.put("upnpclass", "object.container");
				
				metadata.put("path", item.getString("path"));
				metadata.put("filePath", item.getString("path"));
				metadata.put("revision", item.getInt("revision"));
				
				JSONArray resourceList = new JSONArray();
				JSONObject res = new JSONObject();
				res.put("orientation", MediaUtils.convertOrientation(item.tags.getInt("orientation")));
				resourceList.put(res);
				metadata.put("res", resourceList);
				
				attachment.put("metadata", metadata);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			Log.e(logTag, "packFolersToJSON failed", e);
		}
	
		return json.toString();
	}
	
	final String packFiles(String terms, String ticket, ItemList result) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaItem> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaItem item : list) {
				// Same packing as packSongs, except a failure is logged as a warning.
				JSONObject attachment = packItem(terms, item);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			Log.w(logTag, "packFilesToJSON failed", e);
		}
		
		return json.toString();
	}
	
	/**
	 * Builds one playable entry and throws JSONException up to the caller, whose catch ends the
	 * whole list. The id is the parent id plus "_" and a random int, which browse never parses.
	 */
	private JSONObject packItem(String terms, MediaItem item) throws JSONException {
		MediaMetadata meta = item.tags;
		JSONObject attachment = new JSONObject();
		
		//For Item
		attachment.put("type", "item");
		//Item.attributes
		JSONObject attributes = new JSONObject();
		
		attributes.put("id", terms + "_" + random.nextInt());
		attributes.put("parentId", terms);
		
		attachment.put("attributes", attributes);
		
		//For attachment.metadata
		JSONObject metadata = new JSONObject();
		// Only video titles pass through formatVideoTitle; the numeric mediaType value is set on
		// the entry itself, not in metadata.
		if (MediaType.Video == item.getMediaType())
			metadata.put("title", MediaUtils.formatVideoTitle(item.getTitle()));
		else
			metadata.put("title", item.getTitle());
		MediaType meidaType = item.getMediaType();
		attachment.put("mediaType", meidaType.value);
		// Video and photo use the parent folder name of terms as album; every other type is packed
		// as a music track, with artist falling back to getAlbumArtistOrTitle when empty and
		// albumId fixed at -1.
		if (MediaType.Video == meidaType) {
			metadata.put("album", MediaPaths.getParentFolderName(terms));
			metadata.put("upnpclass", "object.item.videoItem");
		}
		else if (MediaType.Photo == meidaType) {
			metadata.put("album", MediaPaths.getParentFolderName(terms));
			metadata.put("upnpclass", "object.item.imageItem.photo");
		}
		else {
			String artist = meta.getString("artist");
			metadata.put("artist", TextUtils.isEmpty(artist) ? meta.getAlbumArtistOrTitle() : artist);
			metadata.put("album", meta.getString("albumTitle"));
			metadata.put("genre", meta.getString("genre"));
			metadata.put("albumId", -1);
			metadata.put("songTrackID", meta.getInt("trackNumber"));
			metadata.put("upnpclass", "object.item.audioItem.musicTrack");
		}
				
		//Use original thumb path
		String thumbPath = item.tags.getThumbnailUrl();
		// A photo without a thumbnail uses its own URL as art; other types without one get no art
		// fields.
		if (!TextUtils.isEmpty(thumbPath)) {
			metadata.put("origAlbumArtURI", thumbPath);
			metadata.put("albumArtURI", thumbPath);
		} 
		else if (MediaType.Photo == meidaType) {
			Log.i(logTag, "Photo doesn't have thumbnail, use itself as thumbnail instead.");
			metadata.put("origAlbumArtURI", item.getUrl());
			metadata.put("albumArtURI", item.getUrl());
		}
				
		metadata.put("path", item.getString("path"));
		// filePath holds the item URL while path holds its stored path.
		metadata.put("filePath", item.getUrl());
		metadata.put("revision", item.getInt("revision"));
		
		JSONArray resourceList = new JSONArray();
		JSONObject res = new JSONObject();
		
		String path = item.getUrl();
		res.put("url", path);
		res.put("path", item.getString("path"));
		res.put("size", item.getLong("size"));
		res.put("orientation", MediaUtils.convertOrientation(meta.getInt("orientation")));
		// Duration is added for video and music, and dateTaken for photos, only when the value is
		// positive.
		if (MediaType.Video == meidaType || MediaType.Music == meidaType) {
			long media_duration = meta.getDurationMillis();
			if (media_duration > 0) {
				res.put("duration",
						TimeFormats.formatDuration(media_duration));
			}
		} 
		else if (MediaType.Photo == meidaType) {
			long ms = item.tags.getTakenDateMillis();
			if (ms > 0) {
				res.put("dateTaken", TimeFormats.formatDateTime(ms));
			}
		}
		
		String mimeType = item.getString("mimeType");
		// mimetype and protocolInfo are written only when the item has a mime type.
		if (!TextUtils.isEmpty(mimeType)) {
			res.put("mimetype", mimeType);
			res.put("protocolInfo", DlnaProfile.buildProtocolInfo(mimeType));
		}
		
		resourceList.put(res);
		
		// A second resource describes the thumbnail, with a fixed JPEG thumbnail protocolInfo; a
		// photo using its own URL as art gets none, since thumbPath is empty.
		if (!(TextUtils.isEmpty(thumbPath))) {
			JSONObject res2 = new JSONObject();
			res2.put("url", thumbPath);
			res2.put("path", item.tags.getString("thumbPath"));
			res2.put("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
			resourceList.put(res2);
		}
		
		metadata.put("res", resourceList);
		
		attachment.put("metadata", metadata);
		return attachment;
	}
	
	/**
	 * Each playlist is typed "item" but classed object.container, and its id is its path, so a
	 * path that begins with playlistPathPrefix is sent to getPlaylistContent by browse.
	 */
	static String packPlaylists(String terms, String ticket, ItemList result) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("errCode", "BROWSE_OK");
			
			List<MediaItem> list = result.items;
			JSONArray attachmentList = new JSONArray();
			
			for (MediaItem item : list) {
				JSONObject attachment = new JSONObject();
				
				//For Item
				attachment.put("type", "item");
				//Item.attributes
				JSONObject attributes = new JSONObject();
				
				//Use single path string for id.
				attributes.put("id", item.getString("path"));
				attributes.put("parentId", terms);
				
				attributes.put("childCount", item.tags.getInt("childCount"));

				attachment.put("attributes", attributes);
				
				//For attachment.metadata
				JSONObject metadata = new JSONObject();
				metadata.put("title", item.getTitle());
				//Use original thumb path
				String thumbPath;
				// Use thumbPath for music
				if (item.tags.getPlaylistType() == PlaylistType.Music) {
					thumbPath = item.tags.getString("thumbPath");
				}
				else {					
					thumbPath = item.tags.getThumbnailUrl();
				}
				
				if (! TextUtils.isEmpty(thumbPath)) {
					metadata.put("origAlbumArtURI", thumbPath);
					metadata.put("albumArtURI", thumbPath);
				}
				
				//"object.item.xxx": storage item type
				//"object.container": dir, album...
				metadata.put("upnpclass", "object.container");
				
				metadata.put("path", item.getString("path"));
				metadata.put("filePath", item.getUrl());
				metadata.put("revision", item.getInt("revision"));

				attachment.put("metadata", metadata);
			
				attachmentList.put(attachment);
			}
			
			json.put("result", attachmentList);
			json.put("numberReturned", list.size());
			json.put("totalMatches", result.getInt("totalSize"));
			json.put("updateId", 0);
			json.put("ticket", ticket);
			json.put("remainingCallbackCount", 0);
			json.put("timestamp", new Date().getTime());
			json.put("callerId", 0);
			json.put("bThumbnailUpdate", false);
		} 
		catch (Exception e) {
			Log.e(logTag, "packPlaylistsToJSON failed", e);
		}
		
		return json.toString();
	}

	/**
	 * Returns a bare JSON array with no errCode, ticket or totals. index is the position in the
	 * list, usn is fixed, and childCount is 0; the keys are upnpClass and resource, where packItem
	 * writes upnpclass and res.
	 */
	static String packPlaylistFiles(ItemList result) {
		JSONArray json = new JSONArray();
		
		try {
			List<MediaItem> list = result.items;

			for (int index = 0; index < list.size(); index++) {
				MediaItem item = list.get(index);
				MediaMetadata meta = item.tags;
				
				JSONObject fileItem = new JSONObject();
				fileItem.put("usn", "cloud_device");
				fileItem.put("title", item.getTitle());
				fileItem.put("index", index);

				MediaType meidaType = item.getMediaType();
				fileItem.put("mediaType", meidaType.value);
				if (MediaType.Video == meidaType) {
					fileItem.put("upnpClass", "object.item.videoItem");
				}
				else if (MediaType.Photo == meidaType) {
					fileItem.put("upnpClass", "object.item.imageItem.photo");
				}
				else {
					String artist = meta.getString("artist");
					fileItem.put("artist", TextUtils.isEmpty(artist) ? meta.getAlbumArtistOrTitle() : artist);
					fileItem.put("album", meta.getString("albumTitle"));
					fileItem.put("albumId", -1);
					fileItem.put("songTrackID", meta.getInt("trackNumber"));
					fileItem.put("upnpClass", "object.item.audioItem.musicTrack");
				}
				
				fileItem.put("childCount", 0);

				String thumbPath = item.tags.getThumbnailUrl();
				if (! TextUtils.isEmpty(thumbPath)) {
					fileItem.put("origAlbumArtURI", thumbPath);
					fileItem.put("albumArtURI", thumbPath);
				}
				else if (MediaType.Photo == meidaType) {
					fileItem.put("origAlbumArtURI", item.getUrl());
					fileItem.put("albumArtURI", item.getUrl());
				}
								
				fileItem.put("path", item.getString("path"));
				fileItem.put("revision", item.getInt("revision"));

				JSONArray resourceList = new JSONArray();
				JSONObject res = new JSONObject();
				String path = item.getUrl();
				res.put("url", path);
				res.put("path", item.getString("path"));
				if (MediaType.Video == meidaType || MediaType.Music == meidaType) {
					long media_duration = meta.getDurationMillis(); 
					if (media_duration > 0) {
						res.put("duration",
								TimeFormats.formatDuration(media_duration));
					}
				}
				else if (MediaType.Photo == meidaType) {
					long ms = item.tags.getTakenDateMillis();
					if (ms > 0) {
						res.put("dateTaken", TimeFormats.formatDateTime(ms));
					}
				}
				
				String mimeType = item.getString("mimeType");
				if (!TextUtils.isEmpty(mimeType)) {
					res.put("mimetype", mimeType);
					res.put("protocolInfo", DlnaProfile.buildProtocolInfo(mimeType));
				}
				
				res.put("size", item.getLong("size"));
				resourceList.put(res);

				if (!(TextUtils.isEmpty(thumbPath))) {
					JSONObject res2 = new JSONObject();
					res2.put("url", thumbPath);
					res2.put("path", item.tags.getString("thumbPath"));
					res2.put("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
					resourceList.put(res2);
				}
				fileItem.put("resource", resourceList);
				
				json.put(fileItem);
			}
		} 
		catch (Exception e) {
			// Entries appended before a failure stay in the returned array.
			Log.e(logTag, "packPlaylistsFilesToJSON failed", e);
		}

		return json.toString();
	}
	
}
