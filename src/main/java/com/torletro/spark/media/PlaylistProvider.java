/*
 * Serves playlists for one media type from a local SQLite playlist database, and appends cloud
 * playlists fetched through CloudManager. An empty relativePath addresses the list of playlists
 * whose category equals mediaType. A non-empty one addresses one playlist's entries in
 * media_playlists_map, or a cloud playlist when it starts with the cloud playlist path. Entries
 * are turned into browse objects by looking up their item_id through the MediaBrowser's
 * queryMedia. Each overridden hook except browseSortedBy runs under the static LOCK and creates
 * its own PlaylistDatabase helper, and cloud calls block the calling thread in awaitCallback until
 * the executor's callback runs.
 */
package com.torletro.spark.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.PlaylistsTask;
import com.torletro.mediacloud.PlaylistContentTask;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.playlist.PlaylistDatabase;
import com.torletro.spark.browse.BrowseNode;
import com.torletro.spark.browse.BrowseObject;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.spark.browse.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each override does one database job, whatever its name: browse2 lists, browseWithProperties
 * inserts, browseSorted deletes, browseFiltered renames, browseGrouped reorders and browseSortedBy
 * finds by exact name.
 */
public class PlaylistProvider extends BrowseNode {
	 
	private static final String TAG = PlaylistProvider.class.getSimpleName();
	/**
	 * Static, so every PlaylistProvider instance shares this one monitor for its database work.
	 */
	private static Object LOCK = new Object(); 
	/**
	 * A relativePath that begins with this value (indexOf == 0) is sent to the cloud instead of
	 * the local map table.
	 */
	private static final String playlistPath = com.torletro.mediacloud.util.MediaPaths.getPlaylistPath();
	/**
	 * Columns read from the playlists table when listing or searching playlists.
	 */
	private static String[] PROJECTION_PLAYLIST = new String[] {
		"_id",
		"name",
		"date_added",
	};

	/**
	 * Columns of media_playlists_map; each row links a playlist_id to a media item_id, and
	 * play_order, queried separately, gives the entry's position.
	 */
	private static String[] PROJECTION_MAP = new String[] {
		"_id",
		"playlist_id",
		"item_id",
		"type",
	};
	
	private static String ORDER_BY_NAME = "name ASC";
		
	private Context context = null;
	/**
	 * Resolves item ids to browse objects (queryMedia) and reports which ids still exist
	 * (queryIds).
	 */
	private MediaBrowser browser = null;
	/**
	 * Written as the playlist category and the entry type, and selects the cloud playlist type: 1
	 * Music, 2 Video, 3 Photo; 1 also selects the composite cover.
	 */
	int mediaType = 0;
		
	public PlaylistProvider(Context context, String id, String type, MediaBrowser browser, int mediaType) {
		super(id, type);
		this.context = context;
		this.browser = browser;
		this.mediaType = mediaType;
	}
	

	@Override
	public final void browse2(BrowseRequest request, BrowseResult result) {
		// The whole listing, including the blocking cloud wait, holds LOCK, so other playlist
		// operations wait until the cloud callback has run.
		synchronized(LOCK) {
		PlaylistDatabase helper = new PlaylistDatabase(context);
		Log.d(TAG, "Playlist browse " + request.objectId);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur = null;
		

		// The labelled loop body runs once; break and break browse both jump to the cleanup below
		// that closes cur and helper.
		browse:
		do {
			if (null != request.relativePath && request.relativePath.length() != 0) {
				if (request.relativePath.indexOf(playlistPath) == 0) {//cloud playlist
					// The cloud playlist id is the whole relativePath, prefix included.
					String playlistId = request.relativePath;

					try {
						// The callback runs on the executor's thread and wakes this thread through
						// its monitor; waiting tells a real wake-up from a spurious one.
						final Thread target = Thread.currentThread();
						final AtomicBoolean waiting = new AtomicBoolean(true);
						final CloudManager cm = CloudManager.acquire(context);
						final ResultCallback2<Object, Object> callback = new ResultCallback2<Object, Object>() {
							@Override
							public void onSuccess(Object object) {
	                            int addTotal = 0;
								
								@SuppressWarnings("unchecked") ItemList items  = (ItemList) object;
								
								for (MediaItem item : items.items) {
	                                // The cloud item's index is looked up as a local media _id;
	                                // items with no local match are skipped and not counted.
	                                com.torletro.spark.browse.BrowseObject bo = getItemById(String.valueOf(item.index), new BrowseRequest());
	                                if (bo != null) {
	                                	// The returned object is renamed to the cloud item's path
	                                	// so it can be addressed as a cloud entry.
	                                	bo.setId(item.getString("path"));
	                                	result.addItem(bo);
	                                	addTotal++;
	                                }
								}

								// Counts only the resolved items, so the total equals the number
								// actually added.
								result.totalMatches = addTotal;
								cm.release();
								// notify needs target's monitor, the same one awaitCallback holds
								// while checking the flag.
								synchronized (target) {
									waiting.set(false);
									target.notify();
								}
							}

							@Override
							public void onFailure(Object exception) {
								// On failure the result is left as it was and the waiting thread
								// simply resumes.
								cm.release();
								synchronized (target) {
									waiting.set(false);
									target.notify();
								}
							}
						};
						Log.v(CloudManager.logTag, "getSyncPlaylistContent");
						cm.executor.execute(new PlaylistContentTask(cm, playlistId, callback));
						// Any exception from acquire or execute is logged below and the result
						// stays empty.
						awaitCallback(target, waiting);
					} catch (Exception e) {
						Log.e(TAG, "getCloudPlaylistContentSync failed", e);
					}

				} else {
					// Stale entries are deleted before the query so that count below matches the
					// rows still backed by media.
					removeStaleItems(db, request);
	
					String[] selectionArgs = new String[] { request.relativePath };
					cur = db.query(
						"media_playlists_map", 
						PROJECTION_MAP,
						"playlist_id = ?",
						selectionArgs, 
						null, 
						null,
						"play_order"
					);
					
					// Returns directly, so the common cleanup is skipped and only the helper is
					// closed here.
					if (cur == null) {
						helper.close();
						result.totalMatches = 0;
						return;
					}
					// the index of PLAYLISTS_MAP COLUMN
					int playlistIdIdx = cur.getColumnIndexOrThrow("_id");
					int itemIdIdx = cur.getColumnIndexOrThrow("item_id");
					
					// Paging example: count 10, startIndex 8, requestedCount 5 gives iEndPos 13,
					// clamped to 10, so rows 8 and 9 are read; a negative end, as from an
					// overflowing sum, also clamps to count.
					int count = cur.getCount();
					long iStartPos = request.startIndex;
					long iEndPos = iStartPos + request.requestedCount;
					if (iEndPos > count || iEndPos < 0)
						iEndPos = count;
					// An out-of-range start leaves the result empty and totalMatches unset.
					if (iStartPos < 0 || iStartPos >= count)
						break;
		
					int iResultCount = 0;
					for (int i = (int)iStartPos; i < iEndPos; i++) {
						cur.moveToPosition(i);
						int id = cur.getInt(playlistIdIdx);
	                    int itemId = cur.getInt(itemIdIdx);
						
						com.torletro.spark.browse.BrowseObject bo = getItemById(String.valueOf(itemId), request);
						
						if (bo != null) {
							// The object takes the map row's _id, not the media id, so the delete
							// and reorder hooks can address this exact entry.
							bo.setId(String.valueOf(id));
							result.addItem(bo);
							iResultCount++;
						}
					}
					// A first page where no entry resolves reports 0; otherwise the total is the
					// raw map row count, unresolved entries included.
					if (iStartPos == 0 && iResultCount == 0)
						result.totalMatches = 0;
					else
						result.totalMatches = count;
						
					result.prefixIds(request.relativePath);

				}
			}
			else {
				// Playlists are filtered by category equal to mediaType and sorted by name.
				String[] selectionArgs = new String[] { String.valueOf( mediaType ) };

				cur = db.query(
					"playlists",
					PROJECTION_PLAYLIST, 
					"category =?", 
					selectionArgs, 
					null, 
					null,
					ORDER_BY_NAME
				);
				
				if (cur == null) {
					helper.close();
					result.totalMatches = 0;
					return;
				}
				// the index of PLAYLISTS COLUMN
				int playlistIdIdx = cur.getColumnIndexOrThrow("_id");
				int playlistNameIdx = cur.getColumnIndexOrThrow("name");
							
				int count = cur.getCount();
				long iStartPos = request.startIndex;
				long iEndPos = iStartPos + request.requestedCount;
				if (iEndPos > count || iEndPos < 0)
					iEndPos = count;
				// Unlike the entry branch, an out-of-range start does not break out, so the cloud
				// check below still runs.
				if (iStartPos >= 0 && iStartPos < count) {
	
					for (int i = (int)iStartPos; i < iEndPos; i++) {
						cur.moveToPosition(i);
						String id = String.valueOf(cur.getInt(playlistIdIdx));
						String title = cur.getString(playlistNameIdx);
										
						Metadata metadata = new Metadata();
						metadata.setProperty("title", title);
						metadata.setProperty("upnpclass", "object.container");
		
						// Music playlists get a composite cover built from up to four distinct
						// item covers; other types reuse the first entry's cover and orientation.
						if (mediaType == 1) {
							String folderPathAlbumArt = getPlaylistAlbumArt(id, request, db, context);
							if(TextUtils.isEmpty(folderPathAlbumArt))
								folderPathAlbumArt = "";
							metadata.setProperty("albumArtURI", folderPathAlbumArt);
						}
						else {
							AlbumArtInfo aai = null;
							
							String[] selectionArgs2 = new String[] { id };
							
							Cursor cur2= db.query(
								"media_playlists_map",
								PROJECTION_MAP,
								"playlist_id = ?",
								selectionArgs2,
								null,
								null,
								null
							);
								
							// aai stays null when the playlist has no entries, so no cover or
							// orientation resource is added.
							if (cur2 == null)
								aai = null;
							else if (cur2.getCount() == 0) {
								cur2.close();
								aai = null;
							}
							else {
								int idIdx = cur2.getColumnIndexOrThrow("item_id");
								cur2.moveToFirst();
		                        int itemId = cur2.getInt(idIdx);
								
								cur2.close();
							
								Metadata metadataItem = null;
								com.torletro.spark.browse.BrowseObject item =
					                        getItemById(String.valueOf(itemId), request);
								// Orientation stays "0" when the first item cannot be resolved or
								// has no resource.
								String orientation = "0";
								if(item != null) {
									metadataItem = item.metadata;
									if(metadataItem.getFirstResource() != null) {
									orientation = metadataItem.getFirstResource().getValue("orientation");
									}
									
									aai = new AlbumArtInfo(metadataItem.getAlbumArtUri(), orientation);
								}
								else {
									aai = new AlbumArtInfo("", orientation);
								}
							}
		
							if (aai != null) {
								metadata.setProperty("albumArtURI", null==aai.albumArtUri ? "" : aai.albumArtUri );
								Resource resource = new Resource();
								resource.setValue("orientation", String.valueOf(aai.orientation));
					            metadata.addResource(resource);
							}
						}
						// The playlist's own _id becomes the item id, which is the relativePath
						// later requests use to open it.
						Item item = new Item(id, request.relativePath , metadata);
						
						String[] selectionArgs3 = new String[] { id };
						
			            // A second query over the map table gives the child count, i.e. the number
			            // of entries whatever their media state.
			            Cursor cur2= db.query(
			            	"media_playlists_map", 
			            	PROJECTION_MAP,
			            	"playlist_id = ?",
			            	selectionArgs3,
			            	null,
			            	null,
			            	null
			            );
			           
			            int cntChildCount = 0;
			            
			            if (cur2 == null)
			            	cntChildCount = 0;
			            else {
			            	cntChildCount = cur2.getCount();
			            	if (cur2 != null)
			    				cur2.close();
			            }
		
						item.setChildCount(cntChildCount);
						
						result.addItem(item);


					}	
					// Only set when the start was in range; the cloud callback adds to this value.
					result.totalMatches = count;
				}
			
				// Cloud playlists are appended only when a page starting within the local rows
				// reaches their end, or on the first page when there are no local rows at all.
				if (iEndPos == count && (iStartPos < count || iStartPos == 0)) {
					// Example: 5 local rows, startIndex 0, requestedCount 10 gives iEndPos 5 ==
					// count, so cloud playlists are fetched; startIndex 5 clamps to 5 too but
					// fails both start tests; with 0 rows and startIndex 0, iEndPos clamps to 0
					// and the fetch happens.
					try {
						final Thread target = Thread.currentThread();
						final AtomicBoolean waiting = new AtomicBoolean(true);
						PlaylistType type = null;
						switch(mediaType) {
							case 1:
								type = PlaylistType.Music;
								break;
							case 2:
								type = PlaylistType.Video;
								break;
							case 3:
								type = PlaylistType.Photo;
								break;
							// Other media types leave the cloud step, keeping the local rows
							// already added.
							default:
								Log.w(TAG, "Unsupport playlist type with media type = " +mediaType);
								break browse;
						}
						final CloudManager cm = CloudManager.acquire(context);
						final ResultCallback2<Object, Object> callback = new ResultCallback2<Object, Object>() {
							@Override
							public void onSuccess(Object object) {
								@SuppressWarnings("unchecked") ItemList items  = (ItemList) object;
								
								for (MediaItem item : items.items) {
									Metadata metadata = new Metadata();
									metadata.setProperty("title", item.getTitle());
									metadata.setProperty("upnpclass", "object.container");
									
									// The local lookup only supplies the cover for non-music
									// types; the cloud playlist is added even when it fails, just
									// without albumArtURI.
									com.torletro.spark.browse.BrowseObject bo = getItemById(String.valueOf(item.index), new BrowseRequest());
	                                if (bo != null) {
	                                    if (mediaType == 1) {
	                                        // Music playlists use the cloud thumbPath tag as their
	                                        // cover.
	                                        String url = item.tags.getString("thumbPath");
	                                        if (TextUtils.isEmpty(url))
	                                            url = "";
	                                        metadata.setProperty("albumArtURI", url);
	                                    }
	                                    else {
	                                        String url = bo.metadata.getAlbumArtUri();
	                                        if (TextUtils.isEmpty(url))
	                                            url = "";
	                                        metadata.setProperty("albumArtURI", url);
	                                    }                                   
	                                }
	                                
									// Cloud playlists are identified by their path and get an
									// empty parent.
									Item sItem = new Item(item.getString("path"), "", metadata);

									result.addItem(sItem);
								}
								
								// Adds the cloud total to the local count already set above.
								result.totalMatches += items.getInt("totalSize");
								cm.release();
								synchronized (target) {
									waiting.set(false);
									target.notify();
								}
							}
		
							@Override
							public void onFailure(Object exception) {
								cm.release();
								synchronized (target) {
									waiting.set(false);
									target.notify();
								}
							}
						};
						Log.v(CloudManager.logTag, "getSyncPlaylists");
						if (type == null) {
							throw new IllegalArgumentException("getSyncPlaylists without playlistType");
						}
						cm.executor.execute(new PlaylistsTask(cm, type, callback));
						awaitCallback(target, waiting);
					}
					catch (Exception e) {
						Log.e(TAG, "getCloudPlaylistsSync failed", e);
					}
				}

			}
			
			break;
		
		} while (true);
		
			
		// Only the main cursor is closed here; the inner cursors are closed where they are used.
		if (cur != null)
			cur.close();
		helper.close();
	
			return;
		}	
	}
//------------------------------------------
	@Override
	public final void browseWithProperties(BrowseRequest request, JSONArray properties, BrowseResult result) {
		// With a non-empty relativePath, each string in properties becomes a new entry of playlist
		// relativePath; otherwise one playlist named properties[0] is created for mediaType.
		synchronized(LOCK) {
			PlaylistDatabase helper = new PlaylistDatabase(context);
			Log.d(TAG, "Playlist createObject " + request.objectId);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();

			try {
				if (null != request.relativePath && request.relativePath.length() != 0) {
					for(int i = 0; i < properties.length(); i++) {
			
						String itemObjId = properties.getString(i);
						String playlistId = request.relativePath;
						// The id is the text after the last underscore: "x_42" gives "42", and
						// with no underscore lastIndexOf is -1, so the whole string is kept.
						String itemId = itemObjId.substring(itemObjId.lastIndexOf("_") + 1);
						int playOrder = 0;
						
						// An id containing "playlist" names an existing entry row (its map _id),
						// so its item_id is copied; if no such row exists, this property is
						// skipped.
						if ( itemObjId.indexOf("playlist") != -1 ) {
							Cursor cur = db.query(
								"media_playlists_map", 
								new String[]{ "_id", "item_id" }, 
								"_id = ?", 
								new String[]{ itemId }, 
								null,
								null,
								null
							);
							
							if(cur == null || cur.getCount() == 0) {
								itemId = "";
							}
							else {
								int idx = cur.getColumnIndexOrThrow("item_id");
								cur.moveToFirst();
								itemId = String.valueOf(cur.getInt(idx));
								
								cur.close();						
							}
							
							if( itemId.equals("") ) {
								continue;
							}											
						}
	
	
						//ContentValues {itemid, playlistid, type, play_order}
						cv.put("item_id", itemId);
						cv.put("playlist_id", playlistId);
						cv.put("type", mediaType);			
			
									
						//Get current max play_order
						Cursor cur = db.query(
							"media_playlists_map", 
							new String[]{ "_id", "playlist_id", "MAX(play_order)"}, 
							"playlist_id = ?", 
							new String[]{ playlistId }, 
							null, 
							null, 
							null
						);
						if (cur == null || cur.getCount() == 0)
							playOrder = 0;
						else {
							int idx = cur.getColumnIndexOrThrow("MAX(play_order)");
							cur.moveToFirst();
							playOrder = cur.getInt(idx);
							
							cur.close();				
						}
			
						// New entries go to the end: a current maximum of 3 gives play_order 4.
						playOrder++;
			
						cv.put("play_order", playOrder);
						
						// There is no transaction, so rows inserted in earlier iterations stay if
						// a later insert throws.
						long rowId = db.insertOrThrow("media_playlists_map", null, cv);	
						// The returned id is objectId_rowId, the form later id parsing splits at
						// the last underscore.
						String id = request.objectId + "_" + String.valueOf(rowId);
						Item item = new Item(id, request.relativePath, null);
	
						result.addItem(item);
					}
				}
				else {
					
					cv.put("name", properties.getString(0));
					cv.put("category", mediaType);
					// date_added is stored in seconds.
					cv.put("date_added", System.currentTimeMillis() / 1000L);
						
					long rowId = db.insertOrThrow("playlists", null, cv);
							
					String id = request.objectId + "_" + String.valueOf(rowId);
					Item item = new Item(id, request.relativePath, null);
			
					result.addItem(item);
				}
			}
			catch (JSONException jse) {
				jse.printStackTrace();
			}
			catch (SQLiteException e) {
				Log.e(TAG, "SQLiteException in createObject", e);
			}
			finally {
				helper.close();	
			}
	
		}	
	}

	private BrowseObject getItemById(String itemID, BrowseRequest ref) {
		String[] selectionArgs = new String[] { itemID };

		BrowseRequest request = new BrowseRequest(ref);
		request.startIndex = 0;
		request.requestedCount = 1;
		BrowseResult result = new BrowseResult();

		browser.queryMedia("_id = ?",
				selectionArgs,
				null,
				request,
				result);
		if (result.items.size() > 0)
			return result.getItem(0);
		else
			return null;
	}

//------------------------------------------
	@Override
	public final void browseSorted(BrowseRequest request, JSONArray propertuies, BrowseResult result) {
		// With a non-empty relativePath, removes the listed entries (by map _id) from that
		// playlist; otherwise deletes the listed playlists and all their entries. Each id is the
		// text after its last underscore, bound through one placeholder per id.
		synchronized(LOCK){
			PlaylistDatabase helper = new PlaylistDatabase(context);
			Log.d(TAG, "Playlist destroyObject " + request.objectId);
			SQLiteDatabase db = helper.getWritableDatabase();

			try {
				StringBuilder sb = new StringBuilder();
				List<String> whereArgs = new ArrayList<String>();
				//remove items in the playlist
				if(null != request.relativePath && request.relativePath.length() != 0) {
					sb.append("playlist_id = ?");
					whereArgs.add(request.relativePath);
					sb.append(" AND _id IN (" );
						
					for(int i = 0; i < propertuies.length(); i++) {																		
						String itemId = propertuies.getString(i);
						itemId = itemId.substring(itemId.lastIndexOf("_") + 1);
						sb.append("?");
						whereArgs.add(itemId);
						
						if(i < propertuies.length() - 1)
							sb.append(",");						
					}
					
					sb.append(")");
					// Deleting entries adds nothing to the result.
					db.delete("media_playlists_map", sb.toString(), whereArgs.toArray(new String[0]));
				}
				//delete playlist
				else {
					sb.append("_id" + " IN (");
					
					for(int i = 0; i < propertuies.length(); i++) {
												
						String playlistId = propertuies.getString(i);
						playlistId = playlistId.substring(playlistId.lastIndexOf("_") + 1);
						
						sb.append("?");
						whereArgs.add(playlistId);
						
						if(i < propertuies.length() - 1)
							sb.append(",");
					}	
			
					sb.append(")");

					String[] args = whereArgs.toArray(new String[0]);
					db.delete("playlists", sb.toString(), args);
					// The same clause with "_id" replaced becomes "playlist_id IN (?,?)" for two
					// ids, reusing the args to drop the deleted playlists' entries.
					db.delete("media_playlists_map", sb.toString().replace("_id", "playlist_id"), args);
					
					// Only the first requested id is echoed back as the result.
					String id = propertuies.getString(0);
					Item item = new Item(id, request.relativePath, null);

					result.addItem(item);
				}

				
			}
			catch (JSONException jse) {
				jse.printStackTrace();
			}
			finally {
				helper.close();			
			}	
		}
	}
//------------------------------------------
	@Override
	public final void browseFiltered(BrowseRequest request, String newFilter, BrowseResult result) {
		// Renames the playlist whose _id is relativePath to newFilter; an empty path returns
		// early, with the helper still closed by finally.
		synchronized(LOCK){
			PlaylistDatabase helper = new PlaylistDatabase(context);
			Log.d(TAG, "Playlist updateObject " + request.objectId);
			SQLiteDatabase db = helper.getWritableDatabase();

			try {
				if(null == request.relativePath || request.relativePath.length() == 0)
					return;

				ContentValues cv = new ContentValues();
				cv.put("name", newFilter);
				db.update("playlists", cv, "_id= ?", new String[]{request.relativePath});
	
				Item item= new Item(request.relativePath, null, null);
				result.addItem(item);
			}
			finally {
				helper.close();		
			}	
		}
	}

//------------------------------------------
	@Override
	public final void browseGrouped(BrowseRequest request, JSONArray propertuies, BrowseResult result) {
		// Rewrites play_order for the listed entries of one UPDATE: each id gets its 1-based
		// position in properties, and unlisted rows are excluded by the IN clause.
		synchronized(LOCK){
			PlaylistDatabase helper = new PlaylistDatabase(context);
			Log.d(TAG, "Playlist reorderObject " + request.objectId);
			SQLiteDatabase db = helper.getWritableDatabase();

			try {
				if(null == request.relativePath || request.relativePath.length() == 0)
					return;

				Log.d(TAG, "reorder playlist start");
	
				boolean first=true;			
				String cs ="CASE _id";
				String ws = "WHERE _id IN ( ";
				List<String> itemIds = new ArrayList<String>();
						
				for(int i = 0; i < propertuies.length(); i++){
					String itemId = propertuies.getString(i);
					itemId = itemId.substring(itemId.lastIndexOf("_") + 1);
					// For ["p_7","p_3"] this builds CASE _id WHEN ? THEN 1 WHEN ? THEN 2 ELSE
					// play_order END and WHERE _id IN ( ?,?), bound as 7, 3, 7, 3.
					cs += " WHEN ? THEN "+(i+1);
					if(!first){
						ws += ",";
					}
					ws += "?";
					itemIds.add(itemId);
					first = false;
				}		
				cs += " ELSE play_order END";
				ws += ")";
		
				// the ids are bound once for the CASE and once for the IN list
				List<Object> bindArgs = new ArrayList<Object>(itemIds);
				bindArgs.addAll(itemIds);
				String updatePlayOrder = "UPDATE media_playlists_map SET play_order = "+ cs+ " "+ws;
				db.execSQL(updatePlayOrder, bindArgs.toArray());
				Log.d(TAG, "reorder playlist done");
			}
			catch (JSONException jse) {
				jse.printStackTrace();
			}
			catch (SQLiteException e) {
				Log.e(TAG, "SQLiteException in createObject", e);
			}
			finally {
				helper.close();
					
			}
	
		}	
	}

//------------------------------------------
	@Override
	public final void browseSortedBy(BrowseRequest request, String filter, BrowseResult result) {
		// Finds playlists of mediaType with an exact name, only at the top level; a non-empty
		// relativePath returns nothing. Unlike the other hooks this one does not take LOCK.
		PlaylistDatabase helper = new PlaylistDatabase(context);
		Log.d(TAG, "Playlist search "  + request.objectId);
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			if(null != request.relativePath && request.relativePath.length() != 0)
				return;
		
			StringBuilder sb = new StringBuilder();
			// mediaType is an int, so it is written into the clause directly while the name is
			// bound.
			sb.append("category=").append(mediaType);
			sb.append(" AND name =?");
					
			// The name is the text after the last "=": "name=Road" gives "Road".
			filter = filter.substring(filter.lastIndexOf("=") + 1);
			Cursor cur = db.query(
				"playlists",
				PROJECTION_PLAYLIST,
				sb.toString(),
				new String[]{filter},
				null,
				null,
				null
			);
		
			if (cur != null){
				int playlistIdIdx = cur.getColumnIndexOrThrow("_id");
				int playlistNameIdx = cur.getColumnIndexOrThrow("name");
	
					
				int count = cur.getCount();
				long iStartPos = request.startIndex;
				long iEndPos = iStartPos + request.requestedCount;
				if (iEndPos > count || iEndPos < 0)
				iEndPos = count;
				if (iStartPos < 0 || iStartPos >= count){
					cur.close();
					return;
				}
			
				for (int i = (int)iStartPos; i < iEndPos; i++) {
					cur.moveToPosition(i);
					int id = cur.getInt(playlistIdIdx);
					// Ids here are objectId_playlistId with objectId as parent, unlike the bare
					// ids from browse2.
					String idStr = request.objectId + "_" + String.valueOf(id);
					String title = cur.getString(playlistNameIdx);
	 	
					Metadata metadata = new Metadata();
					metadata.setProperty("title", title);
					metadata.setProperty("upnpclass", "object.container");
					
					Item item = new Item(idStr, request.objectId, metadata);
					result.addItem(item);
				}	
				result.totalMatches = count;
				cur.close();
			}
			else {
				helper.close();
				result.totalMatches = 0;
				return;
			}
		}
		finally {
			helper.close();
		}
	}

	
	/**
	 * Returns null when the playlist has no entries, "" when none of its items has a cover, and
	 * otherwise a cover path built from up to four distinct cover URIs taken in play order.
	 */
	private String getPlaylistAlbumArt(String playlistId, BrowseRequest request, SQLiteDatabase db, Context context) {
		String playlistAlbumArt = null;
		Cursor album_art;
		String[] selectionArgs = new String[] { playlistId };

		// DISTINCT with GROUP BY item_id visits each item once, so repeated entries do not repeat
		// a cover.
		album_art = db.query(
				true,
				"media_playlists_map",
				PROJECTION_MAP,
				"playlist_id = ?",
				selectionArgs,
				"item_id",
				null,
				"play_order ASC",
				null);

		if (album_art == null)
			return playlistAlbumArt;
		if (album_art.getCount() == 0) {
			album_art.close();
			return playlistAlbumArt;
		}

		int playlistIdIdx = album_art.getColumnIndexOrThrow("item_id");
		ArrayList<String> albumArtList = new ArrayList<String>();
		album_art.moveToFirst();

		int maxBoundary = 4;
		int albumArtCount = 0;
		while (!album_art.isAfterLast()) {
			
			    int itemId = album_art.getInt(playlistIdIdx);

			    com.torletro.spark.browse.BrowseObject item = getItemById(String.valueOf(itemId), request);
				if (item != null) {
					String folderPath = item.metadata.getAlbumArtUri();
					if (!TextUtils.isEmpty(folderPath)) {
						// The list is empty at the first row, so its cover is added without the
						// duplicate check.
						if(album_art.isFirst()) {
							albumArtCount++;
							albumArtList.add(folderPath);
						}
						else if( !albumArtList.contains(folderPath) ){
							albumArtCount++;
							albumArtList.add(folderPath);
						}
					}
					
				}

			    // Checked after every row, so scanning stops as soon as four distinct covers are
			    // collected.
			    if(albumArtCount == maxBoundary){
			    	Log.v(TAG, "Get the max boundary");
			    	break;
			    }

				album_art.moveToNext();
		}
		album_art.close();

		if(albumArtCount == 0){
			Log.w(TAG, "there are no any albumArt in the playlists");
			return "";
		}
		
		return com.torletro.util.BitmapUtil.createPlaylistCoverPath(albumArtList, context);
	}

	/**
	 * Collects the playlist's distinct item_ids and asks the browser which still exist; the
	 * missing ones are deleted from the map.
	 */
	private void removeStaleItems(SQLiteDatabase db, BrowseRequest request) {
	    String[] selectionArgs = new String[] { request.relativePath };
	    Cursor cur = db.query("media_playlists_map",
	      PROJECTION_MAP, "playlist_id"
	        + " = ?", selectionArgs, "item_id", null, null);

	    if (cur == null)
	      return;
	    if (cur.getCount() == 0) {
	      cur.close();
	      return;
	    }

	    int itemIdIdx = cur.getColumnIndexOrThrow("item_id");
	    List<Integer> itemsInPlaylist = new LinkedList<Integer>();
	    cur.moveToFirst();
	    while (!cur.isAfterLast()) {
	        int itemId = cur.getInt(itemIdIdx);
	  
	        itemsInPlaylist.add(itemId);
	        cur.moveToNext();
	    }
	    cur.close();

	    List<Integer> ids = browser.queryIds(itemsInPlaylist);
	    // drop map entries whose media items were not found
	    if (ids != null && ids.size() < itemsInPlaylist.size()) {
	        itemsInPlaylist.removeAll(ids);
	        if (itemsInPlaylist.size() > 0)
	            deleteItemsByIds(db, itemsInPlaylist);
	    }
	  }
	
	/**
	 * Deletes rows for these item ids from every playlist, not just one; the ids are Integers
	 * written straight into the clause, e.g. "item_id IN (5,12)".
	 */
	private static void deleteItemsByIds(SQLiteDatabase db, List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("item_id IN (");

		Iterator<Integer> i = ids.iterator();
		while (i.hasNext()) {
			Integer id = i.next();
			sb.append(id);
			if (i.hasNext())
				sb.append(",");
		}
		sb.append(")");

		int result = db.delete("media_playlists_map",
				sb.toString(), null);
		Log.d(TAG, "Delete item in playlist query: " + result);
	}

	/**
	 * Waits until a callback clears waiting. The flag is checked under the same monitor as the
	 * callbacks, so a callback finishing before wait() is not missed; an interrupt is kept for
	 * after the wait.
	 */
	private static void awaitCallback(Thread target, AtomicBoolean waiting) {
		synchronized (target) {
			boolean interrupted = false;
			while (waiting.get()) {
				try {
					target.wait();
				} catch (InterruptedException ie) {
					interrupted = true;
				}
			}
			if (interrupted) {
				target.interrupt();
			}
		}
	}

}
