/*
 * Observes the download and upload managers and turns their progress events into user feedback.
 * Each event may raise a blocking error dialog, shown at most once per error category for the life
 * of the observer, whatever the event's mode. Only manually started transfers also get a
 * completion toast and a call to the registered TransferListener, both posted to the host's UI
 * thread. Events with a negative total or finished count are dropped before any of this.
 */
package com.torletro.spark.download;

import android.util.Log;
import android.widget.Toast;

import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudException;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.upload.StartMode;
import com.torletro.spark.upload.UploadEvent;
import com.torletro.spark.upload.UploadManager;
import com.torletro.widget.DialogBridge;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadObserver implements Observer {
    private static final String TAG = DownloadObserver.class.getSimpleName();
    /**
     * Process-wide singleton; the host passed on the first getInstance call is kept, and hosts
     * passed later are ignored.
     */
    private static DownloadObserver instance = null;
    private HufHost host;
    /**
     * Read on the UI thread when each posted update runs, not when the event arrives, so it can be
     * set or cleared between the two.
     */
    public TransferListener listener = null;
    /**
     * Keyed by ErrorCategory; entries are only ever added, which is what limits each category to
     * one dialog.
     */
    private ConcurrentHashMap reportedErrors = new ConcurrentHashMap<>();

    private DownloadObserver(HufHost host) {
        this.host = host;
    }

    public static DownloadObserver getInstance(HufHost host) {
        if (instance == null) {
            instance = new DownloadObserver(host);
        }
        return instance;
    }

    /**
     * Called on the notifying thread; the observable's class decides whether emitObject is read as
     * a DownloadEvent or an UploadEvent, and any other observable is ignored.
     */
    public void update(Observable obj, Object emitObject) {
        // Without a host there is no context for toasts or dialogs, so the event is ignored.
        if (host == null) return;

        boolean finished = false;
        int totalCount = 0;
        int finishedCount = 0;
        int failedCount = 0;
        float progress = 0;
        Exception error = null;

        //Check for download event
        if (obj instanceof DownloadManager) {
            DownloadEvent evt = (DownloadEvent) emitObject;
            DownloadMode type = evt.type;
            finished = evt.finished;
            totalCount = evt.totalCount;
            finishedCount = evt.finishedCount;
            failedCount = evt.failedCount;
            progress = evt.progress;
            error = evt.error;

            // A negative count drops the whole event, including its error dialog.
            if (totalCount < 0 || finishedCount < 0) return;

            if (error != null) {
                // pop up error dialog for warning user
                Log.i(TAG, "Observer.update with error", error);
                showErrorDialog(error);
            }

            // Events from other modes stop after the error dialog: no toast and no listener call.
            if (DownloadMode.MANUAL == type) {
                // run callback and toast message on UI thread
                final boolean finished2 = finished;
                // The locals above are reassigned, so they are not effectively final; these copies
                // are what the Runnable captures.
                final int totalCount2 = totalCount;
                final int finishedCount2 = finishedCount;
                final int failedCount2 = failedCount;
                final float progress2 = progress;
                final Exception error2 = error;

                host.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Toasts appear only for finished events: zero failures gives the
                        // cancelled text for an InterruptedException and the completed text
                        // otherwise, while any failure, say failedCount 1 with no error, gives the
                        // with-error text.
                        if (finished2) {
                            if (failedCount2 == 0) {   //failed count is zero, so it performs normally
                                if (error2 != null && error2 instanceof InterruptedException) {
                                    Toast.makeText(host, host.getString(R.string.Download_cancelled), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(host, host.getString(R.string.Downloading_Completed_), Toast.LENGTH_SHORT).show();
                                }
                            } else {    //failed count is not zero, so some items run into error
                                Toast.makeText(host, host.getString(R.string.Download_complete_with_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        //call listener if not null
                        if (listener != null) {
                            // Progress arrives as a fraction and is passed as a percentage, so
                            // 0.42 becomes about 42.0.
                            listener.onDownloadProgress(totalCount2, finishedCount2, progress2 * 100.0, finished2);
                        }
                    }
                });
            }

            //Check for upload event
        } else if (obj instanceof UploadManager) {
            // The upload event's success flag is used as finished, and doneCount as the finished
            // count.
            UploadEvent evt = (UploadEvent) emitObject;
            StartMode type = evt.type;
            finished = evt.success;
            finishedCount = evt.doneCount;
            totalCount = evt.totalCount;
            failedCount = evt.failedCount;
            progress = evt.progress;
            error = evt.error;

            if (finishedCount < 0 || totalCount < 0) return;

            if (error != null) {
                // pop up error dialog for warning user
                Log.i(TAG, "Observer.update with error", error);
                showErrorDialog(error);
            }

            if (StartMode.MANUAL == type) {
                // run callback and toast message on UI thread
                final boolean finished2 = finished;
                final int doneCount2 = finishedCount;
                final int totalCount2 = totalCount;
                final int failedCount2 = failedCount;
                final float progress2 = progress;
                final Exception error2 = error;

                host.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (finished2) {
                            if (failedCount2 == 0) {   //failed count is zero, so it performs normally
                                if (error2 != null && error2 instanceof InterruptedException) {
                                    Toast.makeText(host, host.getString(R.string.Upload_cancelled), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(host, host.getString(R.string.Upload_complete), Toast.LENGTH_SHORT).show();
                                }
                            } else {    //failed count is not zero, so some items run into error
                                Toast.makeText(host, host.getString(R.string.Upload_complete_with_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        //call listener if not null
                        if (listener != null) {
                            listener.onUploadProgress(doneCount2, totalCount2, progress2 * 100.0, finished2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps known CloudException types to a message and category and shows a blocking dialog
     * through the host's HUFPALWIDGET JavaScript interface; when that interface is absent nothing
     * is shown or logged.
     */
    private void showErrorDialog(Exception error) {
        DialogBridge dialogBridge = (DialogBridge) host.getJavaScriptInterface("HUFPALWIDGET");
        if (dialogBridge != null) {
            int messageID = -1;
            ErrorCategory category = null;
            // Only the CloudException types listed below get a category; other cloud errors and
            // any other exception are logged and never produce a dialog.
            if (error instanceof CloudException) {
                CloudException cloudEx = (CloudException) error;
                switch (cloudEx.errorType) {
                    case UPLOAD_FAIL_LICENSE_EXPIRED:
                        messageID = R.string.Upload_failed_license_expired;
                        category = ErrorCategory.LICENSE_EXPIRED;
                        Log.d(TAG, "ErrorType: " + cloudEx.errorType);
                        break;
                    // Storage failures on upload and exceeded quota share CLOUD_STORAGE, so
                    // whichever arrives first is the only one shown.
                    case UPLOAD_FAIL_STORAGE:
                        // fall through
                    case STORAGE_EXCEEDED:
                        messageID = R.string.Upload_failed_run_out_of_space;
                        category = ErrorCategory.CLOUD_STORAGE;
                        break;
                    case INVALID_ACCESS_TOKEN:
                        messageID = R.string.Operation_failed_Need_sign_in;
                        category = ErrorCategory.ACESS_TOKEN;
                        break;
                    case UNKNOWN_HOST:
                        // fall through
                    case CONNECTION_TIME_OUT:
                        // fall through
                    case SOCKET_TIME_OUT:
                        // fall through
                    case SERVICE_TEMPORARILY_UNAVAILABLE:
                        messageID = R.string.Cannot_connect_to_CL_Drive;
                        category = ErrorCategory.NETWORK_ISSUE;
                        break;
                    default:
                        Log.d(TAG, "ErrorType: " + cloudEx.errorType);
                        break;
                }
            } else {
                Log.d(TAG, "ErrorException", error);
            }
            // prevent the same error message from showing repeatedly
            synchronized (reportedErrors) {
                // Check and put happen under one lock so two threads reporting the same category
                // cannot both pass; for example a first INVALID_ACCESS_TOKEN shows the sign-in
                // dialog and every later one is skipped.
                if (category != null && messageID > 0 && !reportedErrors.containsKey(category)) {
                    reportedErrors.put(category, Boolean.TRUE);
                    dialogBridge.showBlockDialog(messageID);
                }
            }
        }
    }
}
