/*
 * Generates and caches thumbnail files for video (type 2) and image (type 3) media in directories
 * under the external cache dir. Callers queue requests per bucket id, and takeThumbnailResult
 * resolves the head of a queue on the calling thread. Resolving a request checks, in order, an
 * in-memory set of known ids, the cache file on disk, and finally generates a bitmap from
 * MediaStore or the source file, while a watchdog on the executor enforces a timeout. All state is
 * static and shared: the id sets each have their own lock object, and initialize must have run to
 * create the directories, sets and executor that generation uses.
 */
package com.torletro.spark.bucket;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import com.torletro.spark.browse.Item;
import com.torletro.spark.browse.Metadata;
import com.torletro.spark.media.MediaItem;
import com.torletro.util.BitmapUtil;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.DeviceProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class ThumbnailCache {

	final static String TAG = ThumbnailCache.class.getSimpleName();

	/**
	 * Set by initialize to the cache dir plus a subdirectory name ending in "/", so
	 * buildThumbnailPath appends the file name directly; release sets both back to null.
	 */
	private static String videoThumbnailDir;
	private static String imageThumbnailDir;
	
	/**
	 * Ids whose cache file is known to exist, which lets lookups skip a disk check; null until
	 * initialize, and each is read and written only under its own lock.
	 */
	private static HashSet videoIdSet = null;
	private static HashSet imageIdSet = null;
	/**
	 * Ids for which generation produced no bitmap, keyed by id alone without media type;
	 * getCachedThumbnailPath reports these as "" instead of null.
	 */
	private static HashSet failedIdSet = null;
	/**
	 * Maps a bucket id to a ConcurrentLinkedQueue of ThumbnailRequest; the head of each queue is
	 * the request being resolved.
	 */
	private static ConcurrentHashMap requestQueues = new ConcurrentHashMap();
	/**
	 * Two-thread pool created by initialize that runs the timeout watchdogs started in
	 * generateThumbnail; release shuts it down and nulls it.
	 */
	private static ExecutorService executor;
	private static final Object videoLock = new Object();
	private static final Object imageLock = new Object();
	private static final Object failedLock = new Object();
	
	/**
	 * Becomes false as soon as initialize passes its guard, even if that call later fails; release
	 * and the mount receiver set it back to true.
	 */
	final static AtomicBoolean uninitialized = new AtomicBoolean(true);

	static BroadcastReceiver mediaMountReceiver = null;

	// Devices on which video thumbnails are created directly from the file
	// instead of being looked up in MediaStore.
	private final static DeviceProfile[] mediaStates = {
		DeviceProfile.HTC_FLYER_P510E,
		DeviceProfile.HTC_FLYER_P512,
		DeviceProfile.HTC_SENSATION_Z710E,
		DeviceProfile.HTC_DESIRE_HD,
		DeviceProfile.HTC_SENSATION_XE
	};
	/**
	 * When true, video thumbnails are made with ThumbnailUtils from the file path and always
	 * written to the cache path; when false, MediaStore's own thumbnail file is preferred.
	 */
	private static boolean useSystemThumbnails = false;

	/**
	 * Replaces any existing queue for the bucket, dropping its pending requests; a null bucket id
	 * is ignored.
	 */
	public static void createQueue(String bucketId) {
		if (bucketId != null) {
			final ConcurrentLinkedQueue requestQueue = new ConcurrentLinkedQueue();
			requestQueues.put(bucketId, requestQueue);
		}
	}

	public static void removeQueue(String bucketId) {
		requestQueues.remove(bucketId);
	}

	public static void enqueueRequest(String bucketId, long id, String path, int type) {
		enqueueRequest(bucketId, id, path, null, type);
	}

	/**
	 * Creates the bucket's queue on first use; requests with a null bucket id are dropped. The
	 * obid becomes the request label, which takeThumbnailResult reports as the object id.
	 */
	public static void enqueueRequest(String bucketId, long id, String path, String obid, int type) {
		if (bucketId != null) {
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)requestQueues.get(bucketId);
			if (queue == null) {
				queue = new ConcurrentLinkedQueue();
				requestQueues.put(bucketId, queue);
			}
			queue.add(new ThumbnailRequest(id, type, path, obid));
		}
	}

	/**
	 * Keeps the MediaItem as the request source, so takeThumbnailResult reports its index as the
	 * object id and writes the resolved path back into its filePath.
	 */
	public static void enqueueRequest(String bucketId, MediaItem mediaItem) {
		if (bucketId != null) {
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)requestQueues.get(bucketId);
			if (queue == null) {
				queue = new ConcurrentLinkedQueue();
				requestQueues.put(bucketId, queue);
			}
			queue.add(new ThumbnailRequest(mediaItem.id, mediaItem.mediaType, mediaItem.dataPath, mediaItem));
		}
	}

	/**
	 * Ceiling division of the queue size by limit: 25 queued with limit 10 gives 25 / 10 = 2,
	 * remainder 5 adds one, so 3 batches. Returns 0 for a non-positive limit, an unknown bucket or
	 * an empty queue.
	 */
	public static int getBatchCount(String bucketId, int limit) {
		if (limit <= 0) {
			return 0;
		}
		else {
			int size = 0;
			final ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)requestQueues.get(bucketId);
			if (queue != null) {
				size = queue.size();
			}
			if (size <= 0) {
				return 0;
			}
			else {
				int count = size / limit;
				
				if (size % limit > 0) {
					count++;
				}
				return count;
			}
		}
	}

	/**
	 * Captures the head request and clears the queue under the queue's lock, then calls cancel()
	 * and cancelRequest(cr) on that captured head outside the lock.
	 */
	public static void cancelThumbnailGeneration(ContentResolver cr, String bucketId) {
		Logger.log("d", TAG, "cancelThumbnailGenerationTask: " + bucketId);
		ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)requestQueues.get(bucketId);
		if (queue == null || queue.size() == 0) {
			return;
		}
		ThumbnailRequest currentRequest = null;
		synchronized (queue) {
			currentRequest = (ThumbnailRequest) queue.peek();
			queue.clear();
		}
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest.cancelRequest(cr);
		}
		Logger.log("d", TAG, "cancelThumbnailGenerationTask: " + bucketId + " (done)");
	}
	
	/**
	 * Returns one Item per call, resolved synchronously, or null once the queue is empty or
	 * absent. Requests that time out go back to the tail and the loop moves on to the next one.
	 */
	public static Item takeThumbnailResult(ContentResolver cr, String bucketId) {
		ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)requestQueues.get(bucketId);
		if (queue == null || queue.size() == 0) {
			return null;
		}
		else {
			while (!queue.isEmpty()) {
				ThumbnailRequest currentRequest = null;
				synchronized (queue) {
					currentRequest = (ThumbnailRequest) queue.peek();
				}
				
				if (currentRequest == null) {
					break;
				}
				// The request stays at the head while it is resolved, so cancelThumbnailGeneration
				// can still find and cancel it.
				ThumbnailResult tr = resolveThumbnail(cr, currentRequest);
				
				queue.poll();
				
				String resultPath = tr.path;
				
				if (resultPath == null || resultPath.length() == 0) {
					// A timeout doubles the request's limit, for example 2000 ms becomes 4000 ms,
					// and requeues it unless it was cancelled meanwhile.
					if (tr.status == ThumbnailResult.TIMEOUT) {
						currentRequest.timeoutMillis <<= 1;
						if (!currentRequest.isCancelled()) {
							queue.add(currentRequest);
						}
						continue;
					}
					else {
						// set to empty string
						// to indicate it's done
						resultPath = "";
					}
				}
				// The object id is the label if set, else the MediaItem index, else the media id.
				String obid;
				if (currentRequest.label != null) {
					obid = currentRequest.label;
				}
				else if (currentRequest.source != null) {
					obid = String.valueOf(currentRequest.source.index);
					currentRequest.source.filePath = resultPath;
				}
				else {
					obid = String.valueOf(currentRequest.thumbnailId);
				}

				// An empty albumArtURI marks a request that finished without a thumbnail.
				Metadata meta = new Metadata();
				meta.setProperty("albumArtURI", resultPath);
				return new Item(obid, "", meta);
			} // while
		}
		return null;
	}
	
	/**
	 * Returns null for a null path or a type other than 2 or 3, and throws FileNotFoundException
	 * if the source file is gone. The name is id, "_", then the hex CRC32 of the absolute path
	 * joined with the hex last-modified time; id 42 with lastModified 1000 hashes path + "3e8",
	 * giving videoThumbnailDir + "42_" + that hex checksum.
	 */
	private static String buildThumbnailPath(long id, String mediaPath, int type)
		throws FileNotFoundException {
		// use last-modified time of file as part of thumbnail path so thumbnail file will be updated if modified
		String thumbnailPath = null;
		String path = mediaPath;
		if (path != null) {
			if (type != 2 && type != 3) {
				Logger.log("e", TAG,"Requested type is not supported");
				return null;
			}
			else {
				File sourceFile = new File(path);
				if (sourceFile.exists()) {
					String fileTimestamp = Long.toHexString(sourceFile.lastModified());
					String modePath = sourceFile.getAbsolutePath();
					CRC32 crc32 =  new CRC32();
					crc32.reset();
					try {
						crc32.update((modePath + fileTimestamp).getBytes("UTF8"));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					}
					String fileCheckSum = Long.toHexString(crc32.getValue());
					if (type == 2) {
						thumbnailPath = videoThumbnailDir + String.valueOf(id) + "_" + fileCheckSum;
					}
					else if (type == 3) {
						thumbnailPath = imageThumbnailDir + String.valueOf(id) + "_" + fileCheckSum;
					}
				}
				else {
					throw new FileNotFoundException();
				}
			}
		}
		return thumbnailPath;
	}

	/**
	 * False for any type other than 2 or 3, and before initialize while the sets are null.
	 */
	private static boolean isInIdSet(long id, int type) {
		if (type == 2) {
			synchronized (videoLock) {
				if (videoIdSet != null && videoIdSet.contains(id)) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		else if (type == 3) {
			synchronized (imageLock) {
				if (imageIdSet != null && imageIdSet.contains(id)) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}

	private static boolean isFailedId(long id) {
		synchronized (failedLock) {
			if (failedIdSet != null && failedIdSet.contains(id)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Does nothing for other types or before initialize.
	 */
	private static void addToIdSet(long id, int type) {
		if (type == 2) {
			synchronized (videoLock) {
				if (videoIdSet != null) {
					videoIdSet.add(id);
				}
			}
		}
		else if (type == 3) {
			synchronized (imageLock) {
				if (imageIdSet != null) {
					imageIdSet.add(id);
				}
			}
		}
	}

	/**
	 * Answers only from the sets and disk, never generating: the path when the file is known or
	 * exists, "" when the id previously failed, and null otherwise. FileNotFoundException from a
	 * missing source file passes to the caller.
	 */
	public static String getCachedThumbnailPath(long mediaId, String mediaPath, int mediaType)
		throws FileNotFoundException {
		String cachedThumbnailPath = buildThumbnailPath(mediaId, mediaPath, mediaType);
                String thumbnailPath = null;

                if (cachedThumbnailPath != null) {
			if (isInIdSet(mediaId, mediaType)) {
				// Earlier loaded
				thumbnailPath = cachedThumbnailPath;
			}
			else {
				if (MediaUtils.fileExists(cachedThumbnailPath) == true) {
					addToIdSet(mediaId, mediaType);
					thumbnailPath = cachedThumbnailPath;
				}
				else {
					if (isFailedId(mediaId)) {
						thumbnailPath = "";
					}
				}
			}
		}
		return thumbnailPath;
	}

	/**
	 * Resolves one request synchronously outside any queue; a null path becomes "", so the result
	 * is never null.
	 */
	public static String getThumbnail(ContentResolver cr, long id, String mediaPath, int mediaType) {
		ThumbnailRequest request = new ThumbnailRequest(id, mediaType, mediaPath);
		ThumbnailResult result = resolveThumbnail(cr, request);
		if (result.path == null) {
			result.path = "";
		}
		return result.path;
	}

	/**
	 * Fills in a missing source path from MediaStore, builds the cache path, then returns the path
	 * from the id set, from disk, or from generation. A missing source file or unbuildable path
	 * yields "" with status NORMAL, so queued callers treat it as finished rather than retrying.
	 */
	private static ThumbnailResult resolveThumbnail(ContentResolver cr, ThumbnailRequest request) {
		String thumbnailPath = null;

		ThumbnailResult tr = new ThumbnailResult();
                tr.path = "";

		try {
			if (request.path == null) {
				// look up the media path in the media content provider
				request.path = queryMediaPath(cr, request.thumbnailId, request.mediaType);
			}
			thumbnailPath = buildThumbnailPath(request.thumbnailId, request.path, request.mediaType);
		}
		catch (FileNotFoundException e) {
			Logger.logException(TAG, e);
			return tr;
		}
		
		/* No available thumbnailPath */
		if (thumbnailPath == null) {
			tr.path = "";
			return tr;
		}
		else {
                    if (isInIdSet(request.thumbnailId, request.mediaType)) {
                            tr.path = thumbnailPath;
                    }
                    else {
                            // check if file exists but not in set for some reason
                            if (MediaUtils.fileExists(thumbnailPath) == true) {
                                    addToIdSet(request.thumbnailId, request.mediaType);
                                    tr.path = thumbnailPath;
                            }
                            else {
                                    tr = generateThumbnail(cr, request, thumbnailPath);
                            }
                    }
                }
		return tr;
	}

	//----------------------------------------------
	// Initialization / Release
	//----------------------------------------------
	public synchronized static boolean initialize(Context context) {
		if (!uninitialized.get()) {
			return true;
		}
		uninitialized.set(false);

		String state = Environment.getExternalStorageState();
		// Without mounted storage, registers a one-shot receiver for ACTION_MEDIA_MOUNTED on the
		// file scheme and returns false; the receiver unregisters itself and reruns initialize.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			// SD card is not mounted
			Logger.log("e", TAG, "External media is not mounted");
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addDataScheme("file");
			if (mediaMountReceiver == null) {
				mediaMountReceiver = new BroadcastReceiver() {
					@Override
					public final void onReceive(Context context, Intent intent) {
						// unregister receiver after use
						try {
							context.unregisterReceiver(this);
							mediaMountReceiver = null;

						}
						catch (Exception e) {
							Logger.log("e", TAG, e.getMessage());
						}

						// If release has already reset the flag, the receiver does not initialize
						// again.
						if (uninitialized.get()) {
							Logger.log("e", TAG, "init(): has already been uninitialized");
						}
						else {
							uninitialized.set(true);
							initialize(context);
						}
					}
				};
				context.registerReceiver(mediaMountReceiver, filter);
			}
			return false;
		}

		String extDir = MediaUtils.getExternalCacheDir(context);
		if (extDir == null) {
			Logger.log("e", TAG, "Cannot obtain external cache dir");
			return false;
		}

		// create necessary directories
		videoThumbnailDir = extDir + "/video_thumbnails/";
		imageThumbnailDir = extDir + "/image_thumbnails/";
		File dirHandle = new File(extDir);
		// mkdirs returns false when the directory already exists, so exists() separates that case
		// from a real failure.
		if (!dirHandle.mkdirs() && !dirHandle.exists()) {
			Logger.log("e", TAG, "Failed to create " + extDir);
			return false;
		}
		dirHandle = new File(videoThumbnailDir);
		if (!dirHandle.mkdirs() && !dirHandle.exists()) {
			Logger.log("e", TAG, "Failed to create " + videoThumbnailDir);
			return false;
		}
		dirHandle = new File(imageThumbnailDir);
		if (!dirHandle.mkdirs() && !dirHandle.exists()) {
			Logger.log("e", TAG, "Failed to create " + imageThumbnailDir);
			return false;
		}

		// initialize video id set
		ContentResolver cr = context.getContentResolver();
		
		synchronized (videoLock) {
			// The COUNT(*) row sizes the set to the number of videos; 101 is used when the query
			// throws SecurityException, returns no row or counts zero.
			String [] projection = {"COUNT(*)"};
			Cursor c = null;
			int capacity = 101;

			// query DB
			try {
				c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			}
			catch (SecurityException e) {
				Logger.log("w", TAG, "initVideoThumbnailSet() " + e.getMessage());
			}
			if (c != null && c.moveToFirst()) {
				capacity = c.getInt(0);
			}
			if (c != null) {
				c.close();
			}
			// sanity check
			if (capacity <=0) {
				capacity = 101;
			}
			videoIdSet = new HashSet(capacity);
		}

		// The failed set starts empty on each full initialize.
		final HashSet tmpFailedIdSet = new HashSet();
		synchronized (failedLock) {
			failedIdSet = tmpFailedIdSet;
		}

		// initialize image id set
		cr = context.getContentResolver();
		synchronized (imageLock) {
			// Same sizing as for videos, using the image table.
			String [] projection = {"COUNT(*)"};
			Cursor c = null;
			int capacity = 101;
			// query DB
			try {
				c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			}
			catch (SecurityException e) {
				Logger.log("w", TAG, "initImageThumbnailSet() " + e.getMessage());
			}
			if (c != null && c.moveToFirst()) {
				capacity = c.getInt(0);
			}
			if (c != null) {
				c.close();
			}
			// sanity check
			if (capacity <=0) {
				capacity = 101;
			}
			imageIdSet = new HashSet(capacity);
		}
		
		synchronized (failedLock) {
			if (failedIdSet == null) {
				failedIdSet = new HashSet();
			}
		}

		// Each generation submits a watchdog, so at most two timers run at once and further ones
		// wait in the pool's queue.
		executor = Executors.newFixedThreadPool(2);
		
		updateStorageFlag();

		return true;
	}

	//----------------------------------------------
	// Thumbnail
	//----------------------------------------------
	private static String queryMediaPath(ContentResolver cr, long id, int type) {
		String path = null;
		String [] projection = {Media.DATA};
		String [] whereArgs = {String.valueOf(id)};
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String whereClause = BaseColumns._ID + "=?";

		if (type == 3) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor c = null;
		try {
			c = cr.query(uri, projection, whereClause, whereArgs, null);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		if (c != null && c.moveToFirst()) {
			path = c.getString(0);
		}
		if (c != null) {
			c.close();
		}
		return path;
	}

	/**
	 * Marks the request GENERATING and starts a watchdog that sleeps timeoutMillis; if the request
	 * is still GENERATING then, the watchdog sets the shared result to TIMEOUT, cancels the
	 * request and marks it TIMED_OUT. The result object is shared between both threads, so its
	 * status may change while this method runs.
	 */
	private static ThumbnailResult generateThumbnail(ContentResolver cr, ThumbnailRequest request, String outputPath) {
		FileOutputStream outStream = null;
		Bitmap tmpThumbnail = null;
		ThumbnailResult tr = new ThumbnailResult();

		request.setState(ThumbnailState.GENERATING);

		try {
			/* check flag for last chance */
			if (request.isCancelled()) {
				tr.status = ThumbnailResult.CANCELED;
			}
			else {
				Thread.sleep(1);

				/* set task to kill if time-consume exceed */
				Runnable killer = new Runnable() {
					public void run() {
						Thread.currentThread().setName("Thumbnail Generating Timer: " + request.path);
						try {
							Thread.sleep(request.timeoutMillis);
						}
						catch (InterruptedException ie) {
							Logger.log("d", TAG, "Timer is interrupted");
							return;
						}
						try {
							if (request.getState() == ThumbnailState.GENERATING) {
								tr.status = ThumbnailResult.TIMEOUT;
								Logger.log("e", TAG, "Timeout: " + request.toString() + " (" + request.timeoutMillis + " ms)");
								request.cancelRequest(cr);
								request.setState(ThumbnailState.TIMED_OUT);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Thread.currentThread().setName("Thumbnail Generating Timer: idle");
					}
				};
				executor.execute(killer);

				Logger.log("d", TAG, "Generating thumbnail for " + request.toString());
				// Video uses the file path with ThumbnailUtils on listed devices, otherwise
				// MediaStore's thumbnail for the id.
				if (request.mediaType == 2) {
					if (useSystemThumbnails) {
						tmpThumbnail = ThumbnailUtils.createVideoThumbnail(
									request.path,
									Video.Thumbnails.MINI_KIND);
					}
					else {
						tmpThumbnail = Video.Thumbnails.getThumbnail(cr,
									request.thumbnailId,
									Video.Thumbnails.MINI_KIND,
									null);
					}
				}
				else if (request.mediaType == 3) {
					tmpThumbnail = Images.Thumbnails.getThumbnail(cr,
										request.thumbnailId,
										Images.Thumbnails.MINI_KIND,
										null);

					// decode the image file itself if MediaStore gave no thumbnail
					if (tmpThumbnail == null) {
						// The first decode reads only the bounds; the second decodes at the sample
						// size returned by BitmapUtil.calculateInSampleSize for 512 by 384.
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(request.path, opts);

						final int inSampleSize = BitmapUtil.calculateInSampleSize(opts, 512, 384);

						opts.inJustDecodeBounds = false;
						opts.inSampleSize = inSampleSize;

						tmpThumbnail = BitmapFactory.decodeFile(request.path, opts);
					}
				}
			}

			// With no bitmap, a cancelled request still at NORMAL becomes CANCELED, a watchdog
			// TIMEOUT is kept, and anything else becomes ERROR with state FAILED. Every case adds
			// the id to the failed set and returns a null path, which takeThumbnailResult retries
			// only for TIMEOUT.
			if (tmpThumbnail == null) {
				if (tr.status == ThumbnailResult.NORMAL &&
				    request.isCancelled()) {
					tr.status = ThumbnailResult.CANCELED;
				}
				switch (tr.status) {
				case ThumbnailResult.CANCELED:
					Logger.log("e", TAG, "Cancel generating thumbnail for "
					         + request.toString());
					break;

				case ThumbnailResult.TIMEOUT:
					Logger.log("e", TAG, "Timeout to generate thumbnail for "
					         + request.toString()
					         + " (" + request.timeoutMillis + " ms)");
					break;

				case ThumbnailResult.NORMAL:
				case ThumbnailResult.ERROR:
				default:
					Logger.log("e", TAG, "Error to generate thumbnail for "
					         + request.toString());
					tr.status = ThumbnailResult.ERROR;
					request.setState(ThumbnailState.FAILED);
					break;
				}
				tr.path = null;

				synchronized (failedLock) {
					if (failedIdSet != null) {
						failedIdSet.add(request.thumbnailId);
					}
				}
			}
			else {
				Logger.log("d", TAG, "Finished generating thumbnail for " + request.toString());
				request.setState(ThumbnailState.COMPLETED);
				// MediaStore's own thumbnail file is used when it exists; only otherwise is the
				// bitmap written as JPEG at quality 80 to the cache path and its id recorded.
				if (!useSystemThumbnails) {
					tr.path = queryThumbnailPath(cr, request.thumbnailId, request.mediaType);
				}

				if (tr.path == null && outputPath != null && outputPath.length() > 0) {
					outStream = new FileOutputStream(outputPath);
					tmpThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
					addToIdSet(request.thumbnailId, request.mediaType);
					tr.path = outputPath;
					tr.status = ThumbnailResult.NORMAL;
				}
			}
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
			tr.path = null;
			tr.status = ThumbnailResult.ERROR;
		}
		catch (FileNotFoundException fe) {
			fe.printStackTrace();
			tr.path = null;
			tr.status = ThumbnailResult.ERROR;
		}
		catch (Exception e) {
			e.printStackTrace();
			tr.path = null;
			tr.status = ThumbnailResult.ERROR;
		}
		finally {
			// Runs on every path, so the stream is closed and the bitmap recycled after any write
			// or failure.
			MediaUtils.closeQuietly(outStream);
			if (tmpThumbnail != null) {
				tmpThumbnail.recycle();
			}
		}
		return tr;
	}

	/**
	 * Looks up the thumbnail row by VIDEO_ID or IMAGE_ID and returns its DATA path only if that
	 * file exists; null for other types, no row, a missing column or a failed query.
	 */
	private static String queryThumbnailPath(ContentResolver cr, long id, int type) {
		String path = null;
		String [] projection = null;
		String whereClause = null;
		String [] whereArgs = {String.valueOf(id)};
		Uri uri = null;
		String thumbmailIdColumn = null;

		if (type == 2) {
			thumbmailIdColumn = Video.Thumbnails.VIDEO_ID;
			uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		}
		else if (type == 3) {
			thumbmailIdColumn = Images.Thumbnails.IMAGE_ID;
			uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		}
		else {
			return path;
		}

		Cursor c = null;
		projection = new String [] {Media._ID, thumbmailIdColumn, Media.DATA};
		whereClause = thumbmailIdColumn + "=?";

		try {
			c = cr.query(uri, projection, whereClause, whereArgs, null);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}

		if (c == null) {
			Logger.log("e", TAG, "Unexpected null cursor for id=" + id);
			return path;
		}
		else if (!c.moveToFirst()) {
			Logger.log("e", TAG, "queryThumbnailFromMediaStore: No thumbnail for id=" + id);
			c.close();
		}
		else {
			int columnIndex = c.getColumnIndex(Media.DATA);
			if (columnIndex < 0) {
				c.close();
			}
			else {
				path = c.getString(columnIndex);
				c.close();

				if (MediaUtils.fileExists(path) == false) {
					Logger.log("e", TAG, "queryThumbnailFromMediaStore: thumbnail does not exist, id=" + id + " file=" + path);
					path = null;
				}
			}
		}
		return path;
	}

	/**
	 * Works on images only: deletes the cache file and MediaStore's thumbnail file, then drops the
	 * id from the image and failed sets. A missing media file makes getCachedThumbnailPath throw,
	 * so nothing is deleted.
	 */
	public static void removeThumbnail(ContentResolver cr, long id) {
		// TODO: what if video is removed before thumbnails??
		String mediaPath = queryMediaPath(cr, id, 3);
		String cachedPath = null;
		String thumbnailPath = null;

		try {
			cachedPath = getCachedThumbnailPath(id, mediaPath, 3);
                        deleteThumbnailFile(cachedPath);

			thumbnailPath = queryThumbnailPath(cr, id, 3);
			deleteThumbnailFile(thumbnailPath);

			synchronized (imageLock) {
				if (imageIdSet != null) {
					imageIdSet.remove(id);
				}
			}
			synchronized (failedLock) {
				if (failedIdSet != null && failedIdSet.contains(id)) {
					failedIdSet.remove(id);
				}
			}
		}
		catch (FileNotFoundException e) {
			// media does not exist, return
			Logger.log("e", TAG, "Path to media is not accessible: " + mediaPath);
		}
	}

	/**
	 * Ignores a null path and files that do not exist.
	 */
	private static void deleteThumbnailFile(String filePath) {
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				Logger.log("d", TAG, "Remove thumbnail: " + filePath);
				file.delete();
			}
		}
	}

	/**
	 * Sets the flag when the current device profile matches an entry in the list, and clears it
	 * when there is no profile.
	 */
	private static void updateStorageFlag() {
		final DeviceProfile curDevice = DeviceProfile.getCurrent();

		if (curDevice != null) {
			for (DeviceProfile ds : mediaStates) {
				if (curDevice == ds) {
					useSystemThumbnails = true;
					break;
				}
			}
		}
		else {
			useSystemThumbnails = false;
		}
	}

	public static boolean isUseSystemThumbnails() {
		return useSystemThumbnails;
	}
	
	/**
	 * Unregisters a pending mount receiver, shuts down the executor and empties the id sets,
	 * keeping the set objects, then resets the flag so the next initialize runs in full.
	 */
	public synchronized static void release(Context context) {
		videoThumbnailDir = null;
		imageThumbnailDir = null;
		if (!uninitialized.get() && mediaMountReceiver != null) {
			try {
				context.unregisterReceiver(mediaMountReceiver);
			}
			catch (Exception e) {
				Logger.log("e", TAG, e.getMessage());
			}
			mediaMountReceiver = null;
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		synchronized (videoLock) {
			if (videoIdSet != null) {
				videoIdSet.clear();
			}
		}
		synchronized (failedLock) {
			if (failedIdSet != null) {
				failedIdSet.clear();
			}
		}
		synchronized (imageLock) {
			if (imageIdSet != null) {
				imageIdSet.clear();
			}
		}
		uninitialized.set(true);
	}
}
