/*
 * Static helpers shared by the downloaders. They pick a public storage folder per media type,
 * build local file names, register finished files with the media scanner, resolve cloud download
 * URLs, build thumbnail requests and sort exceptions into retriable or not. scanMediaFile and
 * requestDownloadUrl turn an asynchronous callback into a blocking call. Each one waits on the
 * current Thread object's monitor until an AtomicBoolean is cleared, so the callback must run on
 * another thread or the wait never ends.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.ApiEndpoint;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadUtils {
    static final String TAG = DownloadUtils.class.getSimpleName();
    /**
     * Lower-case entries; buildFileName lower-cases the extension before looking it up.
     */
    private static final ArrayList<String> AUDIO_EXTENSIONS = new ArrayList<String>();

    static {
        AUDIO_EXTENSIONS.add("mka");
        AUDIO_EXTENSIONS.add("mp2");
        AUDIO_EXTENSIONS.add("mpa");
        AUDIO_EXTENSIONS.add("wav");
        AUDIO_EXTENSIONS.add("wma");
    }


    /**
     * The directory where the downloads should be stored.
     */
    static File getStorageDir(DownloadMediaType mediaType) {
        File dir;
        // VIDEO, MUSIC and IMAGE map to the Movies, Music and Pictures public folders; every other
        // type falls back to Downloads.
        switch (mediaType) {
            case VIDEO:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                break;
            case MUSIC:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                break;
            case IMAGE:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                break;
            default:
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                break;
        }
        return dir;
    }

    /**
     * Builds the local file name from the file id and the extension.
     *
     * @param mediaType For music, some audio extensions are replaced by m4a.
     * @param serverExt Extension of the cloud file.
     * @return The file name with its extension.
     */
    static String buildFileName(DownloadMediaType mediaType, String fileId, String serverExt) {

        String adjustedFileExt = MediaUtils.getExtension(serverExt);

        //Music in these audio formats is stored as m4a
        if (mediaType == DownloadMediaType.MUSIC && AUDIO_EXTENSIONS.contains(adjustedFileExt.toLowerCase(Locale.US))) {
            adjustedFileExt = "m4a";
        }

        String fileName = MediaUtils.fixFileName(fileId);
        return fileName + "." + adjustedFileExt;
    }


    static void scanMediaFile(Context context, final String fileName) {
        // A null name, a missing file, a name starting with "." or a directory returns without
        // scanning.
        if (fileName == null)
            return;

        File file = new File(fileName);

        if (!file.exists())
            return;

        if (file.getName().startsWith(".")) {
            return;
        }

        if (file.isDirectory()) {
            return;
        }

        // The current Thread object serves as the lock the callback notifies.
        final Thread thread = Thread.currentThread();
        final AtomicBoolean waiting = new AtomicBoolean(true);

        String[] paths = {fileName};

        try {
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public final void onScanCompleted(String path, Uri uri) {
                    Log.v(TAG, " > scanned File: " + path);
                    Log.v(TAG, " > scanned Uri:  " + uri);
                    // The flag is cleared and notify is called under the same lock the waiter
                    // holds, so a callback between the check and wait() cannot be lost.
                    synchronized (thread) {
                        waiting.set(false);
                        thread.notify();
                    }
                }
            });

            //Wait for completing
            synchronized (thread) {
                // The loop re-checks the flag, so a spurious wakeup waits again.
                while (waiting.get())
                    thread.wait();
            }
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is only logged, so the caller cannot
            // tell a scan from a failure.
            Log.e(TAG, "scanMediaFile failed", e);
        }
    }

    static String requestDownloadUrl(Context context, String remotePath) throws Exception {
        final Thread thread = Thread.currentThread();
        final AtomicBoolean waiting = new AtomicBoolean(true);
        final AtomicReference<String> result = new AtomicReference<String>();
        final AtomicReference<CloudException> error = new AtomicReference<CloudException>();
        // The manager acquired here is released in notifyWaiter, once per callback.
        final CloudManager cloudManager = CloudManager.acquire(context);

        try {
            cloudManager.getDownloadUrl(remotePath, new ResultCallback2<String, CloudException>() {
                @Override
                public void onResult(String downloadUrl) {
                    result.set(downloadUrl);
                    notifyWaiter();
                }

                @Override
                public void onError(CloudException e) {
                    error.set(e);
                    notifyWaiter();
                }

                // Releases the manager before waking the waiting thread, so release happens on the
                // callback's thread.
                private void notifyWaiter() {
                    cloudManager.release();
                    synchronized (thread) {
                        waiting.set(false);
                        thread.notify();
                    }
                }
            });

            //Wait for completing
            synchronized (thread) {
                while (waiting.get())
                    thread.wait();
            }

            String resultUrl = result.get();

            // A URL takes precedence over an error. A null URL with an error rethrows that
            // CloudException, and if both are null, null is returned after a debug log.
            if (resultUrl == null) {
                CloudException exception = error.get();
                if (exception != null)
                    throw exception;
                else
                    // Should never happen (both value null). For safety.
                    Log.d(TAG, "requestCLDriveDownloadRequest but nothing returned. It should not go here!");
            }

            return resultUrl;
        } catch (Exception e) {
            // Logged and rethrown unchanged, so callers such as CloudDownloader can classify it
            // with isRetriableException.
            Log.e(TAG, "requestCLDriveDownloadRequest failed: " + e.getMessage());
            throw e;
        }
    }

    static HttpUriRequest createHttpRequest(Context context, String remotePath) {
        CloudManager cloudManager = CloudManager.acquire(context);
        // Returns null when no manager can be acquired; otherwise a thumbnail request for the path
        // with the "L" argument.
        return cloudManager == null ? null :
                cloudManager.buildThumbnailRequest(remotePath, "L");
    }


    static String getThumbnailType() {
        // ThumbnailDownloader stores this server name in its url field.
        return ApiEndpoint.THUMBNAIL.serverName;
    }

    /** Sub task is retriable if it is used for retry*/
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    protected static boolean isRetriableException(Exception e) {

        // A CloudException is judged first by its errorType: INVALID_ACCESS_TOKEN is final, the
        // four network-style types are retriable, and other types fall through to the class checks
        // below.
        if (e instanceof CloudException) {
            CloudException cloudException = (CloudException) e;
            switch (cloudException.errorType) {
                //not retriable
                case INVALID_ACCESS_TOKEN:
                    return false;

                //retiable
                case UNKNOWN_HOST:
                case CONNECTION_TIME_OUT:
                case SOCKET_TIME_OUT:
                case SERVICE_TEMPORARILY_UNAVAILABLE:
                    return true;
            }
        }

        // Unknown hosts, connect or socket timeouts and SSL errors count as retriable; anything
        // else returns false and is logged at info level.
        boolean isRetriableException = false;

        if (e instanceof UnknownHostException) {
            isRetriableException = true;
        } else if (e instanceof ConnectTimeoutException) {
            isRetriableException = true;
        }else if (e instanceof SocketTimeoutException) {
            isRetriableException = true;
        }else if (e instanceof SSLException) {
            isRetriableException = true;
        } else {
            //Should not go here. Just check what we missed.
            Log.i(TAG, "isRetriableException with unexpected exception: ", e);
        }

        return isRetriableException;
    }

}
