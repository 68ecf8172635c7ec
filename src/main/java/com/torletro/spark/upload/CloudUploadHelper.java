/*
 * Turns the callback-based CloudManager upload calls (request, list, complete, abort) into
 * blocking static methods. It also adds helpers that work out a file's media type and MediaStore
 * metadata, write a JPEG thumbnail, and classify exceptions as retriable. Each blocking method
 * acquires a CloudManager and starts the call with a callback. The callback stores the result or
 * error in atomic holders, releases the manager, and wakes the caller, which waits using its own
 * Thread object as the monitor. The caller stays blocked until that callback runs, so the callback
 * must be delivered on a different thread from the one calling these methods.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.CloudMetadataReader;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.SimpleJsonModel;
import com.torletro.playlist.PlaylistManager;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.util.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Helper class for CloudManager upload APIs
 *
 */
public class CloudUploadHelper {
    private static final String logTag = CloudUploadHelper.class.getSimpleName();

    /**
     * Blocks until getUploadRequest answers, then returns the response model. A CloudException
     * delivered through onError is rethrown. If neither a result nor an error was stored
     * (onSuccess with null), the method logs and returns null.
     */
    protected static SimpleJsonModel requestUpload(
            final Context context,
            String remoteFilePath,
            long localFileLastModified,
            com.torletro.mediacloud.model.MediaType uploadMediaType,
            MediaMetadata mediaMetadata,
            int partsCount,
            long totalFileSize) throws Exception {
        // The caller's Thread object is the monitor shared by the wait below and the notify in
        // signalDone.
        final Thread currentThread = Thread.currentThread();
        // Stays true while the request is outstanding. It lets a callback that fires before the
        // caller reaches wait(), even one run synchronously inside getUploadRequest, stop the
        // caller from waiting forever.
        final AtomicBoolean ab = new AtomicBoolean(true);
        final AtomicReference<SimpleJsonModel> resultRef = new AtomicReference<>();
        final AtomicReference<CloudException> errRef = new AtomicReference<>();
        // The matching release() is in signalDone, so the manager is held until the callback
        // fires.
        final CloudManager cloudManager = CloudManager.acquire(context);
        try {
            cloudManager.getUploadRequest(
                    remoteFilePath,
                    localFileLastModified,
                    uploadMediaType,
                    mediaMetadata,
                    partsCount,
                    totalFileSize,
                    new ResultCallback<SimpleJsonModel, CloudException>() {
                        @Override
                        public final void onError(CloudException error) {
                            errRef.set(error);
                            signalDone();
                        }

                        @Override
                        public final void onSuccess(SimpleJsonModel result) {
                            resultRef.set(result);
                            signalDone();
                        }

                        // Releases the manager before waking the caller. The flag is cleared under
                        // the same lock the caller checks, so the check-then-wait below cannot
                        // miss the notify.
                        private void signalDone() {
                            cloudManager.release();
                            synchronized (currentThread) {
                                ab.set(false);
                                currentThread.notify();
                            }
                        }
                    }
            );

            // If the callback has already cleared the flag, the caller skips wait() and reads the
            // stored values at once.
            synchronized (currentThread) {
                if (ab.get()) {
                    currentThread.wait();
                }
            }
            // A stored result takes precedence; the error holder is consulted only when no result
            // was set.
            SimpleJsonModel result = resultRef.get();
            if (result == null) {
                CloudException error = errRef.get();
                if (error != null) {
                    throw error;
                }
                Log.d(logTag, "requestCLDriveUploadRequest but nothing returned. It should not go here!");
            }
            return result;
        } catch (Exception e) {
            Log.e(logTag, "requestCLDriveUploadRequest failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Same blocking pattern as requestUpload, returning the set of integers that listUploads
     * reports for the remote path. An onError CloudException is rethrown, and a null success value
     * is returned as null.
     */
    protected static Set<Integer> listUploads(
            final Context context,
            String remoteFilePath) throws Exception {
        final Thread currentThread = Thread.currentThread();
        final AtomicBoolean ab = new AtomicBoolean(true);
        final AtomicReference<Set<Integer>> resultRef = new AtomicReference<>();
        final AtomicReference<CloudException> errRef = new AtomicReference<>();
        final CloudManager cloudManager = CloudManager.acquire(context);
        try {
            cloudManager.listUploads(
                    remoteFilePath,
                    new ResultCallback<Set<Integer>, CloudException>() {
                        @Override
                        public final void onError(CloudException error) {
                            errRef.set(error);
                            signalDone();
                        }

                        @Override
                        public final void onSuccess(Set<Integer> result) {
                            resultRef.set(result);
                            signalDone();
                        }

                        private void signalDone() {
                            cloudManager.release();
                            synchronized (currentThread) {
                                ab.set(false);
                                currentThread.notify();
                            }
                        }
                    }
            );

            // Waits only if the callback has not already cleared the flag.
            synchronized (currentThread) {
                if (ab.get()) {
                    currentThread.wait();
                }
            }
            // Returns null only when onSuccess delivered null; the error path throws instead.
            Set<Integer> result = resultRef.get();
            if (result == null) {
                CloudException error = errRef.get();
                if (error != null) {
                    throw error;
                }
                Log.d(logTag, "listCLDriveUploadRequest but nothing returned. It should not go here!");
            }
            return result;
        } catch (Exception e) {
            Log.e(logTag, "listCLDriveUploadRequest failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Blocks until completeUpload reports and returns its boolean. A false outcome with a stored
     * CloudException throws it. A false reported through onSuccess is logged and returned as
     * false.
     */
    protected static boolean completeUpload(
            final Context context,
            String remoteFilePath,
            int partsCount) throws Exception {
        final Thread currentThread = Thread.currentThread();
        final AtomicBoolean ab = new AtomicBoolean(true);
        final AtomicBoolean successRef = new AtomicBoolean(false);
        final AtomicReference<CloudException> errRef = new AtomicReference<>();
        final CloudManager cloudManager = CloudManager.acquire(context);
        try {
            cloudManager.completeUpload(
                    remoteFilePath,
                    partsCount,
                    new ResultCallback<Boolean, CloudException>() {
                        @Override
                        public final void onError(CloudException error) {
                            errRef.set(error);
                            signalDone();
                        }

                        @Override
                        public final void onSuccess(Boolean result) {
                            // The Boolean is unboxed into the AtomicBoolean, so the caller sees
                            // only true or false.
                            successRef.set(result);
                            signalDone();
                        }

                        private void signalDone() {
                            cloudManager.release();
                            synchronized (currentThread) {
                                ab.set(false);
                                currentThread.notify();
                            }
                        }
                    }
            );

            synchronized (currentThread) {
                if (ab.get()) {
                    currentThread.wait();
                }
            }
            // successRef starts false, so either onError or onSuccess(false) leads here; only
            // onError leaves an error to throw.
            if (!successRef.get()) {
                CloudException error = errRef.get();
                if (error != null) {
                    throw error;
                }
                Log.d(logTag, "completeCLDriveUploadRequest but nothing returned. It should not go here!");
            }
            return successRef.get();
        } catch (Exception e) {
            Log.e(logTag, "completeCLDriveUploadRequest failed: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Unlike the other blocking calls, this never throws. An error from the callback is discarded
     * and leaves the result false, and any exception, including an interrupted wait, is logged and
     * turned into false.
     */
    protected static boolean abortUpload(
            final Context context,
            String remoteFilePath) {
        final Thread currentThread = Thread.currentThread();
        final AtomicBoolean ab = new AtomicBoolean(true);
        final AtomicBoolean successRef = new AtomicBoolean(false);
        final CloudManager cloudManager = CloudManager.acquire(context);
        try {
            cloudManager.abortUpload(
                    remoteFilePath,
                    new ResultCallback<Boolean, CloudException>() {
                        @Override
                        public final void onError(CloudException error) {
                            // The error is dropped; successRef keeps its initial false.
                            signalDone();
                        }

                        @Override
                        public final void onSuccess(Boolean result) {
                            successRef.set(result);
                            signalDone();
                        }

                        private void signalDone() {
                            cloudManager.release();
                            synchronized (currentThread) {
                                ab.set(false);
                                currentThread.notify();
                            }
                        }
                    }
            );

            // Waits only if the callback has not already cleared the flag.
            synchronized (currentThread) {
                if (ab.get()) {
                    currentThread.wait();
                }
            }
            return successRef.get();
        } catch (Exception e) {
            Log.e(logTag, "abortCLDriveUploadRequest failed", e);
            return false;
        }
    }

    /**
     * Returns true when the metadata reader, called with true as its third argument, yields a
     * non-null object for the path. Any exception is swallowed and reported as false.
     */
    protected static boolean hasUploadRequest(
            final Context context,
            String remoteFilePath
    ) {
        try {
            Object info = CloudMetadataReader.getMetadataRefresh(context, remoteFilePath, true);
            return (info != null) ? true : false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Maps a MIME type to a media type by its prefix. For example, "video/mp4" gives Video and
     * "image/jpeg" gives Photo, while "application/pdf", a null MIME type, or an empty one give
     * Undefined.
     */
    protected static com.torletro.mediacloud.model.MediaType getMediaType(Context context, File file) {
        String mimeType = com.torletro.util.MediaUtils.getMimeType(context, file);
        if (TextUtils.isEmpty(mimeType)) {
            return com.torletro.mediacloud.model.MediaType.Undefined;
        }
        return  mimeType.startsWith("image/") ? com.torletro.mediacloud.model.MediaType.Photo :
                mimeType.startsWith("video/") ? com.torletro.mediacloud.model.MediaType.Video :
                mimeType.startsWith("audio/") ? com.torletro.mediacloud.model.MediaType.Music :
                com.torletro.mediacloud.model.MediaType.Undefined;
    }

    /**
     * Builds upload metadata for photos and videos from the MediaStore row whose DATA column
     * equals file.getPath(). Name and absolute path are set even when no row matches, leaving the
     * other fields at their empty defaults. Music and Undefined types throw
     * UnsupportedOperationException.
     */
    protected static com.torletro.mediacloud.model.MediaMetadata buildUploadInfo(Context context, File file) {
        MediaMetadata meta = null;
        com.torletro.mediacloud.model.MediaType type = getMediaType(context, file);
        switch (type) {
            case Photo:
                // MediaColumns.WIDTH and HEIGHT are only available from API 16, so older devices
                // read the dimensions from the image file instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    meta = MediaMetadata.createEmpty();
                    meta.setName(file.getName());
                    meta.setFilePath(file.getAbsolutePath());

                    final String[] columns = {
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.MediaColumns.WIDTH,
                            MediaStore.MediaColumns.HEIGHT,
                            MediaStore.Images.ImageColumns.ORIENTATION };

                    // The selection compares DATA with the path exactly as the File holds it,
                    // using a bound argument rather than string concatenation.
                    Cursor imageQuery = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            columns,
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { file.getPath() }, null);
                    if (imageQuery != null) {
                        // getColumnIndex would return -1 for a missing column, but all four names
                        // come from the projection above.
                        int dateTakenColumn = imageQuery.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                        int widthColumn = imageQuery.getColumnIndex(MediaStore.MediaColumns.WIDTH);
                        int heightColumn = imageQuery.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
                        int orientationColumn = imageQuery.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

                        // Only the first matching row is read; with no row, the cursor is closed
                        // without touching the metadata.
                        if (imageQuery.moveToFirst()) {
                            meta.setTakenDate(imageQuery.getLong(dateTakenColumn));
                            meta.setResolutionX(imageQuery.getInt(widthColumn));
                            meta.setResolutionY(imageQuery.getInt(heightColumn));
                            meta.setOrientation(
                                    com.torletro.util.MediaUtils.exifToDegrees(
                                            imageQuery.getInt(orientationColumn)));
                        }
                        imageQuery.close();
                    }
                } else {
                    meta = MediaMetadata.createEmpty();
                    meta.setName(file.getName());
                    meta.setFilePath(file.getAbsolutePath());

                    final String[] columns = {
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.ImageColumns.ORIENTATION };
                    Cursor imageQuery = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            columns,
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { file.getPath() }, null);
                    if (imageQuery != null) {
                        int dateTakenColumn = imageQuery.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                        int orientationColumn = imageQuery.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

                        // inJustDecodeBounds reads only the header into outWidth and outHeight
                        // without allocating pixels. If the file cannot be decoded, both stay -1
                        // and those values are stored.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), options);
                        int width = options.outWidth;
                        int height = options.outHeight;

                        // The bounds are decoded whether or not a row exists, but they are stored
                        // only when one does.
                        if (imageQuery.moveToFirst()) {
                            meta.setTakenDate(imageQuery.getLong(dateTakenColumn));
                            meta.setResolutionX(width);
                            meta.setResolutionY(height);
                            meta.setOrientation(
                                    com.torletro.util.MediaUtils.exifToDegrees(
                                            imageQuery.getInt(orientationColumn)));
                        }
                        imageQuery.close();
                    }
                }
                break;
            case Video:
                meta = MediaMetadata.createEmpty();
                meta.setName(file.getName());
                meta.setFilePath(file.getAbsolutePath());

                final String[] columns = {
                        MediaStore.Video.VideoColumns.DATE_TAKEN,
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.RESOLUTION };
                Cursor videoQuery = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        MediaStore.Video.VideoColumns.DATA + "=? ",
                        new String[] { file.getPath() }, null);
                if (videoQuery != null) {
                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                    // which propagates out of buildUploadInfo.
                    int dateTakenColumn = videoQuery.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN);
                    int durationColumn = videoQuery.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
                    int resolutionColumn = videoQuery.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RESOLUTION);
                    if (videoQuery.moveToFirst()) {
                        meta.setTakenDate(videoQuery.getLong(dateTakenColumn));
                        meta.setDuration(videoQuery.getLong(durationColumn));
                        // RESOLUTION has the form width x height. For "1920x1080", lastIndexOf
                        // gives 4, so width is 1920 and height is 1080. The check x_pos > 0
                        // rejects a missing 'x' (-1) or a leading one. Non-numeric parts throw
                        // NumberFormatException, and a zero or negative dimension leaves the
                        // resolution unset.
                        String resolution = videoQuery.getString(resolutionColumn);
                        if (resolution != null) {
                            int x_pos = resolution.lastIndexOf('x');
                            if (x_pos > 0) {
                                int width = Integer.parseInt(resolution.substring(0, x_pos));
                                int height = Integer.parseInt(resolution.substring(x_pos+1));
                                if (Math.min(width, height) > 0) {
                                    meta.setResolutionX(width);
                                    meta.setResolutionY(height);
                                }
                            }
                        }
                    }
                    videoQuery.close();
                }
                break;
            // Music shares the default branch with Undefined and any other type.
            case Music:
            default:
                throw new UnsupportedOperationException("Unsupport mediaType for uploading: " + type);
        }
        return meta;
    }

    /**
     * Returns metadata holding only the image's decoded bounds and, when refPath is non-empty, the
     * reference path; name and file path are left unset. An undecodable file yields -1 for both
     * dimensions.
     */
    protected static MediaMetadata buildPhotoInfo(File file, String refPath) {
        MediaMetadata meta = MediaMetadata.createEmpty();
        if (!TextUtils.isEmpty(refPath)) {
            meta.setRefPath(refPath);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        meta.setResolutionX(width);
        meta.setResolutionY(height);
        return meta;
    }

    /**
     * Finds the media id for the file. When one is found, it uses the ThumbnailCache path for it;
     * otherwise it decodes directly from the photo or a video frame. The bitmap is written to
     * thumbFile as JPEG. thumbFile is returned in every case, including when nothing was written,
     * so callers must check that it exists.
     */
    protected static File createThumbnail(Context context, File thumbFile, File uploadFile) {
        MediaType mediaType = getMediaType(context, uploadFile);

        int mediaId = PlaylistManager.findMediaId(context, mediaType, uploadFile.getPath());
        String thumbPath;
        // A negative id means no media entry was found, which forces the direct-decode path below.
        if (mediaId < 0) {
            thumbPath = null;
        } else {
            // thumbnail kind: 2 for video, MICRO_KIND for others
            int thumbKind = (mediaType == MediaType.Video) ?
                    2 :
                    MediaStore.Images.Thumbnails.MICRO_KIND;
            // The cache is initialized with the context before each lookup.
            ThumbnailCache.initialize(context);
            thumbPath = ThumbnailCache.getThumbnail(
                    context.getContentResolver(),
                    mediaId,
                    uploadFile.getPath(),
                    thumbKind);
        }

        Bitmap thumbBm = null;
        if (thumbPath != null) {
            thumbBm = BitmapUtil.decodeThumbnail(thumbPath, 256);
        } else {
            String mediaPath = uploadFile.getPath();
            // Only photos and videos get a direct thumbnail; any other type leaves thumbBm null
            // and nothing is written.
            if (MediaType.Photo == mediaType) {
                thumbBm = BitmapUtil.decodeThumbnail(mediaPath, 256);
            } else if (MediaType.Video == mediaType) {
                thumbBm = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
                // need to scale the resulting bitmap
                if (thumbBm != null) {
                    int srcWidth = thumbBm.getWidth();
                    int srcHeight = thumbBm.getHeight();
                    // Scales so the longest side is 256 and keeps the aspect ratio. For example, a
                    // 512x384 frame gives ratio 0.5 and a 256x192 thumbnail. Frames with a longest
                    // side of 256 or less are kept as they are. OPTIONS_RECYCLE_INPUT frees the
                    // full-size frame once it is scaled.
                    int maxLength = Math.max(srcWidth, srcHeight);
                    if (maxLength > 256) {
                        float ratio = 256 / (float)maxLength;
                        int destWidth = Math.round(srcWidth * ratio);
                        int destHeight = Math.round(srcHeight * ratio);
                        thumbBm = ThumbnailUtils.extractThumbnail(
                                thumbBm,
                                destWidth,
                                destHeight,
                                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                }
            }
        }

        if (thumbBm != null) {
            try {
                // The mkdirs result is ignored; if the directory still does not exist, the stream
                // constructor throws FileNotFoundException, which is logged.
                thumbFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(thumbFile);
                // Encodes at JPEG quality 85, then recycles the bitmap once the file is closed.
                thumbBm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.close();
                thumbBm.recycle();
            } catch (FileNotFoundException e) {
                Log.w(logTag, "Cannot compress Bitmap to thumbnail file");
            } catch (IOException e) {
                Log.w(logTag, "Cannot close output stream");
            }
        }

        return thumbFile;
    }

    /**
     * Decides whether a failed upload step is worth retrying. The CloudException types listed in
     * the switch decide at once. Every other exception, and any CloudException with an unlisted
     * type, goes through the network-exception checks below.
     */
    protected static boolean isRetriableException(Exception e) {
        if (e instanceof CloudException) {
            switch (((CloudException)e).errorType) {
                // These five error types are never retried.
                case INVALID_ACCESS_TOKEN:
                case UPLOAD_FAIL_ID_EXPIRED:
                case STORAGE_EXCEEDED:
                case UPLOAD_FAIL_STORAGE:
                case UPLOAD_FAIL_LICENSE_EXPIRED:
                    return false;
                // Part-count mismatches and missing parts are retried along with host, timeout and
                // unavailability errors.
                case UPLOAD_FAIL_TOTAL_PART_NOT_MATCH:
                case UPLOAD_FAIL_PART_MISSED:
                case UNKNOWN_HOST:
                case CONNECTION_TIME_OUT:
                case SOCKET_TIME_OUT:
                case SERVICE_TEMPORARILY_UNAVAILABLE:
                    return true;
            }
        }

        // The checks run in order; SocketException also matches its subclasses, so they are
        // retried as well.
        boolean isRetriable = false;
        if (e instanceof UnknownHostException) {
            isRetriable = true;
        } else if (e instanceof ConnectTimeoutException) {
            isRetriable = true;
        } else if (e instanceof SocketException) {
            isRetriable = true;
        } else if (e instanceof SocketTimeoutException) {
            isRetriable = true;
        } else if (e instanceof SSLException) {
            isRetriable = true;
        } else if (e instanceof IOException &&
                "unexpected end of stream".equals(e.getMessage())) {
            isRetriable = true;
        } else {
            // Anything unmatched is logged with its stack trace and treated as not retriable.
            Log.i(logTag, "isRetriableException with unexpected exception: ", e);
        }
        return isRetriable;
    }
}
