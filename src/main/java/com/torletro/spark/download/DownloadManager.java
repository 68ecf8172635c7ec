/*
 * Coordinates downloads as a reference-counted singleton that turns requests into downloader tasks
 * and enqueues them on a bound DownloadService. Batch cloud downloads run as workers on a cached
 * thread pool; their Futures are stored in one task map per mode, under a random tag, and later
 * steps read a missing tag as a cancelled batch. The service field stays null until binding
 * completes and again after release, and most methods return without effect while it is null.
 * Observers get DownloadEvent snapshots through notifyStatus, which holds them back while batch
 * workers run. Each getInstance call needs a matching release.
 */
package com.torletro.spark.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.media2.MediaItem;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudMetadataReader;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.browse2.SourceType;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.MusicPreferences;
import com.torletro.callback.CloudFileListener;
import com.torletro.network2.ResultCallback2;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager extends Observable {
	static final String TAG = DownloadManager.class.getSimpleName();

	// Singleton
	private static DownloadManager instance = null;
	/**
	 * Counts getInstance calls not yet matched by release; teardown happens only when it drops to
	 * zero.
	 */
	private static AtomicInteger refCount = new AtomicInteger(0);

	/**
	 * Maps an album-title-plus-artist key to a local folder path. loadMusicFolderPathMap replaces
	 * it as a whole and saveMusicFolderPathMap stores it, and batch downloads read it so that
	 * later tracks of an album go to the folder used before.
	 */
	static ConcurrentHashMap musicFolderPathMap = new ConcurrentHashMap();

	// Service instance
	public DownloadService service = null;

	/**
	 * Sets service when the binding completes and clears it on disconnect; until then
	 * downloadFile, the cancel methods, pause and resume return without doing anything.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			Log.v(TAG, "[Service]: onServiceConnected");

			DownloadManager.this.service 
				= ((DownloadBinder)iBinder).service;
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			DownloadManager.this.service = null;
		}
	};
	
	/**
	 * Runs the delayed service binding, the batch workers and the cancel jobs. release sets it to
	 * null, after which downloadFiles, cancelAll and cancelFinished return early.
	 */
	public ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Number of batch workers currently inside doWork; notifyStatus sends no observer events while
	 * it is above zero.
	 */
	AtomicInteger activeTaskCount = new AtomicInteger(0);
	
	/**
	 * Seeded with the current time; it supplies the number appended to each batch task tag.
	 */
	public Random random = new Random(new Date().getTime());
	/**
	 * Each of the three maps holds batch worker Futures for one mode, keyed by tag.
	 */
	private ConcurrentHashMap manualTaskMap = new ConcurrentHashMap();
	private ConcurrentHashMap autoTaskMap = new ConcurrentHashMap();
	private ConcurrentHashMap thumbnailTaskMap = new ConcurrentHashMap();

	/**
	 * The count goes up on every call, even when the existing instance is returned, so each caller
	 * must call release once.
	 */
	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		refCount.incrementAndGet();
		return instance;
	}


	private DownloadManager() {
		Log.v(TAG, "Construct instance");

		// Bind service
		executor.execute(new Runnable() {

			@Override
			public final void run() {
				// The short sleep delays binding; the finally block still binds if the sleep is
				// interrupted.
				try {
					// Wait briefly before binding the service
					Thread.sleep(500);
				} catch (Exception ex) {
					// Do nothing
				}
				finally {
					App.getAppContext().bindService(
							new Intent(App.getAppContext(), DownloadService.class),
							serviceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		});

	}


	/**
	 * Returns null for any mode other than MANUAL, AUTO and THUMBNAIL, which is why callers check
	 * the result for null.
	 */
	public final ConcurrentHashMap getTaskMap(DownloadMode type) {
		ConcurrentHashMap result = null;

		switch (type) {
		case MANUAL:
			result = manualTaskMap;
			break;
		case AUTO:
			result = autoTaskMap;
			break;
		case THUMBNAIL:
			result = thumbnailTaskMap;
			break;
		default:
			break;
		}

		return result;
	}


	/**
	 * Wraps the request in a FileDownloader2 whose listener dispatches to the service and forwards
	 * callbacks to externalListener; without a bound service the request is dropped and no
	 * listener is called.
	 */
	public final void downloadFile(String url,
								   File destFile,
								   DownloadMediaType mediaType,
								   DownloadMode downloadMode,
								   final CloudFileListener externalListener) {
		if (service == null) {
			return;
		}
		
		DownloadService service = this.service;
		FileDownloader2 downloader = new FileDownloader2(url, destFile, mediaType, downloadMode);
		downloader.setListener(new DownloadCallbackDispatcher(service,
				new ForwardingDownloadServiceListener(service, externalListener)));
		service.enqueue(downloader, null);
	}
	
	/** Downloads the files of the items into the folder of the media type, on the batch pool. */
	public final void downloadFiles(List list, DownloadMediaType mediaType, DownloadMode downloadMode,
			ResultCallback2 callback) {
		// Once release has nulled the executor, the request is dropped and the callback never
		// runs.
		if (executor == null) {
			return;
		}
		executor.submit(new DownloadFilesCallable(this, mediaType, list, downloadMode, callback));
	}

	/**
	 * Submits two workers: one downloads every cloud item in the list, and the other fetches album
	 * art for the first item. Each worker calls the callback when it ends, so a non-null callback
	 * gets onComplete once per worker, twice in all.
	 */
	public final void downloadFiles(final List list,
			final DownloadMode downloadMode,
			final ResultCallback2 callback) {
		if (executor == null) {
			return;
		}

		// Download MediaCloud files
		ConcurrentHashMap localTaskMap = getTaskMap(downloadMode);
		// The tag joins SourceType.CL_ClOUD with a random int, which may be negative;
		// cancelFinished picks out these tasks by that prefix.
		final String tagCL_Cloud = SourceType.CL_ClOUD + String.valueOf(random.nextInt());
		Future localFuture = executor.submit(new Callable() {
			@Override
			public final Object call() {
				return doWork();
			}

			private Void doWork() {
				// Paired with the decrement at the end; per-item exceptions are caught inside the
				// loop, so one failing item neither stops the rest nor skips the decrement.
				activeTaskCount.incrementAndGet();

				// For music
				ConcurrentHashMap sameBatchMusicFolderPathMap = new ConcurrentHashMap();

				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					MediaItem item = (MediaItem) iterator.next();
					String path = item.path;
					if (TextUtils.isEmpty(path)) continue;

					if (path.startsWith("http-cld://")) {

						try {
							
							// Get file item and its parent folder
							com.torletro.mediacloud.model.MediaItem fileItem 
								= CloudMetadataReader.getMetadata(
										App.getAppContext(), path.substring(11));
							com.torletro.mediacloud.model.MediaItem folderItem = null;
							try {
								folderItem 
								=  CloudMetadataReader.getMetadata(
									App.getAppContext(),
									MediaPaths.getParentDirectory(fileItem.getString("path")));
							}
							catch (Exception ex) {
								// A missing parent folder leaves folderItem null and the item is
								// still downloaded; any other error goes to the outer catch, which
								// logs it and moves to the next item.
								if(ex instanceof CloudException && 
									((CloudException)ex).errorType == CloudError.PATH_NOT_EXISTED) {
									// Parent folder does not exist
								}
								else
								{
									throw ex;
								}
							}

							File destFile = null;
							
							boolean fileIsMusic = (fileItem.getMediaType() == MediaType.Music);
							String albumArtist = null;
							if (fileIsMusic) {
								// The key simply joins the two tags, so album title "Blue" and
								// artist "Ann" give "BlueAnn".
								albumArtist = fileItem.tags.getString("albumTitle") + 
										fileItem.tags.getString("artist");
							}

							// The folder is chosen in this order: one stored from earlier
							// sessions, then one chosen earlier in this batch, then the default
							// location from MediaPaths.getLocalFile.
							if (fileIsMusic &&
								musicFolderPathMap.containsKey(albumArtist)) {

								// Music downloaded before -> previous folder
								destFile = MediaPaths.getLocalFileInDir(
										fileItem,
										(String)musicFolderPathMap.get(albumArtist));

								Log.d(TAG, 	"downloadMediaCloudFiles music, get path mapping from preference " + albumArtist);
							}
							else if	(fileIsMusic &&
									 sameBatchMusicFolderPathMap.containsKey(albumArtist)) {
							
								// Music of same batch and same album -> Same folder
								destFile = MediaPaths.getLocalFileInDir(fileItem, (String)sameBatchMusicFolderPathMap.get(albumArtist));
								Log.d(TAG, 	"downloadMediaCloudFiles music, get path mapping from the same batch downloading" + albumArtist);
							}
							else {
								
								// Default
								destFile = MediaPaths.getLocalFile(fileItem, folderItem);
								Log.d(TAG, "downloadMediaCloudFiles music, photo/video or no path mapping");
							}
							
							// Update same batch path mapping
							if (fileIsMusic) {

								String leafPath = null;
								switch (fileItem.getMediaType()) {
									case Music:
										leafPath = Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_MUSIC).getPath();
										break;
									case Video:
										leafPath = Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_MOVIES).getPath();
										break;
									case Photo:
										leafPath = Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_PICTURES).getPath();
										break;
									default:
										leafPath = Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_DOWNLOADS).getPath();
								}
								
								// A fixed subfolder is appended under the public media directory.
								leafPath += "/Acme Cloud";
								
								String fileFullPath = null;
								// With no folderItem, the folder path and title both come from the
								// file's own parent path.
								if (folderItem != null) {
									fileFullPath = folderItem.getString("path");
								}
								else fileFullPath = MediaPaths.getParentDirectory(fileItem.getString("path"));
								
								String folderTitle = null;
								if (folderItem != null) {
									folderTitle = folderItem.getTitle();
								}
								else folderTitle = MediaPaths.getParentFolderName(fileFullPath);
								
								// For example, leafPath L, a built folder name F and title "Live"
								// give "L/F/Live/", ending in a slash.
								String folderFullPath = leafPath
										+ "/" + MediaUtils.buildFolderName(new String[] {fileFullPath})
										+ "/" + folderTitle + "/";
								
								// Only the first track of an album key in this batch sets the
								// entry, and later tracks reuse it through the branch above. The
								// entry is built from the cloud folder, even when destFile came
								// from the stored map.
								if (!sameBatchMusicFolderPathMap.containsKey(albumArtist)) {
									
									if (albumArtist != null && folderFullPath != null) {
										Log.d(TAG, "downloadMediaCloudFiles music, put mapping" + albumArtist);
										sameBatchMusicFolderPathMap.put(albumArtist, folderFullPath);
									}
								}
							}

							// Start to download
							downloadMediaCloudFile(fileItem, destFile, downloadMode, tagCL_Cloud, null);

						} catch (Exception ex) {
							Log.e(TAG,
									"downloadMediaCloudFiles failed: " + ex.getMessage());
						}
					}
				}

				activeTaskCount.decrementAndGet();

				if (callback != null) {
					callback.onComplete(null);
				}

				return null;
			}
		});
		// The Future is stored under its tag after submit; cancelAll, cancelFinished and a
		// finished notifyStatus remove it, and the workers then treat the batch as cancelled.
		if (localTaskMap != null && localFuture != null) {
			localTaskMap.put(tagCL_Cloud, localFuture);
		}
		
		// Download thumbnails
		localTaskMap = getTaskMap(DownloadMode.THUMBNAIL);
		// A separate tag in the thumbnail map lets cover downloads be cancelled apart from the
		// file downloads.
		final String tagThumbnail = SourceType.CL_ClOUD + String.valueOf(random.nextInt());
		localFuture = executor.submit(new Callable() {
			@Override
			public final Object call() {
				return doWork();
			}

			private Void doWork() {
				activeTaskCount.incrementAndGet();

				// Album art is taken from the first item only
				if (list.size() > 0) {
					MediaItem item = (MediaItem) list.get(0);
					String path = item.path;

					if (!TextUtils.isEmpty(path) && path.startsWith("http-cld://")) {

						try {
							
							// Get file item and its parent folder
							com.torletro.mediacloud.model.MediaItem fileItem 
								= CloudMetadataReader.getMetadata(
										App.getAppContext(), path.substring(11));
							com.torletro.mediacloud.model.MediaItem folderItem = null;
							try {
								folderItem 
								=  CloudMetadataReader.getMetadata(
									App.getAppContext(),
									MediaPaths.getParentDirectory(fileItem.getString("path")));
							}
							catch (Exception ex) {
								if(ex instanceof CloudException && 
									((CloudException)ex).errorType == CloudError.PATH_NOT_EXISTED) {
									// Parent folder does not exist
								}
								else
								{
									throw ex;
								}
							}

							// Only music items get a cover; for every other type this worker
							// enqueues nothing.
							switch (fileItem.getMediaType()) {
							case Music: {
								String leafPath = Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_MUSIC).getPath();
								leafPath += "/Acme Cloud";

								String fileFullPath = null;
								if (folderItem != null) {
									fileFullPath = folderItem.getString("path");
								}
								else fileFullPath = MediaPaths.getParentDirectory(fileItem.getString("path"));

								String folderTitle = null;
								if (folderItem != null) {
									folderTitle = folderItem.getTitle();
								}
								else folderTitle = MediaPaths.getParentFolderName(fileFullPath);

								// AlbumArt.jpg is placed in the same folder layout that the file
								// worker records for a batch's music, so the cover can sit beside
								// those tracks.
								File coverFile = new File(leafPath
										+ "/" + MediaUtils.buildFolderName(new String[] {fileFullPath})
										+ "/" + folderTitle + "/AlbumArt.jpg");

								// Check if the task was cancelled
								ConcurrentHashMap localTaskMap = getTaskMap(DownloadMode.THUMBNAIL);
								// A tag missing from the thumbnail map means the batch was
								// cancelled or cleared, so nothing is enqueued.
								if ( localTaskMap != null
								   && tagThumbnail != null
								   && localTaskMap.get(tagThumbnail) == null )
									break;

								// Check if the download service work is still alive
								if (DownloadManager.this.service == null) {
									break;
								}

								// Start to download
								DownloadService service = DownloadManager.this.service;
								DownloadTask downloader = new CloudDownloader(
										service.getApplicationContext(),
										fileItem,
										coverFile,
										DownloadMode.THUMBNAIL,
										fileItem.tags.getString("thumbPath"));
								downloader.setState(DownloadMediaType.MUSIC);
								// The dispatcher gets a null listener, so nobody outside the
								// service hears about this cover download.
								downloader.setListener(new DownloadCallbackDispatcher(service, null));
								service.enqueue(downloader, null);
								break;
							}
							default:
								break;
							}

						} catch (Exception ex) {
							Log.e(TAG,
									"downloadMediaCloudCoverFiles failed: " + ex.getMessage());
						}
					}
				}

				activeTaskCount.decrementAndGet();

				if (callback != null) {
					callback.onComplete(null);
				}

				return null;
			}
		});
		if (localTaskMap != null && localFuture != null) {
			localTaskMap.put(tagThumbnail, localFuture);
		}
		
	}

	/**
	 * Returns without enqueuing when a tag is given but missing from the task map for the mode, or
	 * when no service is bound; a null tag skips the tag check.
	 */
	public final void downloadMediaCloudFile(
			com.torletro.mediacloud.model.MediaItem item, File destFile,
			DownloadMode downloadMode, 
			String asyncTaskTag,
			CloudFileListener listener) {
		ConcurrentHashMap localTaskMap = getTaskMap(downloadMode);
		if ( localTaskMap != null
		   && asyncTaskTag != null
		   && localTaskMap.get(asyncTaskTag) == null )
			return;
		
		if (service == null) {
			return;
		}

		// Start to download
		DownloadService service = DownloadManager.this.service;
		
		DownloadMediaType mediaType = null;
		// Maps the cloud media type to a download media type; any type other than Music, Photo and
		// Video becomes UNKNOWN.
		switch (item.getMediaType()) {
		case Music: 
			mediaType = DownloadMediaType.MUSIC;
			break;
		case Photo:
			mediaType = DownloadMediaType.IMAGE;
			break;
		case Video:
			mediaType = DownloadMediaType.VIDEO;
			break;
		default:
			mediaType = DownloadMediaType.UNKNOWN;
			break;
		}
		
		// A ThumbnailDownloader is used when a thumbnail type is set and the item has no
		// thumbnail, and a CloudDownloader otherwise. Music items get a MusicPathUpdater listener
		// and others a plain dispatcher, and the caller's listener is passed to enqueue as well.
		if ((DownloadUtils.getThumbnailType() != null) &&
			DownloadService.isThumbMissing(item)) {
			final ThumbnailDownloader thumbDownloader 
				= new ThumbnailDownloader(
					service.getApplicationContext(),
					item,
					destFile,
					downloadMode);
			
			thumbDownloader.setState(mediaType);
			thumbDownloader.setListener((mediaType == DownloadMediaType.MUSIC) ?
					new MusicPathUpdater(service, listener) :
					new DownloadCallbackDispatcher(service, listener));
			service.enqueue(thumbDownloader, listener);
		}
		else
		{
			final CloudDownloader downloader
			= new CloudDownloader(
					service.getApplicationContext(),
					item,
					destFile,
					downloadMode);
			
			downloader.setState(mediaType);
			downloader.setListener((mediaType == DownloadMediaType.MUSIC) ?
					new MusicPathUpdater(service, listener) :
					new DownloadCallbackDispatcher(service, listener));
			service.enqueue(downloader, listener);
		}
	}

	/**
	 * Above zero the instance stays alive. A count below zero is reset to zero and teardown goes
	 * on, and at zero the singleton is cleared, the executor is shut down with running workers
	 * interrupted, and the service is unbound. The next getInstance then builds a fresh manager.
	 */
	public final synchronized void release() {
		int refValue = refCount.decrementAndGet();
		if (refValue > 0) {
			return;
		} else if (refValue < 0) {
			Log.w(TAG, "Warning, reference count is less than zero.");
			refCount.set(0);
		}

		instance = null;
		
		Log.v(TAG, "Destroy instance");

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}

		try {
			// unbindService throws IllegalArgumentException when the connection was never bound,
			// for example when release comes within the 500 ms delay after construction.
			App.getAppContext().unbindService(serviceConnection);
		} catch (IllegalArgumentException ex) {
			// Service was not bound yet
		}
		service = null;
	}

	/**
	 * Acts on the service's request maps for all three modes, not on this manager's Future maps; a
	 * null or empty tag does nothing.
	 */
	public final void cancel2(String asyncTaskTag) {
		
		if (!TextUtils.isEmpty(asyncTaskTag)) {
			cancelTask(asyncTaskTag, DownloadMode.MANUAL);
			cancelTask(asyncTaskTag, DownloadMode.AUTO);
			cancelTask(asyncTaskTag, DownloadMode.THUMBNAIL);
		}
	}
	
	/**
	 * Under the request map's lock it removes the request, cancels the task and lowers the status
	 * total by one so that progress counts match the queue. An unknown tag or an unbound service
	 * changes nothing.
	 */
	private void cancelTask(String asyncTaskTag, DownloadMode downloadMode) {
		if (service == null) {
			return;
		}

		DownloadService service = this.service;
		ConcurrentHashMap mapRequest = service.getRequestMap(downloadMode);
		if (mapRequest != null) {
			synchronized (mapRequest) {
				DownloadTask2 task = (DownloadTask2) mapRequest.get(asyncTaskTag);
				if (task != null) {
					Log.d(DownloadService.TAG, "Canceled " + asyncTaskTag);
					service.removeRequest(asyncTaskTag, downloadMode);
					task.cancel();
					DownloadProgress status = service.getStatus(downloadMode);
					if (status != null) {
						status.decrementTotal();
					}
				}
			}
		}
	}

	/**
	 * Runs on the executor, so it returns before the cancelling is done. It first interrupts the
	 * batch workers and clears the task map so queued steps see their tags as gone. It then
	 * cancels every service request for the mode, clears them, resets progress and reports
	 * statistics with an InterruptedException as the cause; exceptions in that part are printed
	 * and ignored.
	 */
	public final void cancelAll(final DownloadMode mode) {
		if (executor != null) {
			executor.execute(new Runnable() {

				@Override
				public final void run() {

					ConcurrentHashMap localTaskMap = getTaskMap(mode);
					synchronized (localTaskMap) {
						if (localTaskMap != null) {
							for (Iterator iterator = localTaskMap.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry entry = (Map.Entry) iterator.next();
								((Future)entry.getValue()).cancel(true);
							}
							localTaskMap.clear();
						}
					}
					
					if (DownloadManager.this.service == null) {
						return;
					}
					
					DownloadService service = DownloadManager.this.service;
					Log.d(DownloadService.TAG, "Cancel all downloads...");

					ConcurrentHashMap mapRequest = service.getRequestMap(mode);
					if (mapRequest != null) {
						synchronized (mapRequest) {
	
							try {
	
								for (Iterator iterator = mapRequest.entrySet().iterator(); iterator.hasNext();) {
									Map.Entry entry = (Map.Entry) iterator.next();
									DownloadTask2 task = (DownloadTask2) entry.getValue();
									
									if (task != null) {
										task.cancel();
										Log.d(DownloadService.TAG, "Cancel " + (String) entry.getKey() + " done");
									}
								}
								mapRequest.clear();

								DownloadProgress status = service.getStatus(mode);
								if (status != null) {
									status.reset();
								}
								
								service.reportStatistics(mode, new InterruptedException());
	
							} catch (Exception ex) {
								ex.printStackTrace();
								// nothing to do
							}
						}
					}
			
				}
			});
		}
	}

	public final void cancelFinished(final DownloadMode mode) {
		if (executor != null) {
			executor.execute(new Runnable() {

				@Override
				public final void run() {

					Iterator iterator = null;
		
					// Cancel one-shot cloud downloads
					ConcurrentHashMap localTaskMap = getTaskMap(mode);
					if (localTaskMap != null) {
						synchronized (localTaskMap) {
							// Removing entries while iterating is allowed here because
							// ConcurrentHashMap iterators are weakly consistent.
							for (iterator = localTaskMap.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry entry = (Map.Entry) iterator.next();
								String asyncTaskTag = (String) entry.getKey();
								// Only tags that start with the CL_ClOUD label, the kind
								// downloadFiles creates, are cancelled here; other tasks keep
								// running.
								if (asyncTaskTag.startsWith(SourceType.CL_ClOUD.label)) {
									((Future)entry.getValue()).cancel(true);
									localTaskMap.remove(asyncTaskTag);
								}
							}
						}
					}

					if (DownloadManager.this.service == null) {
						return;
					}
					
					DownloadService service = DownloadManager.this.service;
					
					ConcurrentHashMap mapRequest = service.getRequestMap(mode);
					if (mapRequest != null) {
						synchronized (mapRequest) {
	
							try {
	
								iterator = mapRequest.entrySet().iterator();
								
								int numberCanceled = 0;
								DownloadProgress status = service.getStatus(mode);
								// The total is saved before the loop because decrementTotal lowers
								// it for each cancelled request.
								int statusTotalSave = status.getTotal();
								while (iterator.hasNext()) {
									Map.Entry entry = (Map.Entry) iterator.next();
									DownloadTask2 task = (DownloadTask2) entry.getValue();
									// Only requests that isLargeRequest accepts are cancelled;
									// smaller ones stay queued.
									if (task != null && DownloadService.isLargeRequest(task)) {
										task.cancel();
										mapRequest.remove(entry.getKey());
										if (status != null) {
											status.decrementTotal();
										}
										++numberCanceled;
										Log.d(DownloadService.TAG, "Cancel " + (String) entry.getKey() + " done");
									}
								}
								
								// Reset status and statistics
								if (statusTotalSave != 0 && // Download queue is non-empty.
									status.getCompleted() + status.getFailed() + numberCanceled == statusTotalSave) {
									service.reportStatistics(mode, new InterruptedException());
									status.reset();
								}
		
							} catch (Exception ex) {
								ex.printStackTrace();
								// nothing to do
							}
						}
					}
				}
			});
		}
	}

    /**
     * A null mode stops all three modes; nothing happens until the service is bound.
     */
    public final void pause(DownloadMode downloadMode) {
		
		if (service == null) {
			return;
		}
		
		if (downloadMode == null) {
			service.stopDownloads(DownloadMode.MANUAL);
			service.stopDownloads(DownloadMode.AUTO);
			service.stopDownloads(DownloadMode.THUMBNAIL);
		}
		else service.stopDownloads(downloadMode);
    }

    /**
     * A null mode resumes all three modes; nothing happens until the service is bound.
     */
    public final void resume(DownloadMode downloadMode) {
		
		if (service == null) {
			return;
		}

		if (downloadMode == null) {
			service.resumeDownloads(DownloadMode.MANUAL);
			service.resumeDownloads(DownloadMode.AUTO);
			service.resumeDownloads(DownloadMode.THUMBNAIL);
		}
		else service.resumeDownloads(downloadMode);
   }

	/**
	 * setChanged is called every time, but observers are notified only when no batch worker is
	 * active. A finished status clears the task map for the mode, so later steps holding an old
	 * tag return early.
	 */
	protected final void notifyStatus(DownloadMode type, boolean finished,
			int totalCount, int finishedCount, int failedCount,
			float progress, Exception error) {
		setChanged();
		if(activeTaskCount.get() == 0)
		{
			notifyObservers(
				new DownloadEvent(DownloadManager.this, type, finished, totalCount,
						finishedCount, failedCount, progress, error));
		}

		if(finished)
		{
			ConcurrentHashMap localTaskMap = getTaskMap(type);
			if(localTaskMap != null)
			{
				localTaskMap.clear();
			}
		}

	}

	/**
	 * Stores the current album-to-folder map in the music preferences.
	 */
	public static void saveMusicFolderPathMap() {
		MusicPreferences.getInstance(
				App.getAppContext()).setMusicFolderPathMap(musicFolderPathMap);
	}

	/**
	 * Replaces the map reference, so code that still holds the old map does not see the loaded
	 * entries.
	 */
	public static void loadMusicFolderPathMap() {
		musicFolderPathMap = MusicPreferences.getInstance(
				App.getAppContext()).getMusicFolderPathMap();
	}

	public static ConcurrentHashMap getMusicFolderPathMap2() { return musicFolderPathMap; }

}
