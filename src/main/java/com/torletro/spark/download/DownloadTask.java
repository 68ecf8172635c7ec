/*
 * Downloads one URL into a target file and reports progress and outcome to a listener. The body
 * goes into a ".tmp" sibling first, and a Range header resumes from any bytes already there. A
 * static set of file paths, guarded by its own lock, stops two tasks writing the same target at
 * once. run must be called after url and fileName are set; it picks the thread priority and
 * supplies a default HTTP client, then doDownload does the transfer. When the task is resumable, a
 * finished temp file goes through handleTwoPass, which splits a trailing log off the media and
 * replays its seek and write records into the media before the rename.
 */
package com.torletro.spark.download;

import android.os.Process;
import android.util.Log;

import com.torletro.util.HttpClientFactory;
import com.torletro.util.Logger;
import com.torletro.util.MediaUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.browse2.CancelableTask;

public class DownloadTask extends CancelableTask implements DownloadTask2 {
    private static final String TAG = DownloadTask.class.getSimpleName();
    /**
     * Target file paths currently claimed by any DownloadTask instance in the process; every read
     * or change happens inside synchronized on this set.
     */
    protected static Set downloadingFiles = new HashSet();
    protected DownloadListener listener;
    protected String remark;
    protected String url, fileName, description;
    /**
     * status holds the code last passed to notifyStatus (99 until the first call); resultCode
     * holds the failure code of the most recent doDownload run, 0 meaning none.
     */
    protected int resultCode, status, attemptCount, percent;
    protected long downloadedBytes, contentLength, expectedSize;
    protected DownloadMediaType state;
    protected HttpClient httpClient;
    protected String tempPath;
    protected final DownloadMode mode;
    protected boolean resumable;
    protected MediaItem mediaInfo;
    /**
     * Fraction of the whole file covered by the latest percent jump, e.g. 0.02 when percent moves
     * from 25 to 27.
     */
    protected float progressStep;
    /**
     * Appended to fileName to name the scratch file that handleTwoPass extracts the trailing log
     * into and deletes afterwards.
     */
    final String logSuffix;

    /**
     * Only sets defaults; url, fileName and description are not assigned here, so they must be set
     * before run is called.
     */
    protected DownloadTask(final DownloadMode mode) {
        this.listener = null;
        this.remark = null;
        this.state = DownloadMediaType.UNKNOWN;
        this.status = 99;
        this.resultCode = 0;
        this.contentLength = 0L;
        this.expectedSize = 0L;
        this.downloadedBytes = 0L;
        this.attemptCount = 0;
        this.tempPath = null;
        this.logSuffix = ".log";
        this.resumable = false;
        this.mediaInfo = null;
        this.progressStep = 0.0f;
        this.percent = 0;
        this.mode = mode;
    }

    /**
     * Hook for building the GET; isSizeMatched uses it too, so an override changes both requests.
     */
    protected HttpUriRequest createRequest(final String url) {
        return new HttpGet(url);
    }

    /**
     * Synchronized on the task, so overlapping calls on one instance run one after the other,
     * while the static set guards against other instances with the same fileName.
     */
    private synchronized void doDownload() {
        this.resultCode = 0;
        boolean success = false;
        String remark = null;
        if (cancelled.get()) {
            this.notifyStatus(-100, "Stop downloading");
            return;
        } else if (!tryHold(this.fileName)) {
            this.resultCode = 100;
            this.notifyStatus(-100, "The file is being downloaded by another downloader!");
            return;
        } else {
            addHolding(this.fileName);
            final HttpUriRequest request = this.createRequest(this.url);
            // All bytes land in this temp file, and fileName only appears through the rename in
            // the finally block, so a partial file never sits under the final name.
            this.tempPath = this.fileName + ".tmp";
            final File tempFile = new File(this.tempPath);
            final long begin = System.currentTimeMillis();
            Logger.log("d", TAG, "Download begining " + this.description);
            Logger.log("d", TAG, "Download url:" + this.url);
            Logger.log("d", TAG, "Downloaded file name:" + this.fileName);
            InputStream is = null;
            long responseTime = 0L;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            HttpEntity httpEntity = null;
            this.downloadedBytes = 0L;
            int read;
            long requestTime = 0L;
            try {
                this.notifyStatus(100, "Preparing download");
                // The existing temp length becomes the resume point; with 1000 bytes on disk the
                // header sent is "bytes=1000-".
                if (tempFile.exists()) {
                    this.downloadedBytes = tempFile.length();
                }
                if (this.downloadedBytes > 0L) {
                    request.addHeader("Range", "bytes=" + this.downloadedBytes + "-");
                }
                this.notifyStatus(100, "Executing request");
                requestTime = System.currentTimeMillis();
                final HttpResponse response = this.httpClient.execute(request);
                responseTime = System.currentTimeMillis();
                Logger.log("w", DownloadTask.TAG, "T(request-response)=\t" + (responseTime - requestTime));
                this.notifyStatus(100, "Handling response");
                Logger.log("d", DownloadTask.TAG, response.getStatusLine().toString() + " " + this.description);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    httpEntity = response.getEntity();
                    if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                        // Takes the total after the slash: "bytes 1000-4999/5000" gives
                        // contentLength 5000, the full size rather than the remaining part.
                        final String range = response.getFirstHeader("Content-Range").getValue();
                        this.contentLength = Long.parseLong(range.substring(range.indexOf('/') + 1, range.length()));
                    } else {
                        this.contentLength = httpEntity.getContentLength();
                    }
                    // Directory creation runs under the shared lock so two tasks do not create the
                    // same parent directory at the same moment.
                    synchronized (DownloadTask.downloadingFiles) {
                        final File file = tempFile.getParentFile();
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }
                    // The file is appended only on a 206 reply while it is shorter than the total.
                    // Otherwise it is overwritten from the start, which also covers a 200 reply
                    // that ignored the Range header.
                    if (statusCode == 206 && tempFile.exists() && tempFile.length() < this.contentLength) {
                        fos = new FileOutputStream(tempFile, true);
                    } else {
                        this.downloadedBytes = 0L;
                        fos = new FileOutputStream(tempFile);
                    }
                    // The write buffer and the read buffer below are both 256 KiB (262144 bytes).
                    bos = new BufferedOutputStream(fos, 262144);
                    is = httpEntity.getContent();
                    // A caller-supplied expected size takes precedence over the server's length
                    // for the percent calculation.
                    if (this.expectedSize > 0L) {
                        this.contentLength = this.expectedSize;
                    }
                    Logger.log("d", DownloadTask.TAG, "file size:" + this.contentLength + " bytes " + this.description);
                    int lastPercent = 0;
                    final byte[] buffer = new byte[262144];
                    this.notifyStatus(101, "Downloading");
                    while (true) {
                        read = is.read(buffer);
                        // Cancellation is checked once per chunk, so a cancel stops the loop after
                        // at most one more 256 KiB read.
                        if (read < 0 || cancelled.get()) {
                            break;
                        }
                        this.downloadedBytes += read;
                        try {
                            bos.write(buffer, 0, read);
                        } catch (IOException e) {
                            // Marks a local write failure; the IOException handler keeps this code
                            // because it only sets -101 when resultCode is still 0.
                            this.resultCode = (-103);
                            throw e;
                        }
                        // downloadedBytes includes bytes resumed from disk, so 5,000,000 of
                        // 20,000,000 gives floor(25.0) = 25; a listener hears only when the
                        // integer percent changes.
                        this.percent = (int) Math.floor(this.downloadedBytes / (double) this.contentLength * 100.0);
                        if (lastPercent != this.percent) {
                            this.progressStep = (this.percent - lastPercent) / 100.0f;
                            lastPercent = this.percent;
                            this.notifyStatus(103, "Update Progress");
                            Log.v(DownloadTask.TAG, "onProgress: " + lastPercent + "% " + this.downloadedBytes + "/" + this.contentLength);
                        }
                    }
                    // A loop that ended without cancellation means the stream reached end of data,
                    // which is counted as success without comparing byte totals.
                    if (!cancelled.get()) {
                        success = true;
                        long finishTime = System.currentTimeMillis();
                        Logger.log("w", DownloadTask.TAG, "T(downloaded-response)=\t" + (finishTime - responseTime));
                    } else {
                        Logger.log("w", DownloadTask.TAG, "Interrupted: " + this.description);
                        MediaUtils.closeQuietly(fos);
                        MediaUtils.closeQuietly(bos);
                    }
                } else if (statusCode == 416) {
                    if (this.isSizeMatched()) {
                        success = true;
                    } else {
                        success = false;
                        remark = "File size is mismatched";
                        this.resultCode = (-104);
                    }
                } else if (statusCode == 406) {
                    success = false;
                    remark = response.getStatusLine().toString();
                    this.resultCode = (-101);
                    Log.e(DownloadTask.TAG, response.getStatusLine().toString());
                    tempFile.delete();
                } else {
                    success = false;
                    remark = response.getStatusLine().toString();
                    this.resultCode = (-101);
                    Log.e(DownloadTask.TAG, response.getStatusLine().toString());
                }
                // Draining the remaining body is skipped after a cancel, so a cancelled task does
                // not wait to read the rest of a large response.
                if (!cancelled.get() && httpEntity != null) {
                    try {
                        httpEntity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                MediaUtils.closeQuietly(bos);
                MediaUtils.closeQuietly(fos);
                // handleTwoPass runs after the streams are closed, so it sees the full file on
                // disk; an exception from it reaches the generic Exception handler, which sets
                // success back to false so the temp file keeps its name.
                if (success && this.isResumable()) {
                    this.handleTwoPass(tempFile);
                }
            } catch (ClientProtocolException e) {
                success = false;
                remark = e.toString();
                this.resultCode = (-101);
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (ConnectTimeoutException e) {
                success = false;
                remark = e.toString();
                this.resultCode = (-101);
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (SocketTimeoutException e) {
                success = false;
                remark = e.toString();
                this.resultCode = (-101);
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (HttpHostConnectException e) {
                success = false;
                remark = e.toString();
                this.resultCode = (-101);
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (SocketException e) {
                success = false;
                remark = e.toString();
                this.resultCode = (-101);
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (InterruptedIOException e) {
                success = false;
                remark = e.toString();
                this.resultCode = (-101);
                Logger.log("e", TAG, "java.io.InterruptedIOException " + this.description);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                remark = e.toString();
                if (this.resultCode == 0) {
                    this.resultCode = (-101);
                }
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                success = false;
                remark = e.toString();
                if (this.resultCode == 0) {
                    this.resultCode = (-101);
                }
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                remark = e.toString();
                if (this.resultCode == 0) {
                    this.resultCode = (-101);
                }
                Logger.log("e", TAG, e.getLocalizedMessage() + " " + this.description);
            } finally {
                Logger.log("d", TAG, "Release " + this.description);
                release(this.fileName);
                // Aborting the request releases the underlying connection even if the body was
                // only partly read, such as after a cancel.
                if (!request.isAborted()) {
                    request.abort();
                }
                MediaUtils.closeQuietly(bos);
                MediaUtils.closeQuietly(fos);
                // Frees pooled connections that have expired or sat idle for 90 seconds, matching
                // the 90000 ms timeouts set in run.
                this.httpClient.getConnectionManager().closeExpiredConnections();
                this.httpClient.getConnectionManager().closeIdleConnections(90000L, TimeUnit.MILLISECONDS);

                // The rename happens only here, after the streams are closed; its boolean result
                // is not checked.
                if (success) {
                    final File newFile = new File(this.fileName);
                    Logger.log("d", TAG, "Download completed, rename file " + this.tempPath + " to " + this.fileName);
                    tempFile.renameTo(newFile);
                    final long end = System.currentTimeMillis();

                    this.notifyStatus(102, "Download is completed in " + (end - begin) + " ms");
                } else if (this.cancelled.get()) {
                    this.notifyStatus(-100, "Stop downloading");
                } else {
                    this.notifyStatus(-101, (remark == null) ? "Unknown" : remark);
                }
            }
        }
    }

    /**
     * Sends a fresh request without a Range header and treats the temp file as complete when the
     * reported Content-Length equals downloadedBytes; any exception, a null entity or an unknown
     * length of -1 gives false.
     */
    private boolean isSizeMatched() {
        boolean result = false;
        final HttpUriRequest request = this.createRequest(this.url);
        HttpEntity httpEntity = null;
        try {
            final HttpResponse responseFromServer = this.httpClient.execute(request);
            httpEntity = responseFromServer.getEntity();
            if (httpEntity != null) {
                if (httpEntity.getContentLength() == this.downloadedBytes) {
                    result = true;
                } else {
                    Logger.log("e", TAG, "Remote file size = " + httpEntity.getContentLength() + ", but local file size = " + this.downloadedBytes);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } finally {
            if (httpEntity != null) {
                try {
                    httpEntity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!request.isAborted()) {
                request.abort();
            }
        }
        return result;
    }

    @Override
    public void run() {
        if (this.mode == DownloadMode.MANUAL) {
            Process.setThreadPriority(10);
        } else {
            Process.setThreadPriority(19);
        }
        // The thread name carries the URL while downloading and falls back to "Idle" afterwards,
        // which helps when reading thread dumps.
        Thread.currentThread().setName(DownloadTask.TAG + ": " + this.url);
        if (this.httpClient == null) {
            // A client injected beforehand is kept; otherwise one with 90-second connect and read
            // timeouts is created.
            this.httpClient = HttpClientFactory.createHttpClient(90000, 90000);
        }
        this.doDownload();
        Thread.currentThread().setName(DownloadTask.TAG + ": Idle");
    }

    public final String getFileName() {
        return this.fileName;
    }

    @Override
    public final void cancel() {
        Logger.log("w", TAG, "interrupt.");
        super.cancel();
    }

    public final void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public final DownloadTask setListener(final DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public final DownloadListener getListener() {
        return this.listener;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public final String getTaskId() {
        return this.description;
    }

    public final DownloadTask setState(final DownloadMediaType state) {
        this.state = state;
        return this;
    }

    public final DownloadMediaType getState() {
        return this.state;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    public final long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    /**
     * Reports under the set's lock whether some task currently holds the path.
     */
    private static boolean isDownloading(final String filePath) {
        synchronized (DownloadTask.downloadingFiles) {
            return DownloadTask.downloadingFiles.contains(filePath);
        }
    }

    /**
     * Returns true only for the first caller; a second task with the same path gets false until
     * release is called.
     */
    private static boolean tryHold(final String filePath) {
        synchronized (DownloadTask.downloadingFiles) {
            return DownloadTask.downloadingFiles.add(filePath);
        }
    }

    private static void addHolding(final String filePath) {
        synchronized (DownloadTask.downloadingFiles) {
            DownloadTask.downloadingFiles.add(filePath);
        }
    }

    /**
     * Removing a path that is not present leaves the set unchanged.
     */
    private static void release(final String s) {
        synchronized (DownloadTask.downloadingFiles) {
            DownloadTask.downloadingFiles.remove(s);
        }
    }

    public final void incrementAttempts() {
        ++this.attemptCount;
    }

    public final int getAttemptCount() {
        return this.attemptCount;
    }

    protected final void notifyCompleted(final String remark) {
        this.notifyStatus(102, remark);
    }

    /**
     * Every status, progress and completion included, reaches the listener through onFailure, so a
     * listener must branch on the status code to tell them apart.
     */
    protected final void notifyStatus(final int status, final String remark) {
        this.status = status;
        if (this.listener != null) {
            this.listener.onFailure(this, status, remark);
        }
    }

    /**
     * Synchronized like isResumable, so a flag set from another thread is seen by the downloading
     * thread.
     */
    final synchronized DownloadTask setResumable(final boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    private synchronized boolean isResumable() {
        return this.resumable;
    }

    /**
     * Expects the media file to end with an embedded log followed by a newline and the log's byte
     * count in ASCII digits. It copies the log into a separate file, truncates the media to remove
     * log and trailer, then reads the log as CRLF-terminated tags: "seek:" moves the media write
     * position and "write:" copies the bytes after the tag into the media there.
     */
    private void handleTwoPass(final File media) throws Exception {
        RandomAccessFile rafMedia = null;
        FileOutputStream log = null;
        RandomAccessFile rafLog = null;
        File logFile = null;
        long mediaSize = 0L;
        try {
            /* Get log offset and log size */
            rafMedia = new RandomAccessFile(media, "rw");
            mediaSize = media.length();
            // The trailer is read from the last 12 bytes, so a file of 12 bytes or fewer is
            // rejected.
            if (mediaSize - 12 <= 0) {
                Logger.log("e", TAG, "handleTwoPassTranscode: error, Unexpected media size:" + mediaSize);
                throw new Exception("Unexpected media size:" + mediaSize);
            }
            rafMedia.seek(mediaSize - 12);
            final byte[] endBuffer = new byte[12];
            final int nCR = rafMedia.read(endBuffer);
            int logStartIndex = -1;
            // Keeps the last newline seen, so the digits that follow it are the whole size
            // trailer.
            for (int i = 0; i < nCR; i++) {  // Find last newline character
                if (endBuffer[i] == '\n') {
                    logStartIndex = i;
                }
            }
            if (logStartIndex < 0) {
                Logger.log("e", TAG, "handleTwoPassTranscode: error, cannot find the newline character");
            }
            // Example: if the 12-byte tail ends with "\n345" and the newline sits at index 8, the
            // digits at indexes 9 to 11 parse to logSize 345.
            final int logSize = Integer.parseInt(new String(MediaUtils.copyOfRange(endBuffer, logStartIndex + 1, nCR)));
            Logger.log("d", TAG, "handleTwoPassTranscode: log size = " + logSize);
            // Continuing the example, logOffset = mediaSize - 345 - 3; the log ends just before
            // the three digit bytes, so the trailing newline counts as part of the logged size.
            final long logOffset = mediaSize - logSize - (nCR - logStartIndex - 1);

            /* Extract log info to individual file */
            logFile = new File(this.fileName + logSuffix);
            log = new FileOutputStream(logFile);
            rafMedia.seek(logOffset);
            final byte[] buffer = new byte[8192];
            int nLeft = logSize;
            int rd;
            do {
                rd = rafMedia.read(buffer);
                if (rd > 0) {
                    log.write(buffer);
                    nLeft -= rd;
                }
            } while (rd > 0 && nLeft > 0);
            log.close();
            // Cuts the media back to logOffset, dropping both the log and the size trailer, so
            // seek targets are checked against this length.
            rafMedia.setLength(logOffset);

            /* Patch log back to media file */
            rafLog = new RandomAccessFile(logFile, "r");
            rafLog.seek(0);
            // lineOffset tracks the position in the log file by hand; each read overshoots, so the
            // pointer is moved back to lineOffset after each tag and data block.
            int lineOffset = 0;
            while (lineOffset < logSize) {
                // Advances past the tag plus its CRLF; for "write:5" lineOffset grows by 7 + 2 =
                // 9.
                final String tag = readTag(rafLog);
                lineOffset += tag.length() + 2/*CRLF*/;
                rafLog.seek(lineOffset);

                /* Handle tags */
                if (tag.startsWith(seekPrefix)) {
                    final ByteCounter byteCount = parseSeekTag(tag);
                    if (byteCount == null) {
                        Logger.log("e", DownloadTask.TAG, "Un-well formatted seek info.");
                        continue;
                    } else if (byteCount.offset + byteCount.length > logOffset) {
                        Logger.log("e", DownloadTask.TAG, "Out-of-bounds: offset=" + (byteCount.offset + byteCount.length) + " mediaSize=" + logOffset);
                        continue;
                    }
                    rafMedia.seek(byteCount.offset + byteCount.length);
                } else if (tag.startsWith(writePrefix)) {
                    final RetryCounter retryCounter = parseWriteTag(tag);
                    if (retryCounter == null) {
                        Logger.log("e", DownloadTask.TAG, "Un-well formatted write info.");
                        continue;
                    } else if (retryCounter.dataSize + lineOffset > logSize) {
                        Logger.log("e", DownloadTask.TAG, "Out-of-bounds: offset=" + lineOffset + " dataSize=" + retryCounter.dataSize + " logSize=" + logSize);
                        continue;
                    }
                    int writen = 0;
                    int rd2;
                    do {
                        // Each step copies at most 8192 bytes, so a 20000-byte block takes steps
                        // of 8192, 8192 and 3616.
                        final int toWrite = ((retryCounter.dataSize - writen) > buffer.length) ? buffer.length : (retryCounter.dataSize - writen);
                        rd2 = rafLog.read(buffer);
                        if (rd2 > 0) {
                            rafMedia.write(buffer, 0, toWrite);
                            lineOffset += toWrite;
                            writen += toWrite;
                            rafLog.seek(lineOffset);
                        }
                    } while (rd2 > 0 && writen < retryCounter.dataSize);
                    // Skips the CRLF that closes the data block; for "write:5" with 5 data bytes
                    // lineOffset goes 0, 9, 14, then 16.
                    lineOffset += 2;
                    rafLog.seek(lineOffset);
                } else {
                    Logger.log("e", TAG, "handleTwoPassTranscode: unknown tag in line: " + tag);
                }
            }
        } finally {
            // The extracted log file is deleted on every path, so only the patched media remains.
            if (rafMedia != null) {
                try {
                    rafMedia.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rafLog != null) {
                try {
                    rafLog.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            MediaUtils.closeQuietly(log);
            if (logFile != null) {
                logFile.delete();
            }
        }
    }

    /**
     * These mirror the literal sizes used above: 8192 for the copy buffer, 12 for the trailer and
     * 32 for a tag read.
     */
    final int bufferSize = 8192;
    final int tailSize = 12;
    final int tagBufferSize = 32;
    final String seekPrefix = "seek:";
    final String writePrefix = "write:";

    /**
     * Reads 32 bytes and cuts at the first CRLF, so a tag and its CRLF must fit in those 32 bytes;
     * the caller repositions the file afterwards because this read moves past the tag.
     */
    private static String readTag(final RandomAccessFile randomAccessFile) {
        final byte[] buffer = new byte[32];
        int nCr = 0;
        try {
            nCr = randomAccessFile.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int endAt;
        for (endAt = 0; endAt < nCr - 1; ++endAt) {
            if (buffer[endAt] == '\r' && buffer[endAt + 1] == '\n') {
                break;
            }
        }
        final byte[] arr = MediaUtils.copyOfRange(buffer, 0, endAt);
        final String tag = new String(arr);
        Logger.log("d", DownloadTask.TAG, "tag = " + tag);
        return tag;
    }


    /**
     * Holds the byte count from a "write:" tag.
     */
    private class RetryCounter {
        int dataSize;

        private RetryCounter() {
        }
    }

    /**
     * Holds the offset and length from a "seek:" tag; only their sum is used, as the new media
     * position.
     */
    private class ByteCounter {
        long offset;
        long length;

        private ByteCounter() {
        }
    }

    /**
     * "write:512" gives dataSize 512; a tag with nothing after the prefix gives null, which the
     * caller logs and skips.
     */
    private RetryCounter parseWriteTag(final String tag) {
        if (!tag.startsWith(writePrefix)) {
            return null;
        }
        final String countStr = tag.substring(writePrefix.length(), tag.length());
        final RetryCounter result = new RetryCounter();
        if (countStr == null || countStr.length() <= 0) {
            return null;
        }
        result.dataSize = Integer.parseInt(countStr);
        return result;
    }

    /**
     * Splits on the first comma after the prefix, so "seek:100,20" gives offset 100 and length 20;
     * an empty number on either side gives null.
     */
    private ByteCounter parseSeekTag(final String tag) {
        if (!tag.startsWith(seekPrefix)) {
            return null;
        }
        final int prefixIndex = seekPrefix.length();
        final int commaIndex = tag.indexOf(',', prefixIndex);
        final String offsetStr = tag.substring(prefixIndex, commaIndex);
        final String lengthStr = tag.substring(commaIndex + 1, tag.length());
        final ByteCounter result = new ByteCounter();
        if (offsetStr == null || offsetStr.length() <= 0 || lengthStr == null || lengthStr.length() <= 0) {
            return null;
        }
        result.offset = Long.parseLong(offsetStr);
        result.length = Long.parseLong(lengthStr);
        return result;
    }

    @Override
    public final DownloadMode getDownloadMode() {
        return this.mode;
    }

    public final float getProgressStep() {
        return this.progressStep;
    }

    public final int getPercent() {
        return this.percent;
    }

    public final MediaItem getMediaInfo() {
        return this.mediaInfo;
    }
}
