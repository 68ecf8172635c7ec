/*
 * Answers music browse requests from the Android MediaStore by querying the external files table
 * and the audio table through ContentProviderAccessor. Each browse method pages its rows by the
 * request's startIndex and requestedCount, builds a Metadata per track with MetadataBuilder, and
 * adds the result to the BrowseResult as an Item. Album art comes from the albumArtCache map, or
 * from an AlbumArt.jpg in the track's folder. queryAndFill instead emits Container2 buckets from
 * BucketCache and stores the unknown-artist index in static state that browseArtistFiles later
 * compares against. browseRoot keeps a cached id list across paged calls and holds a static lock
 * while it runs.
 */
package com.torletro.spark.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.util.Log;
import android.util.SparseArray;

import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Container2;
import com.torletro.spark.browse.FilterType;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.spark.browse.Resource;
import com.torletro.util.AlbumArtUtils;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreMusicHandler extends MediaBrowser {
	static final String logTag = MediaStoreMusicHandler.class.getSimpleName();

	/**
	 * Returned by getContentUri, and queried directly by browseAlbumFiles and by the known-artist
	 * path of browseArtistFiles.
	 */
	private static final Uri audioContentUri = audioUri;
	/**
	 * Returned by getBaseUri. getProjection, getSelection, getBucketColumn and getDataColumn all
	 * describe rows of this albums table.
	 */
	private static final Uri albumContentUri = Audio.Albums.EXTERNAL_CONTENT_URI;

    /**
     * LIKE patterns, each bound to one "_data like ?" placeholder in the clauses built by
     * countFilesInFolder and browseRoot. The patterns always fill the first arguments, and any
     * caller arguments follow them. extendFileTypes(true) replaces this array, so its length can
     * change between calls.
     */
    public static String[] audioFilePatterns = { "%.aac", "%.adts", "%.aiff",
            "%.ape", "%.au", "%.flac", "%.m4a", "%.mid", "%.mka", "%.mp3",
            "%.ogg", "%.wav", "%.wma" };
    /**
     * Patterns passed to BucketCache by queryAndFill, and used as "_data like ?" arguments by the
     * files-table fallback of browseAlbumFiles and the unknown-artist query of browseArtistFiles.
     * extendFileTypes(false) replaces this array.
     */
    public static String[] secondaryFilePatterns = { "%.adts", "%.aiff",
            "%.ape", "%.au", "%.wma" };

    /**
     * Holds -1 until queryAndFill stores BucketCache.getUnknownArtistIndex() here.
     * browseArtistFiles treats a first argument that parses to this value as the unknown-artist
     * bucket. The field is static, so every instance shares the last value stored.
     */
    private static int lastSyncToken = -1;

    static final String[] artistAlbumColumns = { "_id", "artist_id", "artist",
            "upper(artist) as `upper_artist`", "album_id", "album",
            "upper(album) as `upper_album`", "_data" };

    /**
     * Projection for every track query in this class. The upper_album alias lets the order
     * "upper_album,album,track,title" sort albums without regard to case. Columns are always read
     * by name through getColumnIndexOrThrow, so their order here does not matter.
     */
    public static final String[] trackColumns = { "_id", "title", "album",
            "album_id", "upper(album) as `upper_album`", "_data", "_size",
            "duration", "mime_type", "artist", "_display_name", "track",
            "is_music" };

    /**
     * File ids, as strings, in the order of browseRoot's files query. The list is rebuilt on a
     * first page or when it is empty, shrunk as non-music entries are dropped, and cleared after
     * the last page. It is read and written only inside synchronized (lock).
     */
    private ArrayList mFileIdList = new ArrayList();
    Map itemCache = null;
    String rootId;
    String deviceId;
    String serviceName;
    /**
     * Static, so calls to browseRoot on all instances run one at a time.
     */
    private static final Object lock = new Object();
    int queryCount = 0;

    /**
     * Set only by the public constructor. Every track loop calls getBaseUri on it without a null
     * check, so it must exist before any browse runs. The map it returns is looked up with boxed
     * Long album ids, and a null map skips all art lookup.
     */
    private AlbumArtQuery albumArtCache = null;

    // Browses the tracks of an album, an artist or another id column.
    static void queryFilesBy(MediaStoreMusicHandler handler, String idColumn,
            BrowseRequest request, BrowseResult result) {
        // A filter takes priority over relativePath. An Album filter matches tracks by album name
        // through browseAlbumFiles, and any other filter type matches by artist name through
        // browseArtistFiles.
        if (request.hasFilter()) {
            if (FilterType.Album == request.filter.type) {
                handler.browseAlbumFiles("album = ?", new String[] { request.filter.value },
                        "upper_album,album,track,title", request, result);
            } else {
                handler.browseArtistFiles("artist = ?", new String[] { request.filter.value },
                        "upper_album,album,track,title", request, result);
            }
        } else if (request.relativePath != null && request.relativePath.length() > 0) {
            // relativePath carries the id value. album_id and artist_id are routed to their own
            // browsers, and any other column goes to queryMedia over the files table.
            String selection = idColumn + " = ?";
            String[] selectionArgs = { request.relativePath };
            if (idColumn.equals("album_id")) {
                handler.browseAlbumFiles(selection, selectionArgs, "upper_album,album,track,title", request, result);
            } else if (idColumn.equals("artist_id")) {
                handler.browseArtistFiles(selection, selectionArgs, "upper_album,album,track,title", request, result);
            } else {
                handler.queryMedia(selection, selectionArgs, "upper_album,album,track,title", request, result);
            }
        } else {
            // With neither a filter nor a relativePath, selects tracks that have no value in the
            // column. For example, "album_id" gives "album_id IS NULL OR album_id = '' OR album_id
            // = 0", which is passed with no arguments.
            StringBuilder selectionSB = new StringBuilder(256);
            selectionSB.append(idColumn).append(" IS NULL OR ").append(idColumn).append(" = '' OR ")
                    .append(idColumn).append(" = 0");
            handler.queryMedia(selectionSB.toString(), null, "upper_album,album,track,title",
                    request, result);
        }
        // Runs on every path, so the parent id is set even when relativePath is null or empty.
        result.setParentId(request.relativePath);
    }

    /** Browses the tracks whose idColumn holds the id of the request. */
    final void browseByKey(String idColumn, BrowseRequest request, BrowseResult result) {
        queryFilesBy(this, idColumn, request, result);
    }

    /**
     * Clears the handler's queryCount and returns the constant 0, not the old count.
     */
    static int resetQueryCount(MediaStoreMusicHandler handler) {
        handler.queryCount = 0;
        return 0;
    }

    @Override
    public final String getUrlPrefix() {
        return "1$";
    }

	/**
	 * The trailing byte is ignored; it only gives this constructor a signature distinct from the
	 * public one. This constructor leaves albumArtCache null, so only the public constructor
	 * yields an instance the browse methods can use. mAccount is stored as deviceId.
	 */
	private MediaStoreMusicHandler(Context context, String friendlyName, String id,
                                  String rtId, String mAccount, String mServiceName,
                                  String mBaseUrl, byte unused) {
		super(context, friendlyName, id);
		Log.d(logTag, "Initialize CLDLMediaStoreMusicHandler");
        rootId = rtId;
        deviceId = mAccount;
        serviceName = mServiceName;
		// Registers the child browsers under the keys localmedia, home, searchkeyword,
		// browsebyfolder and playlist. The playlist child also gets the base URL and this handler.
		putChild("localmedia", new MusicHandler(this, "localmedia"));
		putChild("home", new RandomBrowser(this, "Home Icons"));
		putChild("searchkeyword", new SearchKeywordHandler2(
				this, "Search Keyword"));
		putChild("browsebyfolder",
				new FolderMusicHandler(this, "Browse Folder"));
        putChild("playlist", new PlaylistProvider(context, "playlist", mBaseUrl, this, 1));
	}

	@Override
	protected final Uri getContentUri() {
		return audioContentUri;
	}

	@Override
	protected final Uri getBaseUri() {
		return albumContentUri;
	}

    public MediaStoreMusicHandler(Context context, String friendlyName,
                                  String id, String rtId,
                                  String userName, String serviceName,
                                  String mBaseUrl) {
        this(context, friendlyName, id, rtId, userName, serviceName, mBaseUrl, (byte) 0);
        // Created after the delegated constructor has run, and given this handler's resolver for
        // its queries.
        albumArtCache = new AlbumArtQuery();
        albumArtCache.setResolver(resolver);

    }

	/**
	 * true replaces audioFilePatterns with MediaUtils.extendArray(2, audioFilePatterns); false
	 * does the same to secondaryFilePatterns. Every caller reads the array length after this call,
	 * so the placeholders it builds and the arguments it binds stay the same size.
	 */
	public static void extendFileTypes(boolean extend) {
        if (extend)
            audioFilePatterns = MediaUtils.extendArray(2, audioFilePatterns);
        else
            secondaryFilePatterns = MediaUtils.extendArray(2,
                    secondaryFilePatterns);
    }

	/**
	 * Counts the files directly under folderId whose path matches an audio pattern and lies
	 * outside Android/data. It returns 0 for a null or empty id, an IllegalStateException from the
	 * query, a null cursor, or a cursor with no first row.
	 */
	static int countFilesInFolder(String folderId) {
		if (folderId == null || folderId.length() == 0) {
			return 0;
		}

		Cursor cursor = null;
		final String selection = Files.FileColumns.PARENT + " = ?";
		final String selectionArgs[] = {
			folderId
		};
		extendFileTypes(true);
		String restrict;
		final int size = audioFilePatterns.length;
		// With no patterns, the literal "null" stands in as the condition and is still joined to
		// the parent clause below.
		if (size <= 0) {
			restrict = "null";
		} else {
			// With three patterns this builds " (_data like ? or _data like ? or _data like ?) and
			// ( _data not like '%Android/data%' )".
			StringBuilder where = new StringBuilder(" (");
			for (int i = 0; i < size - 1; i++) {
				where.append(Files.FileColumns.DATA).append(" like ? or ");
			}
			where.append(Files.FileColumns.DATA).append(" like ?)");
			where.append(" and ( ").append(Files.FileColumns.DATA).append(
					" not like '%Android/data%' )");
			restrict = where.toString();
		}
		final String parenthesizedSelection = new StringBuilder(selection.length() + 30)
				.append('(').append(selection).append(")").toString();
		// The final clause ends with " and ((parent = ?))", whose placeholder comes after all the
		// pattern placeholders.
		restrict = restrict + " and (" + parenthesizedSelection + ")";

		// The arguments follow the placeholder order: the patterns, then folderId at index size.
		// For example, three patterns p0, p1, p2 give [p0, p1, p2, folderId].
		final String totalFilePatterns[] = Arrays.copyOf(audioFilePatterns, size + 1);
		System.arraycopy(selectionArgs, 0, totalFilePatterns, size, 1);

		final Uri uri = Files.getContentUri("external");
		try {
			Log.i(logTag, "SearchKeyword --- Selection script: " + restrict);
			// The projection aliases the count as file_count, and that alias is the column read
			// back below.
			cursor = ContentProviderAccessor.getInstance().query(uri, new String[] { "COUNT(_id) as file_count" }, restrict, totalFilePatterns, null);
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
			return 0;
		}

		if (cursor == null || !cursor.moveToFirst()) {
			return 0;
		}

		// The count arrives as a string and is converted with MediaUtils.parseInt.
		final int count = MediaUtils.parseInt(cursor.getString(cursor.getColumnIndex("file_count")));
		cursor.close();
		return count;
	}
	
	/**
	 * Forwards to queryAndFill with no where arguments and no having clause.
	 */
	@Override
	protected final void queryItems(String[] folderProjection, String whereClause, String orderClause,
			BrowseRequest request, BrowseResult result, String groupBy,
    		MediaCursorMapper cursorMapper, ThumbnailMapProvider thumbMapProvider) {
    	queryAndFill(folderProjection, whereClause, null, orderClause, request, result, 
    			groupBy, null, cursorMapper, thumbMapProvider);
    }

	/**
	 * Builds the bucket list from the audio URI with BucketCache, copies the requested range into
	 * result as Container2 entries, and records the unknown-artist index for browseArtistFiles.
	 */
	@Override
    protected final void queryAndFill(String[] folderProjection, String whereClause, String[] whereArgs, String orderClause,
    		BrowseRequest request, BrowseResult result, String groupBy, String havingClause,
    		MediaCursorMapper cursorMapper, ThumbnailMapProvider thumbMapProvider) {

		// build the list of available buckets
        extendFileTypes(false);

        ArrayList itemList = BucketCache.createBucketsExcluding(resolver,
                audioContentUri, request.objectId, folderProjection,
                whereClause, whereArgs, orderClause, groupBy, havingClause,
                cursorMapper, thumbMapProvider, secondaryFilePatterns);
        // A null bucket list reports no matches and adds no items.
        if (itemList == null) {
            result.totalMatches = 0;
            return;
        }
        // Stored before paging, so a later browseArtistFiles call can recognise the unknown-artist
        // bucket by its id.
        lastSyncToken = BucketCache.getUnknownArtistIndex();
        // Holds the list's monitor across both the range load and the copy into result.
        synchronized (itemList) {
            // -- load our part of the list of items
            List resultList;
            // Recursive requests load the range through the resolver. Other requests load it by
            // the result's ticket.
            if (request.recursive) {
                resultList = BucketCache.loadRangeWithResolver(resolver,
                        itemList, (int) request.startIndex,
                        (int) request.requestedCount);
            } else {
                resultList = BucketCache.loadRangeByKey(result.ticket,
                        itemList, (int) request.startIndex,
                        (int) request.requestedCount);
            }

            // transfer to result:
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); ++i) {
                    // Each MediaItem is passed to Container2 in argument order: index becomes the
                    // object id, the parent id is left empty, then title, filePath, thumbnailPath,
                    // dataPath and orientation follow.
                    MediaItem item = (MediaItem) resultList.get(i);
                    String objectId = String.valueOf(item.index);
                    String containerTitle = item.title;
                    String childClasses = item.filePath;
                    String createClass = item.thumbnailPath;
                    String searchable = item.dataPath;
                    int iconId = item.orientation;
                    Container2 container2 = new Container2(objectId,
                        "", containerTitle, childClasses, createClass,
                        searchable, iconId);
                    result.addItem(container2);
                    // The child count is set after the container has been added, using the item's
                    // refCount.
                    container2.setChildCount(item.refCount);
                }
                // Reports the size of the whole bucket list, not the size of the page, so clients
                // can ask for further pages.
                result.totalMatches = itemList.size();
            } else {
                result.totalMatches = 0;
            }
        }
    }

	/**
	 * Queries the files table with the caller's clause, then looks up the page's ids in the audio
	 * table in a single query. Rows found in the audio table become TrackRecords and are built
	 * with buildFromRecord; other rows are built from the files cursor itself.
	 */
	@Override
	protected final void queryMedia(final String whereClause, final String[] whereArgs, final String orderClause,
			BrowseRequest request, BrowseResult result) {
		String restrict = whereClause;
		// A non-empty clause is wrapped in parentheses. A null or empty clause is passed through
		// unchanged.
		if (whereClause != null && whereClause.length() > 0) {
            StringBuilder restrictSB = new StringBuilder();
			restrict = restrictSB.append('(').append(whereClause).append(")").toString();
		}

		Cursor media = null;
		try {
			final Uri uri = Files.getContentUri("external");
			media = ContentProviderAccessor.getInstance().query(uri, trackColumns, restrict, whereArgs, orderClause);
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
		}

		if (media == null) {
			result.totalMatches = 0;
			return;
		} else if (media.getCount() == 0) {
			result.totalMatches = 0;
			media.close();
			return;
		}

		final int colId = media.getColumnIndexOrThrow(Audio.Media._ID);
		final int count = media.getCount();
		final MetadataBuilder builder = new MetadataBuilder(this, media);

		// A requestedCount of 0 means every row from startIndex on.
		long fromIndex = request.startIndex;
		long toIndex;
		if (request.requestedCount == 0) {
			toIndex = fromIndex + count;
		} else {
			toIndex = fromIndex + request.requestedCount;
		}
		// Clamps the end of the page to the row count. For example, count 50, startIndex 40 and
		// requestedCount 20 give 60, which becomes 50, so 10 rows are returned. A negative sum
		// from very large values is clamped the same way.
		if (toIndex > count || toIndex < 0) {
			toIndex = count;
		}
        Logger.log("d", logTag, "start:" + fromIndex + ", end:" + toIndex);

		// startIndex equal to count passes this check, adds no items, and still reports count
		// matches.
		if (fromIndex < 0 || fromIndex > count) {
			// startIndex out of range, reset
			media.close();
			result.totalMatches = 0;
			return;
		}

		final int albumIDColIndex = media.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
		final HashMap albumArtMap = albumArtCache.getBaseUri();

		// query info from Audio db
        Cursor mediaAudio = null;
	    try {
	    	// Builds one "_id = ?" per row in the page, joined with "or". A range of 3 gives "(_id
	    	// = ? or _id = ? or _id = ?)".
	    	String selectionScript = "(";
			long selectionRange = toIndex - fromIndex;
            Logger.log("d", logTag, "resultQuery, subset count " + selectionRange);
            for (int i = 0; i < selectionRange - 1; i++) {
                selectionScript = selectionScript.concat(Audio.Media._ID
                        + " = ? or ");
            }
            selectionScript = selectionScript.concat(Audio.Media._ID + " = ?)");

			// Arguments are the _id values at cursor positions fromIndex to toIndex-1, in cursor
			// order.
			String[] selectionArgs = new String[(int) selectionRange];
			int index = 0;
			for (int j = (int) fromIndex; j < toIndex; j++) {
				media.moveToPosition(j);
				selectionArgs[index++] = media.getString(media.getColumnIndexOrThrow(Audio.Media._ID));
			}
            // Moves the cursor back before its first row after collecting the ids.
            media.moveToPosition(-1);

			mediaAudio = ContentProviderAccessor.getInstance().query(Audio.Media.EXTERNAL_CONTENT_URI,
					trackColumns, selectionScript, selectionArgs, null);
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.e(logTag, "Sql command error:" + e.toString());
		}

        // Keyed by the int track id, so the page loop can find each audio row regardless of the
        // order the audio query returns them in, since that query has no sort order.
        SparseArray mediaAudioList = new SparseArray();
		if (mediaAudio != null) {
                Logger.log("d", logTag, "resultQuery, query info from Audio db, count " + mediaAudio.getCount());
			TrackRecord trackRecord;
			String id = null;
			String title = null;
			String album = null;
			String album_id = null;
			String track_datapath = null;
			String track_size = null;
			String track_duration = null;
			String track_mimetype = null;
            String track_artist = null;
            String track_display_name = null;
            String track_num = null;
            String is_music = null;
			String idStr = null;
			// get column index once
            int colId2 = mediaAudio.getColumnIndexOrThrow(Audio.Media._ID);
            int colName2 = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.TITLE);
            int colAlbum = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.ALBUM);
            int colAlbumId = mediaAudio.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
            int colDataPath = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DATA);
            int colSize = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.SIZE);
            int colDuration = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DURATION);
            int colMimeType = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.MIME_TYPE);
            int colArtist = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.ARTIST);
            int colDisplayName = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DISPLAY_NAME);
            int colTrack = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.TRACK);
            int colIsMusic = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.IS_MUSIC);
            int rowNum = mediaAudio.getCount();
			for (int k = 0; k < rowNum; k++) {
                mediaAudio.moveToNext();
                id = mediaAudio.getString(colId2);
                idStr = mediaAudio.getString(colId2);
                title = mediaAudio.getString(colName2);
                album = mediaAudio.getString(colAlbum);
                album_id = mediaAudio.getString(colAlbumId);
                track_datapath = mediaAudio.getString(colDataPath);
                track_size = mediaAudio.getString(colSize);
                track_duration = mediaAudio.getString(colDuration);
                track_mimetype = mediaAudio.getString(colMimeType);
                track_artist = mediaAudio.getString(colArtist);
                track_display_name = mediaAudio.getString(colDisplayName);
                track_num = mediaAudio.getString(colTrack);
                is_music = mediaAudio.getString(colIsMusic);

                // A null album or artist becomes an empty string, and a null is_music becomes "0",
                // before the record is built.
                if (album == null)
                    album = "";
                if (track_artist == null)
                    track_artist = "";
                if (is_music == null)
                    is_music = "0";

                trackRecord = new TrackRecord(id, title, album, album_id,
                        track_datapath, track_size, track_duration,
                        track_mimetype, track_artist, track_display_name,
                        track_num, is_music);

                // The key is the parsed id string, the same key the page loop computes from the
                // files cursor.
                mediaAudioList.put(Integer.valueOf(idStr).intValue(),
                        trackRecord);
            }
			mediaAudio.close();
		}

		final int mediaIdIndex = media.getColumnIndexOrThrow(Files.FileColumns._ID);
		// Revisits the same cursor positions whose ids were sent to the audio query.
		for (int i = (int) fromIndex; i < toIndex; i++) {
			media.moveToPosition(i);
			final String getIdStr = media.getString(mediaIdIndex);
            TrackRecord trackRecord = (TrackRecord) mediaAudioList.get(Integer
                    .valueOf(getIdStr).intValue());

			Metadata musicMetadata = null;
            if (trackRecord != null) {
                musicMetadata = builder.buildFromRecord(trackRecord);
            } else {
                musicMetadata = builder.buildFromCursor(media);
            }
			// colId is the _id column, so this value is the track's row id, which becomes the Item
			// id below.
			final long albumId = media.getLong(colId);
			String keyId = null;
			String albumArtUri = "";

            if (albumArtMap != null) {
                // The map is looked up with the boxed Long album_id. A missing album gives null,
                // which skips the AlbumArt.jpg fallback; only an empty string triggers that
                // fallback.
                albumArtUri = (String) albumArtMap.get(media
                        .getLong(albumIDColIndex));

                // fall back to an AlbumArt.jpg next to the track
                if (albumArtUri != null && albumArtUri.equals("")) {
                    String albumArtPath = MediaPaths.getParentDirectory(musicMetadata
                        .getFilePath())
                        + "AlbumArt.jpg";
                    File albumArtFile = new File(albumArtPath);
                    if (albumArtFile.exists()) {
                        albumArtUri = albumArtPath;
                    }
                }
            }
			musicMetadata.setProperty("albumArtURI",
					albumArtUri);

			// A null resource from buildThumbnail simply means no art resource is attached.
			final Resource albumArtResource = buildThumbnail(albumArtUri);
			if (albumArtResource != null) {
				musicMetadata.addResource(albumArtResource);
			}

			keyId = String.valueOf(albumId);
			result.addItem(new Item(keyId, null, musicMetadata));
		}
		// Reports the size of the whole files query, not the size of the page.
		result.totalMatches = count;
		media.close();
    }

	/**
	 * Pages over all audio files in the files table, using mFileIdList as a cache of their ids.
	 * Each page's ids are looked up in the audio table. Entries marked is_music "1" are built from
	 * that record, entries marked "0" are removed from the cache, and ids the audio table lacks
	 * are read again from the files table.
	 */
	protected final void browseRoot(final String whereClause, final String[] whereArgs, 
    		String orderClause, BrowseRequest request, BrowseResult result) {
		String restrict = null;

		synchronized (lock) {
			extendFileTypes(true);
			// Taken from the cached list. This count is used only when the list is not rebuilt
			// below.
			int count = mFileIdList.size();
			long fromIndex = request.startIndex;
			long toIndex;
			if (request.requestedCount == 0) {
				toIndex = fromIndex + count;
			} else {
				toIndex = fromIndex + request.requestedCount;
			}
			if (toIndex > count || toIndex < 0) {
				toIndex = count;
			}

			// A request that starts at 0, or arrives with an empty cache, requeries and rebuilds
			// the id list. Later pages read ids from the cached list without requerying.
			if (fromIndex == 0 || mFileIdList.size() == 0) {
				// regenerate all id-list
				final int size = audioFilePatterns.length;
				if (size <= 0) {
					restrict = "null";
				} else {
					StringBuilder where = new StringBuilder("(");
					for (int i = 0; i < size - 1; i++) {
						where.append(Files.FileColumns.DATA).append(" like ? or ");
					}
					where.append(Files.FileColumns.DATA).append(" like ?)");
					where.append(" and ( ").append(Files.FileColumns.DATA)
							.append(" not like '%Android/data%' )");
					restrict = where.toString();
				}
				String selection = whereClause;
				if (whereClause != null && whereClause.length() > 0) {
                    StringBuilder accObjectSelectionSB = new StringBuilder();
					selection = accObjectSelectionSB.append('(').append(whereClause).append(")")
							.toString();
				}

				String[] selectionArgs;
				// The caller's clause and arguments are added only when both are non-null. With
				// null whereArgs only the pattern filter applies.
				if (selection != null && whereArgs != null) {
					restrict = restrict + " and (" + selection + ")";
					Log.i(logTag, "browseRoot --- Selection script: " + restrict);
					// The pattern arguments come first and the caller arguments are copied after
					// them. For example, patterns p0, p1, p2 and whereArgs [a] give [p0, p1, p2,
					// a].
					selectionArgs = Arrays.copyOf(audioFilePatterns, whereArgs.length + size);
					System.arraycopy(whereArgs, 0, selectionArgs, size, whereArgs.length);
				} else {
					selectionArgs = audioFilePatterns;
				}
				
				Uri uri = Files.getContentUri("external");
                // Only _id and title are fetched: _id fills the cache and title feeds the section
                // index.
                String[] subsetColumns = new String[] { Files.FileColumns._ID,
                        Files.FileColumns.TITLE };
				Cursor cursor = null;
				try {
					cursor = ContentProviderAccessor.getInstance().query(uri, subsetColumns, restrict, selectionArgs, orderClause);
				} catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
				} catch (SQLiteException e) {
					e.printStackTrace();
					Log.e(logTag, "Sql command error:" + e.toString());
				}

				if (cursor == null) {
					result.totalMatches = 0;
					return;
				} else if (cursor.getCount() == 0) {
					result.totalMatches = 0;
					cursor.close();
					return;
				}

                Logger.log("d", logTag, "resultQueryAll, file count "
                        + cursor.getCount());

				// recompute the range against the fresh cursor
				count = cursor.getCount();
				if (request.requestedCount == 0) {
					toIndex = fromIndex + count;
				} else {
					toIndex = fromIndex + request.requestedCount;
				}
				if (toIndex > count || toIndex < 0) {
					toIndex = count;
				}

                Logger.log("d", logTag, "start:" + fromIndex + ", end:"
                        + toIndex);

				if (fromIndex < 0 || fromIndex > count) {
					// startIndex out of range, reset
					cursor.close();
					result.totalMatches = 0;
					return;
				}

				// rebuild the cached id list
				mFileIdList.clear();
				// Fills the cache with ids in the order given by orderClause, which is also the
				// order pages are served in.
				int colId = 0;
				while (cursor.moveToNext()) {
					colId = cursor.getColumnIndexOrThrow(Files.FileColumns._ID);
					mFileIdList.add(cursor.getString(colId));
				}

				// Generate SectionIndex
				buildSectionIndex(cursor);
				cursor.close();
			}

			final HashMap albumArtMap = albumArtCache.getBaseUri();

			// query info from Audio db
            Cursor mediaAudio = null;
			try {
				String selectionScript = "(";
                // The page bounds index into mFileIdList, so the ids come from the cache rather
                // than from a cursor.
                long selectionRange = toIndex - fromIndex;
                    Logger.log("d", logTag, "resultQueryAll, subset count "
                            + selectionRange);
                for (int i = 0; i < selectionRange - 1; i++) {
                    selectionScript += Audio.Media._ID
                            + " = ? or ";
                }
                selectionScript += Audio.Media._ID + " = ?)";

				String[] selectionArgs = new String[(int) selectionRange];
				int index = 0;
				for (int j = (int) fromIndex; j < toIndex; j++) {
                    selectionArgs[index++] = (String) mFileIdList.get(j);
                }

				mediaAudio = ContentProviderAccessor.getInstance().query(Audio.Media.EXTERNAL_CONTENT_URI,
						trackColumns, selectionScript, selectionArgs, null);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			} catch (SQLiteException e) {
				e.printStackTrace();
				Log.e(logTag, "Sql command error:" + e.toString());
			}
            SparseArray mediaAudioList = new SparseArray();
			if (mediaAudio != null) {
                    Logger.log("d", logTag,
                            "resultQueryAll, query info from Audio db, count "
                                    + mediaAudio.getCount());
				TrackRecord trackRecord;
				String id = null;
				String title = null;
				String album = null;
				String album_id = null;
				String track_datapath = null;
				String track_size = null;
				String track_duration = null;
				String track_mimetype = null;
                String track_artist = null;
                String track_display_name = null;
                String track_num = null;
                String is_music = null;
				String idStr = null;
				// get column index once
				int colId2 = mediaAudio.getColumnIndexOrThrow(Audio.Media._ID);
				int colName2 = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.TITLE);
				int colAlbum = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.ALBUM);
				int colAlbumId = mediaAudio.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
				int colDataPath = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DATA);
				int colSize = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.SIZE);
				int colDuration = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DURATION);
				int colMimeType = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.MIME_TYPE);
                int colArtist = mediaAudio
                        .getColumnIndexOrThrow(Audio.AudioColumns.ARTIST);
                int colDisplayName = mediaAudio
                        .getColumnIndexOrThrow(Audio.AudioColumns.DISPLAY_NAME);
                int colTrack = mediaAudio
                        .getColumnIndexOrThrow(Audio.AudioColumns.TRACK);
                int colIsMusic = mediaAudio
                        .getColumnIndexOrThrow(Audio.AudioColumns.IS_MUSIC);

                int rowNum = mediaAudio.getCount();
                for (int k = 0; k < rowNum; k++) {
                    mediaAudio.moveToNext();
                    id = mediaAudio.getString(colId2);
                    idStr = mediaAudio.getString(colId2);
                    title = mediaAudio.getString(colName2);
                    album = mediaAudio.getString(colAlbum);
                    album_id = mediaAudio.getString(colAlbumId);
                    track_datapath = mediaAudio.getString(colDataPath);
                    track_size = mediaAudio.getString(colSize);
                    track_duration = mediaAudio.getString(colDuration);
                    track_mimetype = mediaAudio.getString(colMimeType);
                    track_artist = mediaAudio.getString(colArtist);
                    track_display_name = mediaAudio.getString(colDisplayName);
                    track_num = mediaAudio.getString(colTrack);
                    is_music = mediaAudio.getString(colIsMusic);

                    if (album == null)
                        album = "";
                    if (track_artist == null)
                        track_artist = "";
                    if (is_music == null)
                        is_music = "0";

                    trackRecord = new TrackRecord(id, title, album, album_id,
                            track_datapath, track_size, track_duration,
                            track_mimetype, track_artist, track_display_name,
                            track_num, is_music);

                    mediaAudioList.put(Integer.valueOf(idStr).intValue(),
                            trackRecord);
                }
				mediaAudio.close();
			}

			// A builder with no cursor, used for records from the audio table. It is replaced by a
			// cursor-bound builder whenever an entry has to be read from the files table.
			MetadataBuilder builder = new MetadataBuilder(this);
			for (int i = (int) fromIndex; i < toIndex; i++) {
				final String idStr = (String) mFileIdList.get(i);
                TrackRecord trackRecord = (TrackRecord) mediaAudioList
                        .get(Integer.valueOf(idStr).intValue());

				Metadata musicMetadata = null;
				// "1" builds from the audio record, and "0" drops the id. Any other value,
				// including the "" used when no audio row was found, reads the entry from the
				// files table.
				final String isAudio = trackRecord != null ? trackRecord.isMusic : "";
                if (isAudio.equals("1")) {
                    musicMetadata = builder.buildFromRecord(trackRecord);
                } else {
					if (isAudio.equals("0")) {
						// known to the audio table but not music: drop it
						mFileIdList.remove(i);
						i -= 1;
						count -= 1;
						toIndex -= 1;
						continue;
					} else {
						// not in the audio table: read the entry from the files table
						Cursor c = null;
						try {
							c = ContentProviderAccessor.getInstance().query(Files.getContentUri("external"), trackColumns, "("
									+ Audio.Media._ID + " = ?)",
									new String[] { idStr }, null);
							// A missing files row skips the id without adding an item; the finally
							// block still closes the cursor.
							if (c == null || !c.moveToFirst()) {
								continue;
							}
                            MetadataBuilder builder2 = new MetadataBuilder(
                                    this, c);
                            builder = builder2;
							try {
                                musicMetadata = builder2
                                        .buildFromCursor(c);
							} catch (java.lang.IllegalStateException e) {
								e.printStackTrace();
							}
						} catch (java.lang.IllegalStateException e) {
							e.printStackTrace();
						} finally {
							if (c != null) {
								c.close();
							}
						}
					}
                }

				// The album id comes from the metadata here, unlike the other methods, which read
				// album_id from a cursor. A null id looks up a null key.
				final String albumIdStr = musicMetadata.getAlbumId();
				String albumArtUri = "";
                if (albumArtMap != null) {
                    albumArtUri = (String) albumArtMap
                            .get(albumIdStr == null ? null : Long
                                    .valueOf(albumIdStr));

                    // fall back to an AlbumArt.jpg next to the track
                    if (albumArtUri != null && albumArtUri.equals("")) {
                        String albumArtPath = MediaPaths
                            .getParentDirectory(musicMetadata.getFilePath())
                            + "AlbumArt.jpg";
                        File albumArtFile = new File(albumArtPath);
                        if (albumArtFile.exists()) {
                            albumArtUri = albumArtPath;
                        }
                    }
                }
				musicMetadata.setProperty("albumArtURI",
						albumArtUri);

				final Resource albumArtResource = buildThumbnail(albumArtUri);
				if (albumArtResource != null) {
					musicMetadata.addResource(albumArtResource);
				}
				result.addItem(new Item(idStr, null, musicMetadata));
			}
			// Reaching the end of the cached list clears it, so the next request rebuilds it from
			// a fresh query.
			if (toIndex == mFileIdList.size()) {
                Logger.log("d", logTag,
                        "resultQueryAll, clear mFileIdList at browse end.");
				mFileIdList.clear();
			}
			// count is the cache size less any entries dropped on this page.
			result.totalMatches = count;
		}
	}

    /**
     * Lists music tracks from the audio table that match the caller's clause. If none match, it
     * lists files matching secondaryFilePatterns whose parent is the first caller argument, and
     * names the album after each file's folder.
     */
    final void browseAlbumFiles(
            final String whereClause, final String[] whereArgs, 
    		String orderClause, BrowseRequest request, BrowseResult result) {
		String restrict = null;
		if (whereClause != null && whereClause.length() > 0) {
            StringBuilder restrictSB = new StringBuilder();
			// Joins the caller's clause with the music flag, for example "(album_id = ?) AND
			// is_music=1".
			restrict = restrictSB.append('(').append(whereClause).append(") AND ").append(Audio.Media.IS_MUSIC + "=1").toString();
		} else {
			restrict = Audio.Media.IS_MUSIC + "=1";
		}
		Cursor media = null;
		try {
			media = ContentProviderAccessor.getInstance().query(audioContentUri, trackColumns, restrict, whereArgs, orderClause);
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.e(logTag, "Sql command error:" + e.toString());
		}

		if (media == null) {
			result.totalMatches = 0;
			return;
		}

		// This log line reads whereArgs[0], so callers must pass at least one argument.
		Logger.log("d", logTag, "resultQueryAlbumFiles, query files from Audio db, count " + media.getCount() + " " + whereArgs[0]);

		boolean needProcessBucketDisplayName = false;
		if (media.getCount() == 0) {
			// nothing in the audio table: look the files up in the files table
			String[] selectionArgs;
			String fileRestrict;
			int size = secondaryFilePatterns.length;
			if (size <= 0) {
				fileRestrict = "null";
			} else {
				StringBuilder where = new StringBuilder("(");
				for (int i = 0; i < size - 1; i++) {
					where.append(Files.FileColumns.DATA).append(" like ? or ");
				}
				where.append(Files.FileColumns.DATA).append(" like ?)");
				where.append(" and ( ").append(Files.FileColumns.DATA)
						.append(" not like '%Android/data%' )");
				fileRestrict = where.toString();
			}
			// restrict is set on both paths above, so this adds "parent = ?" and binds the first
			// caller argument as the parent folder id after the patterns.
			if (restrict != null) {
				fileRestrict = fileRestrict
                        + " and (" + Files.FileColumns.PARENT + " = ?)";
				Log.i(logTag, "browseRoot --- Selection script: " + fileRestrict);
				selectionArgs = Arrays.copyOf(secondaryFilePatterns, size + 1);
				System.arraycopy(whereArgs, 0, selectionArgs, size, 1);
			} else {
				selectionArgs = secondaryFilePatterns;
			}
			
			Uri uri = Files.getContentUri("external");
			try {
				media = ContentProviderAccessor.getInstance().query(uri, trackColumns, fileRestrict, selectionArgs, orderClause);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			}

			if (media == null) {
                result.totalMatches = 0;
                return;
            } else if (media.getCount() == 0) {
                result.totalMatches = 0;
                media.close();
                return;
            }
			// Marks the rows as coming from the files table, so the loop below replaces each album
			// name with the folder name.
			needProcessBucketDisplayName = true;
		}

		final int colId = media.getColumnIndexOrThrow(Files.FileColumns._ID);
		final MetadataBuilder builder = new MetadataBuilder(this, media);
		final int count = media.getCount();

		long fromIndex = request.startIndex;
		long toIndex;
		if (request.requestedCount == 0) {
			toIndex = fromIndex + count;
		} else {
			toIndex = fromIndex + request.requestedCount;
		}
		if (toIndex > count || toIndex < 0) {
			toIndex = count;
		}
        Logger.log("d", logTag, "start:" + fromIndex + ", end:" + toIndex);

		if (fromIndex < 0 || fromIndex > count) {
			// startIndex out of range, reset
			media.close();
			result.totalMatches = 0;
			return;
		}

		final int albumIDColIndex = media.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
		int colDataPath = media.getColumnIndexOrThrow(Files.FileColumns.DATA);
		final HashMap albumArtMap = albumArtCache.getBaseUri();
		for (int i = (int) fromIndex; i < toIndex; i++) {
			media.moveToPosition(i);
			Metadata musicMetadata = builder.buildFromCursor(media);
			// files-table entries take the folder name as album
			if (needProcessBucketDisplayName) {
				final String strDataPath = media.getString(colDataPath);
				// A null or empty path gives an empty album name instead of a folder name.
				final String bucketDisplayName = (strDataPath == null || strDataPath.equals("")) ? "" : MediaPaths.getParentFolderName(strDataPath);
				musicMetadata.setProperty(Audio.Media.ALBUM, bucketDisplayName);
			}

			// The _id column is used as the Item id.
			final long albumId = media.getLong(colId);
			String keyId = null;
			String albumArtUri = "";

            if (albumArtMap != null) {
                albumArtUri = (String) albumArtMap.get(media
                        .getLong(albumIDColIndex));

                // fall back to an AlbumArt.jpg next to the track
                if (albumArtUri != null && albumArtUri.equals("")) {
                    String albumArtPath = MediaPaths.getParentDirectory(musicMetadata
                        .getFilePath())
                        + "AlbumArt.jpg";
                    File albumArtFile = new File(albumArtPath);
                    if (albumArtFile.exists()) {
                        albumArtUri = albumArtPath;
                    }
                }
			}
			musicMetadata.setProperty("albumArtURI",
					albumArtUri);

			final Resource albumArtResource = buildThumbnail(albumArtUri);
			if (albumArtResource != null) {
				musicMetadata.addResource(albumArtResource);
			}

			keyId = String.valueOf(albumId);
			result.addItem(new Item(keyId, null, musicMetadata));
		}
		// Reports the size of the whole query, whichever table answered it.
		result.totalMatches = count;

		media.close();
	}

    /**
     * Lists tracks for an artist. When the first argument matches lastSyncToken, it takes the
     * unknown-artist path: a files-table query with audio lookups per page. Otherwise it queries
     * the audio table for music only.
     */
    final void browseArtistFiles(
            final String whereClause, final String[] whereArgs,
            final String orderClause, BrowseRequest request, BrowseResult result) {
		String restrict = null;

        int isUnknownArtist;
        // Any non-numeric argument, such as an artist name from a filter, parses to null and takes
        // the known path. For example, with lastSyncToken 7, an argument of "7" takes the unknown
        // path; while lastSyncToken is still -1, only "-1" does.
        Integer syncToken = parseIntOrNull(whereArgs[0]);
        if (syncToken != null && syncToken.intValue() == lastSyncToken) {
            isUnknownArtist = 1;
        } else
            isUnknownArtist = 0;

        final Cursor media;
        if (isUnknownArtist == 1) {
			String selection = whereClause;
			if (whereClause != null && whereClause.length() > 0) {
                StringBuilder restrictSB = new StringBuilder();
                selection = restrictSB
                        .append('(').append(whereClause).append(")").toString();
			}

			String[] selectionArgs;
			int size = secondaryFilePatterns.length;
			if (size <= 0) {
				restrict = "null";
			} else {
				// Matches files of type none whose path fits a secondary pattern, and excludes
				// Android/data.
				StringBuilder where = new StringBuilder("(media_type = "
						+ Files.FileColumns.MEDIA_TYPE_NONE + " and (");
				for (int i = 0; i < size - 1; i++) {
					where.append(Files.FileColumns.DATA).append(" like ? or ");
				}
				where.append(Files.FileColumns.DATA).append(" like ?))");
				where.append(" and ( ").append(Files.FileColumns.DATA)
						.append(" not like '%Android/data%' )");
				restrict = where.toString();
			}
			if (selection != null) {
                // AND binds tighter than OR, so rows match either the pattern group or the
                // caller's clause restricted to music. That gives "(media_type = … and (_data like
                // ? …)) and ( … ) or ((caller) AND is_music=1)".
                restrict = restrict
                        + " or ((" + selection + ") AND "
                        + Audio.Media.IS_MUSIC + "=1)";
				Log.i(logTag, "browseRoot --- Selection script: " + restrict);
				// The arguments are the patterns, then only the first caller argument, which fills
				// the placeholder in the caller's clause.
				selectionArgs = Arrays.copyOf(secondaryFilePatterns, size + 1);
				System.arraycopy(whereArgs, 0, selectionArgs, size, 1);
			} else {
				selectionArgs = secondaryFilePatterns;
			}
			
			Uri uri = Files.getContentUri("external");
			Cursor cursor = null;
			try {
				// This path sorts by album_id, track and title and ignores the caller's
				// orderClause.
				String byAlbumOrder = Audio.Media.ALBUM_ID+","+Audio.Media.TRACK+","+Audio.Media.TITLE;
				cursor = ContentProviderAccessor.getInstance().query(uri, trackColumns, restrict, selectionArgs, byAlbumOrder);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			} catch (SQLiteException e) {
				e.printStackTrace();
				Log.e(logTag, "Sql command error: " + e.toString());
			}

			if (cursor == null) {
				result.totalMatches = 0;
				return;
			}

			if (cursor.getCount() == 0) {
				result.totalMatches = 0;
				cursor.close();
				return;
			}
			media = cursor;
        } else {
            if (whereClause != null && whereClause.length() > 0) {
                StringBuilder restrictSB = new StringBuilder();
                restrict = restrictSB.append('(').append(whereClause)
                        .append(") AND ").append(Audio.Media.IS_MUSIC + "=1")
                        .toString();
            } else {
                restrict = Audio.Media.IS_MUSIC + "=1";
            }

            Cursor cursor = null;
            try {
                // The known path binds the caller's arguments unchanged.
                cursor = ContentProviderAccessor.getInstance().query(audioContentUri, trackColumns, restrict, whereArgs, orderClause);
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }

            if (cursor == null) {
				result.totalMatches = 0;
				return;
			}
            media = cursor;
        }

		final int colId = media.getColumnIndexOrThrow(Files.FileColumns._ID);
		final MetadataBuilder builder = new MetadataBuilder(this, media);
		final int count = media.getCount();
		
		long fromIndex = request.startIndex;
		long toIndex;
		if (request.requestedCount == 0) {
			toIndex = fromIndex + count;
		} else {
			toIndex = fromIndex + request.requestedCount;
		}
		if (toIndex > count || toIndex < 0) {
			toIndex = count;
		}
        Logger.log("d", logTag, "start:" + fromIndex + ", end:" + toIndex);

		if (fromIndex < 0 || fromIndex > count) {
			// startIndex out of range, reset
			media.close();
			result.totalMatches = 0;
			return;
		}

		final int albumIDColIndex = media.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
		final HashMap albumArtMap = albumArtCache.getBaseUri();

        // query info from Audio db
        SparseArray mediaAudioList = new SparseArray();
        // Only the unknown path fills the audio records; on the known path the map stays empty and
        // is never read.
        if (isUnknownArtist == 1) {
            Cursor mediaAudio = null;
            try {
                String selectionScript = "(";
				long selectionRange = toIndex - fromIndex;
                    Logger.log("d", logTag,
                            "resultQueryArtistFiles, unknown artist, subset count "
                                    + selectionRange);
                for (int i = 0; i < selectionRange - 1; i++) {
                    selectionScript = selectionScript.concat(Audio.Media._ID
                            + " = ? or ");
                }
                selectionScript = selectionScript
                        .concat(Audio.Media._ID + " = ?)");

				String[] selectionArgs = new String[(int) selectionRange];
				int index = 0;
				for (int j = (int) fromIndex; j < toIndex; j++) {
					media.moveToPosition(j);
					selectionArgs[index++] = media.getString(media.getColumnIndexOrThrow(Audio.Media._ID));
				}
				media.moveToPosition(-1);

				mediaAudio = ContentProviderAccessor.getInstance().query(Audio.Media.EXTERNAL_CONTENT_URI,
						trackColumns, selectionScript, selectionArgs, null);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			} catch (SQLiteException e) {
				e.printStackTrace();
				Log.e(logTag, "Sql command error:" + e.toString());
			}
			if (mediaAudio != null) {
                    Logger.log("d", logTag,
                            "resultQueryArtistFiles, unknown artist, query info from Audio db, count "
                                    + mediaAudio.getCount());
				TrackRecord trackRecord;
				String id = null;
				String title = null;
				String album = null;
				String album_id = null;
				String track_datapath = null;
				String track_size = null;
				String track_duration = null;
				String track_mimetype = null;
                String track_artist = null;
				String track_display_name = null;
				String track_num = null;
				String is_music = null;
				String idStr = null;
				// get column index once
				int colId2 = mediaAudio.getColumnIndexOrThrow(Audio.Media._ID);
				int colName2 = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.TITLE);
				int colAlbum = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.ALBUM);
				int colAlbumId = mediaAudio.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
				int colDataPath2 = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DATA);
				int colSize = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.SIZE);
				int colDuration = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DURATION);
				int colMimeType = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.MIME_TYPE);
                int colArtist = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.ARTIST);
				int colDisplayName = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.DISPLAY_NAME);
				int colTrack = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.TRACK);
				int colIsMusic = mediaAudio.getColumnIndexOrThrow(Audio.AudioColumns.IS_MUSIC);

				int rowNum = mediaAudio.getCount();
				for (int k = 0; k < rowNum; k++) {
                    mediaAudio.moveToNext();
					id = mediaAudio.getString(colId2);
					idStr = mediaAudio.getString(colId2);
					title = mediaAudio.getString(colName2);
					album = mediaAudio.getString(colAlbum);
					album_id = mediaAudio.getString(colAlbumId);
					track_datapath = mediaAudio.getString(colDataPath2);
					track_size = mediaAudio.getString(colSize);
					track_duration = mediaAudio.getString(colDuration);
					track_mimetype = mediaAudio.getString(colMimeType);
					track_artist = mediaAudio.getString(colArtist);
					track_display_name = mediaAudio.getString(colDisplayName);
					track_num = mediaAudio.getString(colTrack);
					is_music = mediaAudio.getString(colIsMusic);

                    if (album == null)
                        album = "";
                    if (track_artist == null)
                        track_artist = "";
                    if (is_music == null)
                        is_music = "0";

                    trackRecord = new TrackRecord(id, title, album, album_id,
                            track_datapath, track_size, track_duration,
                            track_mimetype, track_artist, track_display_name,
                            track_num, is_music);

                    mediaAudioList.put(Integer.valueOf(idStr).intValue(),
                            trackRecord);
                }
				mediaAudio.close();
			}
		}

		final int mediaIdIndex = media.getColumnIndexOrThrow(Files.FileColumns._ID);
		int colDataPath = media.getColumnIndexOrThrow(Files.FileColumns.DATA);
		for (int i = (int) fromIndex; i < toIndex; i++) {
			media.moveToPosition(i);
			Metadata musicMetadata = null;
            // On the unknown path, a row found in the audio table uses its record. Any other row
            // is built from the files cursor and takes its folder name as the album.
            if (isUnknownArtist == 1) {
                TrackRecord trackRecord = (TrackRecord) mediaAudioList
                        .get(Integer.valueOf(media.getString(mediaIdIndex))
                                .intValue());
                if (trackRecord != null) {
                    musicMetadata = builder.buildFromRecord(trackRecord);
                } else {
                    musicMetadata = builder.buildFromCursor(media);
                    final String strDataPath = media.getString(colDataPath);
                    final String bucketDisplayName = (strDataPath == null || strDataPath
                        .equals("")) ? "" : MediaPaths
                        .getParentFolderName(strDataPath);
                    musicMetadata
                        .setProperty(Audio.Media.ALBUM, bucketDisplayName);
                }
            } else
                musicMetadata = builder.buildFromCursor(media);

			final long albumId = media.getLong(colId);
			String keyId = null;
			String albumArtUri = "";

            if (albumArtMap != null) {
                albumArtUri = (String) albumArtMap.get(media
                        .getLong(albumIDColIndex));

                // fall back to an AlbumArt.jpg next to the track
                if (albumArtUri != null && albumArtUri.equals("")) {
                    String albumArtPath = MediaPaths.getParentDirectory(musicMetadata
                        .getFilePath())
                        + "AlbumArt.jpg";
                    File albumArtFile = new File(albumArtPath);
                    if (albumArtFile.exists()) {
                        albumArtUri = albumArtPath;
                    }
                }
            }
			musicMetadata.setProperty(
                    "albumArtURI", albumArtUri);

			final Resource albumArtResource = buildThumbnail(albumArtUri);
			if (albumArtResource != null) {
				musicMetadata.addResource(albumArtResource);
			}

			// The _id column is used as the Item id.
			keyId = String.valueOf(albumId);
			result.addItem(new Item(keyId, null, musicMetadata));
		}
		result.totalMatches = count;

		media.close();
	}
	
	@Override
	protected final String getAlbumArt(BrowseRequest request, BrowseResult result, long bucketId, String albumArtURI) {
		// Only an empty URI is resolved through AlbumArtUtils for the bucket; a set one is kept.
		if (MediaUtils.isEmpty(albumArtURI)) {
			// A null Uri leaves an empty string.
			final Uri uri = AlbumArtUtils.getAlbumArtUri(resolver, -1L, bucketId);
			albumArtURI = (uri != null) ? uri.toString() : "";
		}

		return albumArtURI;
	}

	@Override
	protected final String getUpnpClass() {
		// UPnP class reported for the items this handler lists.
		return "object.item.audioItem.musicTrack";
	}

	@Override
	protected final String[] getProjection() {
		// Together with the three overrides below, describes album rows that have artwork: the id
		// serves as the bucket column and album_art as the data column.
		return new String[] { Audio.Albums._ID, Audio.AlbumColumns.ALBUM_ART };
	}

	@Override
	protected final String getSelection() {
		// Keeps only albums whose album_art value is non-empty.
		return "length(" + Audio.AlbumColumns.ALBUM_ART + ")>0";
	}
	
	@Override
	protected final String getBucketColumn() {
		return Audio.Albums._ID;
	}
	
	@Override
	protected final String getDataColumn() {
		return Audio.AlbumColumns.ALBUM_ART;
	}

	// returns which of the given ids exist in the files table
	@Override
    protected final List queryIds(List fileIds) {
        String[] subsetColumns = new String[] { Files.FileColumns._ID };

        // Ids are written straight into an IN list. For example, [3, 8] gives "_id IN (3,8)".
        StringBuilder idSelection = new StringBuilder();
        idSelection.append(Files.FileColumns._ID).append(" IN (");
        for (Iterator i = fileIds.iterator(); i.hasNext();) {
            idSelection.append(i.next());
            if (i.hasNext()) {
                idSelection.append(",");
            }
        }
        idSelection.append(")");
		final Uri uri = Files.getContentUri("external");

		final Cursor cursor = ContentProviderAccessor.getInstance().query(uri, subsetColumns, idSelection.toString(), null, null);
		if (cursor != null) {
			final int columnIndex = cursor.getColumnIndexOrThrow(Files.FileColumns._ID);
			// On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop
			// adds nothing and an empty list is returned.
			cursor.moveToFirst();

            List thumbFileIds = new LinkedList();
			while (!cursor.isAfterLast()) {
                // Returns Integer ids. null is returned only when the query returns no cursor.
                thumbFileIds.add(Integer.valueOf(cursor.getInt(columnIndex)));
				cursor.moveToNext();
			}
			cursor.close();

			return thumbFileIds;
		} else {
			return null;
		}
    }

    /**
     * Indexes titles by their first letter, upper-cased. mIndex maps each letter to the first
     * position it appears at, and mIndexDest maps each titled position to its letter. The sorted
     * letters are handed to the current content browser controller. For example, titles "abba",
     * "Alpha", "beta" give {A:0, B:2}, {0:A, 1:A, 2:B} and [A, B].
     */
    @SuppressWarnings("unchecked")
    private void buildSectionIndex(Cursor c) {
        Logger.log("d", logTag, "setSectionIndexer, generate all index");
        String columnName = "title";
        HashMap mIndex = null;
        HashMap mIndexDest = null;
        ArrayList mSections = null;

		if (c != null) {
            Logger.log("d", logTag,
                    "setSectionIndexer, count:" + c.getCount());
			mIndex = new LinkedHashMap();
			mIndexDest = new LinkedHashMap();
			int colCount = c.getColumnIndex(columnName);

			// A cursor without a title column returns without setting any indexer.
			if (colCount == -1) {
				return;
			}

			String str = null;
			for (int position = 0; position < c.getCount(); position += 1) {
				c.moveToPosition(position);
				str = c.getString(colCount);

				// Null or empty titles are skipped, so their positions are missing from
				// mIndexDest.
				if (str == null || str.length() == 0) {
					continue;
				}
				str = str.substring(0, 1);
				str = str.toUpperCase();

				if (!mIndex.containsKey(str)) {
					mIndex.put(str, Integer.valueOf(position));
				}
				mIndexDest.put(Integer.valueOf(position), str);
			}

			// Map->List
            Set keys = mIndex.keySet();
            mSections = new ArrayList(keys);
            // mIndex keeps cursor order through LinkedHashMap, while the section list is sorted in
            // String order.
            Collections.sort(mSections);

            try {
                if (hufHost.getLayoutManager().getCurrentContentBrowserController() != null) {
                    hufHost.getLayoutManager().getCurrentContentBrowserController()
                            .setSectionIndexer(mIndex, mIndexDest, mSections);
                }
            } catch (NullPointerException e) {
                Log.e(logTag,
                        "CLDLMediaStoreMusicHandler setSectionIndexer - Null Pointer Exception");
            }
		}
        Logger.log("d", logTag, "setSectionIndexer, generate all index end");
    }

    /**
     * Returns null for a null, empty or non-numeric string, since any exception from
     * Integer.parseInt is discarded.
     */
    private static Integer parseIntOrNull(String intString) {
        Integer intValue = null;
        try {
            intValue = Integer.parseInt(intString);
        } catch (Exception ex) {
            // just discard invalid int
        }

        return intValue;
    }

}
