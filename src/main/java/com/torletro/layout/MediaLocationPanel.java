/*
 * Drives a side panel that lists media locations (local device, cloud drive, home media) and four
 * status rows for manual and automatic downloads and uploads. The panel observes the
 * DownloadManager and UploadManager: update() unpacks each event, may raise a one-time error
 * dialog, then posts UI work that writes into a ListState holder and rebinds the matching row
 * through a refresh method. activate() caches the location buttons, applies the highlight, wires
 * click handlers that forward to a PlaybackCallback, and registers as observer. deactivate() and
 * release() unregister, and release() also drops the cached views and the CloudManager.
 */
package com.torletro.layout;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torletro.media.MediaSource;
import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadEvent;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.download.DownloadProgress;
import com.torletro.spark.upload.StartMode;
import com.torletro.spark.upload.UploadEvent;
import com.torletro.spark.upload.UploadManager;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.widget.DialogBridge;
import com.torletro.widget.SingleLineTextView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller for the media-location side panel; it is an Observer so the transfer managers can
 * push progress events to it between activate() and deactivate().
 */
public class MediaLocationPanel extends BaseController implements Observer {
    private static final String TAG = MediaLocationPanel.class.getSimpleName();
    private View btnCLCloud;
    private View btnRefreshLocalDevice;
    private View btnRefreshCLCloud;
    private View btnRefreshHomeMedia;
    private View btnLocalDevice;
    private View btnHomeMedia;
    /**
     * Set by setIsInSidePanel; the local-device and cloud buttons ignore clicks unless this is
     * true.
     */
    boolean inSidePanel = false;
    /**
     * Receives every click and progress callback from this panel; while null, clicks on rows and
     * buttons do nothing.
     */
    PlaybackCallback sidePanelListener = null;
    /**
     * Acquired in the constructor and released in release(), after which it is null, so cloud
     * clicks must not happen after release.
     */
    CloudManager cloudManager = null;

    /**
     * Location whose button is drawn selected and bold with its refresh button shown; defaults to
     * the local device.
     */
    private MediaSource highlightLocation = MediaSource.Local;

    /**
     * Acquires the CloudManager up front because the cloud button's click handler needs it for
     * sign-in checks.
     */
    public MediaLocationPanel(HufHost host) {
        super(host, PageType.SidePanel);
        this.cloudManager = CloudManager.acquire(host);
    }

    /**
     * Unregisters from both managers before the base release, then nulls the cached buttons so any
     * later updateHighlight call skips all three blocks.
     */
    @Override
    public void release() {
        Log.v(TAG, "release");
        removeObservers();
        super.release();
        cloudManager.release();
        cloudManager = null;
        btnHomeMedia = null;
        btnCLCloud = null;
        btnLocalDevice = null;
        btnRefreshHomeMedia = null;
        btnRefreshCLCloud = null;
        btnRefreshLocalDevice = null;
    }

    /**
     * Stores the callback without touching views, so it can be set before or after activate().
     */
    public void setSidePanelListener(PlaybackCallback listener) {
        sidePanelListener = listener;
    }

    /**
     * Stores the location and repaints at once; before activate() has cached the buttons the
     * repaint does nothing, and activate() applies the stored value later.
     */
    public void setHighlightMediaLocation(MediaSource location) {
        this.highlightLocation = location;
        updateHighlight();
    }

    public void setIsInSidePanel(boolean inside) {
        this.inSidePanel = inside;
    }

    @Override
    public void preConfigChanged() {
    }

    @Override
    public void postConfigChanged() { }

    /**
     * Uses -1 as the "no custom background" marker: a missing preferences object or a stored -1
     * falls back to the default side-panel drawable.
     */
    @Override
    public int getBGDrawable() {
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        int mediaLocationBG_ID = -1;
        if (pref!= null) {
            mediaLocationBG_ID = pref.getBackgroundID();
        }
        if (mediaLocationBG_ID == -1) {
            mediaLocationBG_ID = R.drawable.medialocation_bg;
        }
        return mediaLocationBG_ID;
    }

    /**
     * Each of the three location buttons is handled on its own and only if cached, and each block
     * assumes its refresh button was found alongside it. Example: with highlightLocation set to
     * the cloud drive, the local and home buttons are deselected with their refresh buttons GONE
     * and normal text, while the cloud button is selected, its refresh button is VISIBLE and its
     * label is bold.
     */
    private void updateHighlight() {
        if (btnLocalDevice != null) {
            final boolean selected = highlightLocation == MediaSource.Local;
            btnLocalDevice.setSelected(selected);
            if (selected) {
                btnRefreshLocalDevice.setVisibility(View.VISIBLE);
            } else {
                btnRefreshLocalDevice.setVisibility(View.GONE);
            }
            ((SingleLineTextView) btnLocalDevice.findViewById(R.id.BtnLocalDeviceTextView)).setTypeface(null, selected?Typeface.BOLD:Typeface.NORMAL);
        }
        if (btnHomeMedia != null) {
            final boolean selected = highlightLocation == MediaSource.DLNA_DMS;
            btnHomeMedia.setSelected(selected);
            if (selected) {
                btnRefreshHomeMedia.setVisibility(View.VISIBLE);
            } else {
                btnRefreshHomeMedia.setVisibility(View.GONE);
            }

            ((SingleLineTextView) btnHomeMedia.findViewById(R.id.BtnHomeMediaTextView)).setTypeface(null, selected?Typeface.BOLD:Typeface.NORMAL);
        }
        if (btnCLCloud != null) {
            final boolean selected = highlightLocation == MediaSource.CL_Cloud;
            btnCLCloud.setSelected(selected);
            if (selected) {
                btnRefreshCLCloud.setVisibility(View.VISIBLE);
            } else {
                btnRefreshCLCloud.setVisibility(View.GONE);
            }

            ((SingleLineTextView) btnCLCloud.findViewById(R.id.BtnCLCloudTextView)).setTypeface(null, selected?Typeface.BOLD:Typeface.NORMAL);
        }
    }

    /**
     * Determines what the exception is and shows a dialog for it to the user,
     * once per error type.
     */
    private ConcurrentHashMap shownErrors = new ConcurrentHashMap();

    /**
     * Needs the host's dialog bridge; without it nothing is shown or recorded. Cloud errors are
     * grouped into an ErrorType with a message, while any other exception is only logged.
     * Deduplication keys on the group, so an UNKNOWN_HOST error followed by a SOCKET_TIME_OUT
     * error shows one network dialog until a finished transfer clears shownErrors.
     */
    private void showErrorDialog(Exception e) {
        final DialogBridge dialog = (DialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
        if (dialog != null) {
            // -1 means "no message"; the dialog is shown only when a positive resource id was
            // chosen.
            int msgId = -1;
            ErrorType errType = null;
            if (e instanceof CloudException) {
                final CloudException cloudEx = (CloudException) e;
                switch (cloudEx.errorType) {
                    case UNKNOWN_HOST:
                    case CONNECTION_TIME_OUT:
                    case SOCKET_TIME_OUT:
                    case SERVICE_TEMPORARILY_UNAVAILABLE:
                        errType = ErrorType.NETWORK_ISSUE;
                        msgId = R.string.Cannot_connect_to_CL_Drive;
                        break;

                    case INVALID_ACCESS_TOKEN:
                        errType = ErrorType.ACESS_TOKEN;
                        msgId = R.string.Operation_failed_Need_sign_in;
                        break;

                    case STORAGE_EXCEEDED:
                    case UPLOAD_FAIL_STORAGE:
                        errType = ErrorType.CLOUD_STORAGE;
                        msgId = R.string.Upload_failed_run_out_of_space;
                        break;

                    case UPLOAD_FAIL_LICENSE_EXPIRED:
                        errType = ErrorType.LICENSE_EXPIRED;
                        msgId = R.string.Upload_failed_license_expired;
                        Log.d(TAG, "ErrorType: " + cloudEx.errorType);
                        break;

                    // Cloud error types not listed above are logged but leave errType null, so no
                    // dialog appears.
                    default:
                        Log.d(TAG, "ErrorType: " + cloudEx.errorType);
                        break;
                }
            } else {
                Log.d(TAG, "ErrorException", e);
            }

            // Makes the check-then-put atomic, because update() can call this from whichever
            // thread notifies the observers; two simultaneous errors of the same group therefore
            // produce one dialog.
            synchronized (shownErrors) {
                if (errType != null && msgId > 0 && ! shownErrors.containsKey(errType)) {
                    shownErrors.put(errType, Boolean.TRUE);
                    final int finalMsgId = msgId;
                    dialog.showBlockDialog(finalMsgId);
                }
            }
        }
    }

    /**
     * Copies a ListState into a status row: pageSize holds a View visibility constant, filterText
     * the label, and currentIndex the progress percent computed by update(). The text and progress
     * children are optional and skipped when absent.
     */
    private static void bindPanelState(View view, ListState state) {
        view.setVisibility(state.pageSize);
        SingleLineTextView textView = (SingleLineTextView) view.findViewById(R.id.TextViewDescriptionSidepanel);
        if (textView!= null) {
            textView.setText(state.filterText);
        }
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarSidepanel);
        if (progressBar != null) {
            progressBar.setProgress(state.currentIndex);
        }
    }

    /**
     * Written by the UI-thread runnables in update() and read by refreshAutoDownload, so the row
     * can be rebuilt from the last state whenever activate() runs.
     */
    ListState autoDownloadState = new ListState();

    /**
     * Does nothing until the root view exists; the state stays stored, so activate() later binds
     * it.
     */
    final void refreshAutoDownload() {
        View rootView = getRootView();
        if (rootView == null) return;

        View autoDownload = rootView.findViewById(R.id.BtnAutoDownload);
        if (autoDownload != null) {
            bindPanelState(autoDownload, autoDownloadState);
        }
    }

    /**
     * Last known state of the manual download row, kept between refreshes.
     */
    ListState downloadingState = new ListState();

    /**
     * Same pattern as refreshAutoDownload, for the manual download row.
     */
    final void refreshDownloading() {
        View rootView = getRootView();
        if (rootView == null) return;

        View downloading = rootView.findViewById(R.id.BtnDownloading);
        if (downloading != null) {
            bindPanelState(downloading, downloadingState);
        }
    }

    /**
     * Last known state of the automatic upload row.
     */
    ListState autoUploadState = new ListState();

    /**
     * Rebinds the automatic upload row from autoUploadState when the root view and the row both
     * exist.
     */
    final void refreshAutoUpload() {
        View rootView = getRootView();
        if (rootView == null) return;

        View autoUpload = rootView.findViewById(R.id.BtnAutoUpload);
        if (autoUpload != null) {
            bindPanelState(autoUpload, autoUploadState);
        }
    }

    /**
     * Last known state of the manual upload row.
     */
    ListState uploadingState = new ListState();

    /**
     * Rebinds the manual upload row from uploadingState when the root view and the row both exist.
     */
    final void refreshUploading() {
        View rootView = getRootView();
        if (rootView == null) return;

        View uploading = rootView.findViewById(R.id.BtnUploading);
        if (uploading != null) {
            bindPanelState(uploading, uploadingState);
        }
    }

    /**
     * Entry point for manager notifications; event fields are copied into finals on the calling
     * thread, and all view changes are posted through runOnUiThread. Events are dropped while
     * there is no host or root view.
     */
    @Override
    public void update(Observable observable, Object data) {
        final HufHost host = mHufHost;
        if (host == null) return;
        final View rootView = getRootView();
        if (rootView == null) return;

        if (observable instanceof DownloadManager) {
            // The data argument from DownloadManager is expected to be a DownloadEvent; any other
            // type fails the cast.
            final DownloadEvent event = (DownloadEvent) data;
            final DownloadMode downloadMode = event.type;
            final boolean finished = event.finished;
            final int totalCount = event.totalCount;
            final int finishedCount = event.finishedCount;
            final int failedCount = event.failedCount;
            final float progress = event.progress;
            final Exception error = event.error;

            // Negative counts discard the whole event, including any error it carries.
            if (totalCount < 0 || finishedCount < 0) return;

            // Errors are reported whether or not the event is finished, before any row update is
            // posted.
            if (error != null) {
                Log.i(TAG, "Observer.update with error", error);
                showErrorDialog(error);
            }

            // A running manual download hides the automatic row so only one download row is
            // visible.
            if (DownloadMode.MANUAL == downloadMode) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            autoDownloadState.pageSize = View.GONE;
                            refreshAutoDownload();
                            downloadingState.pageSize = View.VISIBLE;
                            // For example, finishedCount 2, totalCount 5 and progress 0.4 give the
                            // label "Downloading (2/5)" and a progress value of 40.
                            downloadingState.filterText = host.getString(R.string.Downloading) + " (" + finishedCount + "/" + totalCount+ ")";
                            downloadingState.currentIndex = (int)(progress * 100.0);
                            refreshDownloading();
                        }
                        else {
                            // Clearing the seen errors at the end of a batch lets the next batch
                            // show the same error groups again.
                            shownErrors.clear();

                            downloadingState.pageSize = View.GONE;
                            refreshDownloading();
                            // With no failures, an InterruptedException in the final event means
                            // the batch was cancelled, so the cancelled toast replaces the
                            // completed one.
                            if (failedCount == 0) {
                                if(error != null && error instanceof InterruptedException)
                                    Toast.makeText(host, host.getString(R.string.Download_cancelled), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(host, host.getString(R.string.Downloading_Completed_), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(host, host.getString(R.string.Download_complete_with_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The listener hears about every manual event, both progress and finish,
                        // with progress scaled to 0–100.
                        if (sidePanelListener!=null) {
                            sidePanelListener.onBufferAnimated(totalCount, finishedCount, progress*100.0, finished);
                        }
                    }
                }) ;
            }
            else if (DownloadMode.AUTO == downloadMode) {
                // Visibility is read on the calling thread, so a manual-row change still queued on
                // the UI thread is not yet seen here.
                if (rootView.findViewById(R.id.BtnDownloading).getVisibility() == View.VISIBLE) {
                    // Skip the auto download events
                    // since the manual download list is already displayed.
                    return;
                }

                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            autoDownloadState.pageSize = View.VISIBLE;
                            autoDownloadState.filterText = host.getString(R.string.Playlist_Syncing) + " (" + finishedCount + "/" + totalCount+ ")";
                            autoDownloadState.currentIndex = (int)(100.0 * progress);
                            refreshAutoDownload();
                        }
                        else {
                            shownErrors.clear();

                            autoDownloadState.pageSize = View.GONE;
                            refreshAutoDownload();
                        }
                    }
                });
            }
        }
        else if (observable instanceof UploadManager) {
            final UploadEvent event = (UploadEvent) data;
            final StartMode startMode = event.type;
            final boolean success = event.success;
            final int doneCount = event.doneCount;
            final int totalCount = event.totalCount;
            final int failedCount = event.failedCount;
            final float progress = event.progress;
            final Exception error = event.error;

            // Negative counts drop the upload event, including its error.
            if (doneCount < 0 || totalCount < 0) return;

            if (error != null) {
                Log.i(TAG, "Observer.update with error", error);
                showErrorDialog(error);
            }

            // A manual upload in progress hides the automatic upload row, as on the download side.
            if (StartMode.MANUAL == startMode) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            autoUploadState.pageSize = View.GONE;
                            refreshAutoUpload();

                            uploadingState.pageSize = View.VISIBLE;
                            uploadingState.filterText = host.getString(R.string.Uploading) + " (" + totalCount + "/" + doneCount + ")";
                            uploadingState.currentIndex = (int) (progress * 100.0);
                            refreshUploading();
                        }
                        else {
                            // Resets error deduplication once the manual upload batch ends.
                            shownErrors.clear();

                            uploadingState.pageSize = View.GONE;
                            refreshUploading();

                            // With no failures, an InterruptedException in the final event selects
                            // the cancelled toast instead of the completed one.
                            if (failedCount == 0) {
                                if(error != null && error instanceof InterruptedException)
                                    Toast.makeText(host, host.getString(R.string.Upload_cancelled), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(host, host.getString(R.string.Upload_complete), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(host, host.getString(R.string.Upload_complete_with_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Passes doneCount first and totalCount second, with progress scaled to
                        // 0–100 and the success flag.
                        if (sidePanelListener!=null) {
                            sidePanelListener.onProgressAnimated(doneCount, totalCount, progress*100.0, success);
                        }
                    }
                });
            }
            else {
                // Any start mode other than MANUAL is treated as automatic, and it is ignored
                // while the manual upload row is showing.
                if (rootView.findViewById(R.id.BtnUploading).getVisibility() == View.VISIBLE) {
                    // Skip the auto upload events
                    // since the manual upload list is already displayed.
                    return;
                }

                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            autoUploadState.pageSize = View.VISIBLE;
                            autoUploadState.filterText = host.getString(R.string.Camera_Uploading) + " (" + totalCount + "/" + doneCount + ")";
                            autoUploadState.currentIndex = (int) (100.0 * progress);
                            refreshAutoUpload();
                        }
                        else {
                            // Ends the automatic upload display and lets the same error groups be
                            // shown again.
                            shownErrors.clear();

                            autoUploadState.pageSize = View.GONE;
                            refreshAutoUpload();
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebinds the four status rows from their stored states first, so they show the last known
     * progress even when the location views below cannot be wired.
     */
    @Override
    public void activate() {
        refreshAutoDownload();
        refreshDownloading();
        refreshAutoUpload();
        refreshUploading();

        final View rootView = getRootView();
        // Views are wired only when both a root view and a HufPalCore are available, but observer
        // registration at the end runs in every case.
        final HufHost host = rootView != null ? mHufHost : null;
        final HufPalCore hufPalCore = host != null ? host.getHufPalCore() : null;
        if (rootView != null && hufPalCore != null) {
            btnLocalDevice = rootView.findViewById(R.id.BtnLocalDevice);
            btnCLCloud = rootView.findViewById(R.id.BtnCLCloud);
            btnHomeMedia = rootView.findViewById(R.id.BtnHomeMedia);
            btnRefreshLocalDevice = rootView.findViewById(R.id.BtnRefreshLocalDevice);
            btnRefreshCLCloud = rootView.findViewById(R.id.BtnRefreshCLCloud);
            btnRefreshHomeMedia = rootView.findViewById(R.id.BtnRefreshHomeMedia);

            updateHighlight();

            // Selecting the local device is reported as onStart, and only while the panel is in
            // side-panel mode.
            btnLocalDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inSidePanel && sidePanelListener != null) {
                        sidePanelListener.onStart();
                    }
                }
            });

            // The cloud button is shown and wired only when the core enables the cloud drive;
            // otherwise it is hidden and left without a handler.
            if (hufPalCore.isEnableCLCloud()) {
                btnCLCloud.setVisibility(View.VISIBLE);
                btnCLCloud.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inSidePanel) {
                            // The success result is read as a CloudException: API_UNSUPPORTED
                            // shows a deprecation dialog and stops there. Any other result
                            // installs a post-sign-in worker and then starts sign-in, so the
                            // worker is in place before sign-in can complete.
                            cloudManager.checkSignedIn(true, new ResultCallback2() {
                                @Override
                                public void onSuccess(Object result) {
                                    CloudException cloudException = (CloudException)result;
                                    if (cloudException != null && cloudException.errorType == CloudError.API_UNSUPPORTED) {
                                        final HufHost host = mHufHost;
                                        if (host != null) {
                                            final DialogBridge dialog = (DialogBridge) host.getJavaScriptInterface("HUFPALWIDGET");
                                            if (dialog != null) {
                                                dialog.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                                            }
                                        }
                                    } else {
                                        LayoutManager manager = getLayoutManager();
                                        if (manager != null) {
                                            // After sign-in, the worker reports onStop on the UI
                                            // thread, because the layout manager may run it off
                                            // the UI thread.
                                            manager.setPostSignInWorker(new Runnable() {
                                                @Override
                                                public void run () {
                                                    final HufHost host = mHufHost;
                                                    if (host != null) {
                                                        host.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (sidePanelListener!=null)
                                                                    sidePanelListener.onStop();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                        cloudManager.signIn(mHufHost);
                                    }
                                }

                                @Override
                                public void onError(Object cloudException) {
                                    final HufHost host = mHufHost;
                                    if (host != null) {
                                        host.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (sidePanelListener!=null)
                                                    sidePanelListener.onStop();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
            else {
                btnCLCloud.setVisibility(View.GONE);
            }

            // The home-media button is shown and wired only when the core enables DMC; its click
            // is reported as onPause.
            if (hufPalCore.isEnabledDMC()) {
                btnHomeMedia.setVisibility(View.VISIBLE);
                btnHomeMedia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (inSidePanel && sidePanelListener != null) {
                            sidePanelListener.onPause();
                        }
                    }
                });
            }
            else {
                btnHomeMedia.setVisibility(View.GONE);
            }

            // Set the click handler
            rootView.findViewById(R.id.BtnUploading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the manual upload progress from the manager's service. A missing
                    // service yields zeros, and a total of 0 suppresses the callback, so nothing
                    // is reported when no upload is queued.
                    if (sidePanelListener != null) {
                        final UploadManager manager = UploadManager.getInstance(mHufHost);
                        final int total = manager.service == null ? 0 : manager.service.getProgress(StartMode.MANUAL).getTotal();
                        final int completed = manager.service == null ? 0 : manager.service.getProgress(StartMode.MANUAL).getCompleted();
                        final float speed = manager.service == null ? 0.0f : manager.service.getProgress(StartMode.MANUAL).getSpeed();
                        if (total != 0)
                            sidePanelListener.onProgress(total, completed, 100.0 * speed);
                    }
                }
            });

            // INVISIBLE hides the cancel buttons on the automatic rows while keeping their layout
            // space, so the rows line up with the manual ones.
            rootView.findViewById(R.id.BtnAutoUpload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.BtnAutoDownload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
            // Cancelling here stops only MANUAL uploads; automatic uploads keep running.
            rootView.findViewById(R.id.BtnUploading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sidePanelListener != null) {
                        final UploadManager manager = UploadManager.getInstance(mHufHost);
                        if (manager != null) {
                            manager.cancelUploads(StartMode.MANUAL);
                        }
                    }
                }
            });

            // Set on click listener
            rootView.findViewById(R.id.BtnDownloading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each getProgress call is null-checked on its own, so a missing service or
                    // progress leaves that value at 0. The manager is released before the
                    // callback, and a total of 0 suppresses the callback.
                    if (sidePanelListener != null) {
                        int total = 0, completed = 0;
                        float speed = 0.0f;
                        final DownloadManager downloader = DownloadManager.getInstance();
                        DownloadProgress progress = downloader.service != null ? downloader.service.getProgress(DownloadMode.MANUAL) : null;
                        if (progress != null) {
                            total = progress.getTotal();
                        }
                        progress = downloader.service != null ? downloader.service.getProgress(DownloadMode.MANUAL) : null;
                        if (progress != null) {
                            completed = progress.getCompleted();
                        }
                        progress = downloader.service != null ? downloader.service.getProgress(DownloadMode.MANUAL) : null;
                        if (progress != null) {
                            speed = progress.getSpeed();
                        }
                        downloader.release();
                        if (total != 0)
                            sidePanelListener.onBuffer(total, completed, 100.0 * speed);
                    }
                }
            });
            // Cancels only MANUAL downloads, then releases the manager obtained for this click.
            rootView.findViewById(R.id.BtnDownloading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sidePanelListener != null) {
                        final DownloadManager downloader = DownloadManager.getInstance();
                        if (downloader != null) {
                            downloader.cancelAll(DownloadMode.MANUAL);
                            downloader.release();
                        }
                    }
                }
            });

            // All three refresh buttons report the same onResume, so the listener must use the
            // highlighted location to tell them apart.
            rootView.findViewById(R.id.BtnRefreshLocalDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sidePanelListener != null) {
                        sidePanelListener.onResume();
                    }
                }
            });
            rootView.findViewById(R.id.BtnRefreshCLCloud).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sidePanelListener != null) {
                        sidePanelListener.onResume();
                    }
                }
            });
            rootView.findViewById(R.id.BtnRefreshHomeMedia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sidePanelListener != null) {
                        sidePanelListener.onResume();
                    }
                }
            });
            // The about button is reported as onEnd.
            rootView.findViewById(R.id.ImageButtonAbout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sidePanelListener != null) {
                        sidePanelListener.onEnd();
                    }
                }
            });
        }

        // Registers with the download manager and then calls release on it, the same
        // getInstance/release pairing used in every other place this file touches DownloadManager.
        DownloadManager downloader = DownloadManager.getInstance();
        downloader.addObserver(this);
        downloader.release();

        // Registers with the upload manager so upload events reach update().
        final UploadManager manager = UploadManager.getInstance(mHufHost);
        manager.addObserver(this);
    }

    /**
     * Stops event delivery while the panel is inactive; the ListState values stay as last written
     * and are rebound on the next activate().
     */
    @Override
    public void deactivate() {
        removeObservers();
    }

    /**
     * Mirrors the registration in activate(); it is also called from release(), so running it
     * twice just removes an observer that is already gone.
     */
    private void removeObservers() {
        DownloadManager downloader = DownloadManager.getInstance();
        downloader.deleteObserver(this);
        downloader.release();

        final UploadManager manager = UploadManager.getInstance(mHufHost);
        manager.deleteObserver(this);
    }
}
