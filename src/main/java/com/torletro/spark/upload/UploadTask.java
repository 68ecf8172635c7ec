/*
 * Uploads one file to the server in stages. INIT builds the cache key, metadata and a thumbnail
 * rotated to the metadata's orientation, and works out part counts. THUMB and MAIN each upload one
 * file through runStage, and FINAL tells the listener the upload is done. advanceStage steps to
 * the next stage and re-enters resume. runStage marks parts pending and dispatches PartUploaders;
 * the shared callback then starts further parts as earlier ones finish, asks the server to
 * complete the upload after the last part, and decides on errors whether a retry is allowed. Part
 * threads share pendingParts, runningParts and the counters with this object.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.callback.CloudFileListener;
import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.SimpleJsonModel;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.spark.browse2.ByteCounter;
import com.torletro.spark.browse2.ThrottledTask;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadTask extends ThrottledTask {
	final String path;
	private final File sourceFile;
	Context context;
	StartMode mode;
	UploadServiceHolder manager;

	static final String TAG = UploadTask.class.getSimpleName();
	/**
	 * Size of every part but the last: 10 MiB, or 10,485,760 bytes.
	 */
	private static final int PART_LIMIT = 10 * 1024 * 1024;

	/**
	 * Gives the remainder its own part only when it is over 5 MiB. For example, 25 MiB gives q 2
	 * and r 5 MiB, so 2 parts; 26 MiB gives r 6 MiB, so 3 parts; 3 MiB and 0 bytes each give q 0,
	 * so 1 part.
	 */
	private static int partCount(final long len) {
		int q = (int) (len / PART_LIMIT);
		int r = (int) (len % PART_LIMIT);

		// The last part may be too small, can not upload, pad to previous part.
		if (r > 5 * 1024 * 1024 || q == 0)
			q++;

		return q;
	}

	/**
	 * Filled in by INIT and consumed by the THUMB and MAIN stages.
	 */
	private StageInfo originalInfo = new StageInfo();
	private StageInfo thumbInfo = new StageInfo();

	/**
	 * totalBytes spans the thumbnail plus the original, and uploadedBytes is not reset between
	 * stages, so the percent covers both files together.
	 */
	int lastPercent = 0;
	int percent = 0;
	long totalBytes = 0;
	long uploadedBytes = 0;
	int totalParts = 1;
	int completedParts = 0;
	/**
	 * Failure count per part at index minus one; runStage replaces it for each stage.
	 */
	int[] partFailures;
	private long fileLength = 0;
	File uploadFile;

	SimpleJsonModel uploadSession;

	/**
	 * Ensures that only the first part error of a run reaches the error handling in the callback;
	 * reset clears it.
	 */
	AtomicBoolean errorReported = new AtomicBoolean(false);

	UploadStage stage = UploadStage.INIT;

	ConcurrentSkipListSet pendingParts = new ConcurrentSkipListSet(); // 1-based
	/**
	 * PartUploaders in flight, ordered by URL; each one removes itself when its run() ends.
	 */
	ConcurrentSkipListSet runningParts = new ConcurrentSkipListSet();

	public final void reportError(final Exception e) {
		manager.service.uploadListener.onError(path, mode, e);
	}
	
	
	public UploadTask(final Context context, final File file,
					  final StartMode mode, final UploadServiceHolder holder,
					  final ResultCallback2 pauseResumer) {
		super(pauseResumer);
		
		this.path = file.getPath();
		this.sourceFile = file;
		this.context = context;
		this.mode = mode;
		this.manager = holder;
	}
	
	/**
	 * Prepares a retry: it clears the error flag and progress counters and keeps retry disabled
	 * until a retriable error enables it. The stage is left untouched here, so a retry resumes at
	 * the same stage.
	 */
	@Override
	public final void reset() {
		super.reset();
		enabled = false;
		errorReported.set(false);
		percent = 0;
		lastPercent = 0;
		uploadedBytes = 0;
	}

	/**
	 * Claims a pending index and starts its PartUploader. When two threads race for one index,
	 * only the one whose remove succeeds dispatches it. Returns false if the index was not
	 * pending, was already taken, or starts at or past the end of the file.
	 */
	private boolean dispatchPart(int index) {
		if (pendingParts.contains(index)) {
			if (!pendingParts.remove(index))
				return false;

			// The long cast keeps the offset from overflowing int, which would otherwise happen
			// from index 206 on (205 × 10,485,760 > 2^31 − 1). Here length holds the inclusive
			// last byte.
			long offset = (long) PART_LIMIT * (index - 1);
			long length = PART_LIMIT + offset - 1;
			// For example, a 25 MiB file with 2 parts gives part 2 the bytes 10,485,760 to
			// 26,214,399, which is 15,728,640 bytes.
			if (length >= fileLength || index == totalParts) {
				length = fileLength - 1;
			}

			if (offset < fileLength) {
				Log.v(TAG, "Dispatch: " + index
						+ ", " + offset + " ~ " + length);

				PartUploader part = new PartUploader(this,
						index,
						uploadSession.getString(
								"URL." + "uploads." + String.valueOf(index)),
						uploadFile,
						offset,
						length + 1 - offset,
						callback);

				runningParts.add(part);

				// A single part runs on this thread, so runStage returns only after that part has
				// finished and reported.
				if (totalParts > 1) {
					manager.service.getExecutor(mode).execute(part);
				} else {
					part.run();
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Drops the finished stage's session and part state, moves to the next stage in declaration
	 * order and runs it at once.
	 */
	final void advanceStage() {
		pendingParts.clear();
		partFailures = null;
		uploadSession = null;
		UploadStage[] stages = UploadStage.values();
		int next = stage.ordinal() + 1;
		stage = next < stages.length ? stages[next] : null;
		resume();
	}

	/**
	 * Uploads one StageInfo. If a session with a list URL exists, parts the server already has are
	 * removed from the pending set. Otherwise the stage is skipped when the server knows the key,
	 * or a new session is opened. Only the first batch is dispatched here.
	 */
	private void runStage(StageInfo info) {
		totalParts = info.partCount;
		fileLength = info.file.length();
		uploadFile = info.file;
		completedParts = 0;

		Log.v(TAG, "runStage: totalPartAmount: " + totalParts);

		pendingParts.clear();

		// Mark all parts are pending
		partFailures = new int[totalParts];
		for (int i = 1; i <= totalParts; ++i) {
			pendingParts.add(i);
			partFailures[i-1] = 0;
		}


		// Ask the server which parts were already uploaded
		if (uploadSession != null &&
				!TextUtils.isEmpty(uploadSession.getString("URL." + "list"))) {
			Log.v(TAG, "runStage, but seems uploaded before. " +
				"Ask server which part remained should upload");

			Set<Integer> parts = null;
			try {
				parts = CloudUploadHelper.listUploads(context,
						uploadSession.getString("URL." + "list"));

				// Skip uploaded parts
				for (Integer part : parts) {
					// Credits each skipped part with the size dispatchPart would have sent for it.
					if (part == totalParts) {
						// A remainder of 5 MB or less is merged into the last part.
						int partBytes = (int)(fileLength % PART_LIMIT);
						// For example, a 25 MiB file has a remainder of 5,242,880, so its last
						// part is 15,728,640 bytes. A file under 10 MiB counts its full size.
						if (partBytes <= 5 * 1024 * 1024 && fileLength >= PART_LIMIT)
							partBytes += PART_LIMIT;
						uploadedBytes += partBytes;
					} else {
						uploadedBytes += PART_LIMIT;
					}
					++completedParts;

					pendingParts.remove(part);
				}
			} catch (Exception err) {
				Log.w(TAG, "runStage try to request uploaded part number from " +
						"server, but failed");

				// A failed listing falls back to the new-request path below.
				uploadSession = null;
			}
		}

		if (uploadSession == null) {
			// The server already has this key, so full progress is reported and the stage ends.
			if (CloudUploadHelper.hasUploadRequest(context, info.cacheKey)) {
				Log.i(TAG, "Skip uploaded file: " + info.file.getPath());

				ByteCounter counter = new ByteCounter();
				counter.base = fileLength;
				counter.addBytes(fileLength);
				callback.notifyProgress(counter);
				advanceStage();
				return;
			} else {
				try {
					uploadSession = CloudUploadHelper.requestUpload(context,
							info.cacheKey,
							info.lastModified,
							info.sourceType,
							info.uploadInfo,
							totalParts,
							fileLength);
				} catch (Exception err) {
					Log.w(TAG, "runStage request upload failed: " + err.getMessage());
					uploadSession = null;
				}

				// Creating the upload request failed
				if (uploadSession == null) {
					// Reported with null because no exception exists here.
					reportError(null);
					return;
				}
			}

			completedParts = 0;
		}

		// Nothing is pending when the server already holds every part.
		if (pendingParts.size() == 0) {
			callback.notifyComplete(null);
		} else {
			// Keep at most 10 parts in flight
			int dispatched = 0;
			// The skip-list iterator tolerates dispatchPart removing entries during the loop. The
			// loop stops once 10 parts are dispatched here or 10 are already running.
			for (Object part : pendingParts) {
				if (Math.max(dispatched, runningParts.size()) >= 10)
					return;

				boolean result = dispatchPart((Integer) part);
				if (result)
					dispatched++;
			}
		}
	}

	@Override
	public final void execute3() {
		resume();
	}

	/**
	 * Stages chain on one call stack through advanceStage until a part is handed to an executor. A
	 * failing stage is reported, and retry is enabled only for retriable errors.
	 */
	private void resume() {
		if (cancelled.get()) {
			reportError(new InterruptedException());
		} else {
			Log.v(TAG, "resume: " + stage);

			try {
				switch (stage) {
					case INIT:
						String id = MediaPaths.getCacheKey(context, sourceFile);
						MediaType type = CloudUploadHelper.getMediaType(context, sourceFile);

						String cacheKey = MediaPaths.getMobileUploadPath(type) + id;
						String thumbPath = MediaPaths.getThumbnailPath(cacheKey);


						originalInfo.file = sourceFile;
						originalInfo.cacheKey = cacheKey;
						originalInfo.lastModified = sourceFile.lastModified();
						originalInfo.uploadInfo = CloudUploadHelper
								.buildUploadInfo(context, sourceFile);
						originalInfo.uploadInfo.setThumbPath(thumbPath);
						originalInfo.sourceType = type;
						originalInfo.partCount = partCount(sourceFile.length());


						File outFile = CacheManager.getCacheThumbnailFile(context, thumbPath);
						File thumbFile = CloudUploadHelper.createThumbnail(context,
								outFile, sourceFile);

						// rotate if needed
						int or = originalInfo.uploadInfo.getInt("orientation");
						or = MediaUtils.toRotationDegrees(or);
						// Rotates a separate copy stored under a "rotate" key, so the cached
						// thumbnail stays as it was created.
						if (or > 0) {
							outFile = CacheManager.getCacheThumbnailFile(context, thumbPath + "rotate");
							MediaUtils.copyFile(thumbFile, outFile);
							BitmapUtil.rotateImageFile(outFile, or);
							thumbFile = outFile;
						}

						thumbInfo.file = thumbFile;
						thumbInfo.cacheKey = thumbPath;
						thumbInfo.lastModified = thumbFile.lastModified();
						thumbInfo.uploadInfo = CloudUploadHelper
								.buildPhotoInfo(thumbFile, cacheKey);
						thumbInfo.sourceType = MediaType.Photo;
						thumbInfo.partCount = partCount(thumbFile.length());

						totalBytes = originalInfo.file.length()
								+ thumbInfo.file.length();

						advanceStage();
						break;
					case THUMB:
						runStage(thumbInfo);
						break;
					case MAIN:
						runStage(originalInfo);
						break;
					case FINAL:
						manager.service.uploadListener.onFinished(path, mode);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Resume failed with stage: " + stage, e);

				if (CloudUploadHelper.isRetriableException(e)) {
					enabled = true;
				}
				reportError(e);
			}
		}
	}

	@Override
	public final void cancel() {
		super.cancel();
		cancelRunningParts();
	}

	final void cancelRunningParts() {
		for (Object it : runningParts) {
			PartUploader running = (PartUploader) it;
			running.cancel();
		}
	}

	@Override
	public final void cleanup() {
		cancel();
	}
	
	/**
	 * True only while not cancelled and after a retriable failure has set enabled.
	 */
	@Override
	public final boolean isRetryable() {
		return !cancelled.get() && enabled;
	}

	/**
	 * Shared by every part of this task, so its handlers run on part threads.
	 */
	private CloudFileListener callback = new CloudFileListener() {
		@Override
		public final void onError(Object ex) {
			PartFailure failure = (PartFailure)ex;
			synchronized(partFailures) {
				partFailures[failure.partIndex - 1]++;
			}

			// After the first error, later errors are only counted.
			if (errorReported.getAndSet(true)) {
				// duplicated error occurred.
				return;
			}

			if (cancelled.get()) {
				reportError(new InterruptedException());
			} else {
				Log.v(TAG, "ProgressCallback.onError: " + stage);

				try {
					// A part's third failure, or any non-retriable error, disables retry and
					// aborts the server session.
					if (partFailures[failure.partIndex - 1] >= 3
							|| !CloudUploadHelper.isRetriableException(failure.error)) {
						enabled = false;

						if (uploadSession != null &&
								!TextUtils.isEmpty(
										uploadSession.getString("URL." + "abort"))) {
							CloudUploadHelper.abortUpload(context,
									uploadSession.getString("URL." + "abort"));
						}
					} else {
						enabled = true;
					}
				} catch (Exception e) {
					// Retry stays off if the abort request itself fails.
					enabled = false;
				} finally {
					if (!enabled) {
						// Stop the other running parts.
						cancelRunningParts();
					}


					reportError(failure.error);
				}
			}
		}

		@Override
		public final void onComplete(Object ignore) {
			if (cancelled.get()) {
				reportError(new InterruptedException());
			} else {
				Log.v(TAG, "ProgressCallback.onComplete: " + stage);

				long tid = Thread.currentThread().getId();
				// Keep pumping!
				for (Object it : pendingParts) {
					// Starts at most one new part per completion, keeping the in-flight count near
					// the runStage limit.
					if (dispatchPart((Integer) it))
						break;
				}

				// Counted under the listener's lock because parts complete concurrently.
				int done;
				synchronized (this) {
					done = ++completedParts;
				}

				Log.v(TAG, "TID[" + tid + "] > complete " +
					completedParts + " of " + totalParts + " parts");

				// The last completion asks the server to join the parts; a false reply is reported
				// without an exception.
				if (done >= totalParts) {
					try {
						Log.v(TAG, "TID[" + tid + "] > request completeUpload request: " + uploadFile.getPath());

						boolean b = CloudUploadHelper.completeUpload(context,
								uploadSession.getString("URL." + "complete"),
								totalParts);

						if (b) {
							Log.v(TAG, "TID[" + tid + "] > request complete!");
							advanceStage();
						} else {
							Log.v(TAG, "TID[" + tid + "] > request failure!!");
							reportError(null);
						}
					} catch (Exception e) {
						Log.e(TAG, "TID[" + tid + "] > request completeUpload failed", e);
						if (CloudUploadHelper.isRetriableException(e)) {
							enabled = true;
						}
						reportError(e);
					}
				}
			}
		}

		@Override
		public final void onProgress(Object progressData) {
			ByteCounter counter = (ByteCounter) progressData;
			uploadedBytes += counter.last;
			percent = (int)Math.floor((double) uploadedBytes / totalBytes * 100.0);

			if (lastPercent != percent) {
				manager.service.uploadListener.onProgress(path,
						mode,
						(percent - lastPercent) / 100f);

				lastPercent = percent;

				Log.v(TAG, "onProgress: " + lastPercent + "% "
						+ uploadedBytes + "/" + totalBytes);
			}
		}
	};
}
