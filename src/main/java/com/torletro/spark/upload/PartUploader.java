/*
 * Sends one byte range of a file to its own URL with an HTTP PUT, hashing the sent bytes with MD5
 * and comparing them with the ETag the server returns. run() drives the work: uploadFromFile opens
 * the file, uploadPart streams the range, and the outcome reaches the listener as progress,
 * completion or a PartFailure. On failure the index goes back to the owner's pending set unless
 * the part was cancelled. In every case the part leaves the owner's running set when run() ends.
 */
package com.torletro.spark.upload;

import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.spark.browse2.ByteCounter;
import com.torletro.spark.browse2.CancelableTask;
import com.torletro.util.MediaUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

class PartUploader extends CancelableTask
        implements PartTask, Comparable {

    /**
     * runningParts is a ConcurrentSkipListSet, which treats parts that compare equal as one
     * element, so parts are told apart only by their upload URL; two parts with the same URL would
     * collapse into one entry.
     */
    @Override
    public int compareTo(final Object other) {
        PartUploader p = (PartUploader) other;
        return url.compareTo(p.url);
    }

    /**
     * 1-based index taken from the owner's pending set; it is the value re-queued and reported on
     * failure.
     */
    private final int partIndex;
    private final String url;
    private final File file;
    /**
     * The part covers length bytes of file starting at offset, as computed by the owner's
     * dispatchPart.
     */
    private final long offset;
    private final long length;
    private final CloudFileListener callback;
    final UploadTask owner;
    private StartMode mode = null;
    /**
     * Set at the start of run() so log lines from concurrent parts can be told apart.
     */
    private long threadId;

    private final String TAG = PartUploader.class.getSimpleName();

    /**
     * Per-part counter whose base is the part length; it is handed to the listener after each
     * buffer is written.
     */
    private final ByteCounter progress = new ByteCounter();

    PartUploader(final UploadTask owner_, final int index
            , final String url_
            , final File file
            , final long offset, final long length
            , final CloudFileListener watch) {
        owner = owner_;

        this.partIndex = index;
        this.url = url_;
        this.file = file;
        this.offset = offset;
        this.length = length;
        this.callback = watch;

        this.progress.base = length;
    }

    /**
     * Streams the part's bytes to the URL and checks the server's ETag against the local MD5. Any
     * exception, including a hash mismatch, first takes back this attempt's progress and is then
     * rethrown.
     */
    private void uploadPart(final InputStream inputStream)
            throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = null;
        String localMD5 = null;
        String remoteMD5 = null;
        // Bytes written in this attempt; the same amount is taken back if the attempt fails.
        long total = 0;

        try {
            Log.v(TAG, "TID[" + threadId + "] uploadPart");

            URL url_ = new URL(this.url);
            connection = (HttpURLConnection) url_.openConnection();

            // Allow Outputs
            connection.setRequestMethod("PUT");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "");
            // The body is streamed with a fixed declared size instead of being buffered, so the
            // loop below has to send exactly length bytes.
            connection.setFixedLengthStreamingMode((int) length);

            connection.setRequestProperty("Connection", "close");

            Log.v(TAG, "TID[" + threadId + "] > " + url);
            connection.connect();
            Log.v(TAG, "TID[" + threadId + "] > connect successfully");

            OutputStream output = connection.getOutputStream();

            // Each attempt reads from the start of the file, so the stream is moved to this part's
            // first byte.
            if (this.offset > 0) {
                Log.i(TAG, "TID[" + threadId + "] > skip to position: " + this.offset);
                inputStream.skip(this.offset);
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");

            final int bufferSize = 256 * 1024;
            byte[] buffer = new byte[bufferSize];

            // Checked before every buffer, so a cancel stops the transfer between writes.
            while (!cancelled.get()) {
                if (total >= this.length) {
                    Log.v(TAG, "TID[" + threadId + "] > reach the end of this uploading fragment");
                    break;
                }

                int read = inputStream.read(buffer);
                if (read < 0) {
                    Log.v(TAG, "TID[" + threadId + "] > to the end of file");
                    break;
                } else if (total + read > this.length) {
                    Log.v(TAG, "TID[" + threadId + "] > adjust read size from " +
                        read + " to " + (this.length - total));
                    read = (int) (this.length - total);
                }

                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);

                total += read;
                progress.addBytes(read);
                callback.notifyProgress(progress);
            }

            Log.v(TAG, "TID[" + threadId + "] > total: " + total);

            output.flush();
            output.close();

            localMD5 = MediaUtils.toHexString(digest.digest());
            Log.v(TAG, "TID[" + threadId + "] > local MD5: " + " " + localMD5);

            int response = connection.getResponseCode();

            // Only a 200 reply yields a server hash, taken from the ETag with its surrounding
            // quote characters removed and upper-cased. Any other reply, or a missing ETag, leaves
            // remoteMD5 null and fails the comparison below.
            if (response == HttpURLConnection.HTTP_OK) {
                String tag = connection.getHeaderField("ETag");
                if (!TextUtils.isEmpty(tag) && tag.length() > 2) {
                    remoteMD5 = tag.substring(1, tag.length() - 1)
                            .toUpperCase(Locale.US);
                    Log.i(TAG, "TID[" + threadId + "] > server MD5: " + remoteMD5);
                }
            }

            // A mismatch makes the caller upload the part again
            if (!TextUtils.equals(localMD5, remoteMD5)) {
                throw new IllegalStateException("MD5 is inconsistent");
            }
        } catch (Exception e) {
            // Roll back the progress of this part and rethrow
            progress.addBytes(-total);
            callback.notifyProgress(progress);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();

                Log.v(TAG, "TID[" + threadId + "] > disconnected");
            }
        }
    }

    /**
     * Opens a new stream for each attempt, which is what lets a retry send the part again from its
     * offset. Throws InterruptedException if the part is cancelled before starting or by the time
     * the upload returns, so a cancelled part is never reported as complete.
     */
    private void uploadFromFile()
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        if (cancelled.get())
            throw new InterruptedException();

        FileInputStream inputStream = null;
        BufferedInputStream in = null;
        try {
            inputStream = new FileInputStream(file);

            in = new BufferedInputStream(inputStream);
            uploadPart(in);
            // The explicit closes let close errors surface; the quiet closes in finally matter
            // only when uploadPart threw.
            in.close();
            inputStream.close();
        } finally {
            MediaUtils.closeQuietly(in);
            MediaUtils.closeQuietly(inputStream);
        }

		/*
         * Finished or cancelled
		 */
        if (cancelled.get())
            throw new InterruptedException();
    }

    @Override
    public void run() {
        try {
            threadId = Thread.currentThread().getId();

            Log.v(TAG, "TID[" + threadId + "] FileUpload: " + file.getPath());
            Log.v(TAG, "TID[" + threadId + "] PartUpload: "
                + offset + " ~ " + (offset + length - 1)
                + ", size:" + length
                + ", length:" + file.length());

            // An MD5 mismatch earns one more upload of this part; a failure of that second attempt
            // goes to the outer handler.
            try {
                uploadFromFile();
            } catch (IllegalStateException e) {
                if (e.getMessage() == "MD5 is inconsistent") {
                    Log.i(TAG, "TID[" + threadId + "] Retry cause of inconsistant MD5");
                    uploadFromFile();
                }
            }

            // Inform owner the part completed
            callback.notifyComplete(null);
        } catch (Exception e) {
            Log.e(TAG, "TID[" + threadId + "] uploadPart failed: #" + partIndex, e);

            // A cancelled part is not queued again; otherwise its index returns to pendingParts,
            // where a later dispatch can pick it up.
            if (!cancelled.get()) {
                owner.pendingParts.add(partIndex);
            }
            // Reported in both cases so the owner can count the failure against this index.
            callback.notifyError(new PartFailure(partIndex, e));
        } finally {
            // Do not keep any failure or completed part
            owner.runningParts.remove(this);
        }
    }
}
