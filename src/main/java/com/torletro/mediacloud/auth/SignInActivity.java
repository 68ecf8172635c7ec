/*
 * Runs a cloud sign-in flow in a web view, switching between a loading panel, a retry panel and
 * the web page through switchPageLayout. Loading first fetches the sign-in address from the cloud
 * manager, keeps it, and loads it. A 15-second timer falls back to the load-error panel if no
 * other state arrives in time. When the page title reports a login success, its second part goes
 * to the manager's authorize call. The activity then finishes with RESULT_OK, or shows an error
 * panel with the error code. A layout listener resizes the web view while the soft keyboard is up,
 * and onDestroy releases the manager, tears down the web view and cancels the timer.
 */
package com.torletro.mediacloud.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.ApplicationPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity that handles the cloud sign-in process.
 */
public class SignInActivity extends Activity {
    static final String TAG = SignInActivity.class.getSimpleName();

    // A 15 seconds timeout when loading the signInUrl
    private static final long TIMEOUT_PERIOD = 15000;
    private View topBackButton;
    View retryButton;
    View loadingLayout;
    View retryLayout;
    WebView webView;
    TextView loadingText;
    TextView retryText;
    CloudManager signInManager;
    /**
     * Filled after the first successful getSignInUrl call, so later retries load it directly;
     * onPageFinished also compares against it to tell the sign-in page apart from any other
     * finished load.
     */
    String signInUrl = null;
    /**
     * Set by every error state and cleared by LOADING and SIGNING; PAGE_LOADED checks it so a page
     * that finishes after an error panel is up does not hide that panel.
     */
    boolean showingError = false;
    /**
     * Non-null only while a load is waiting for its timeout; every switchPageLayout run cancels it
     * first, so any state change stops the pending timeout.
     */
    Timer timeoutTimer;

    /**
     * Resource ids for the panel texts, set in onCreate before the first switchPageLayout call
     * reads them.
     */
    int loadingMessageId;
    int signingMessageId;
    int loadFailedMessageId;
    int cannotConnectMessageId;
    int deprecatedMessageId;
    private int errorCodeMessageId; // "Error code"

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        Intent intent = getIntent();
        // A launch without this exact sign-in type extra (absent reads as -1) finishes at once,
        // before any view or manager is set up, so onDestroy then finds only null fields and skips
        // its cleanup.
        if (intent.getIntExtra("_intent_cse_sign_in_type_", -1) != 5203001) {
            finish();
            return;
        }

        LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Kept final because the global layout listener below measures this root view on every
        // pass.
        final View view = inflator.inflate(R.layout.activity_signin, null);

        // background
        ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
        // A missing preferences object is treated like a stored -1, and both fall back to the
        // default background drawable.
        final int backgroundID = (pref != null) ? pref.getBackgroundID() : -1;
        if (backgroundID == -1)
            view.setBackgroundResource(R.drawable.medialocation_bg);
        else
            view.setBackgroundResource(backgroundID);
        setContentView(view);

        // message text strings
        loadingMessageId = R.string.Sign_in_loading;
        signingMessageId = R.string.Signing_in_to_CL_Drive;
        loadFailedMessageId = R.string.Sign_in_load_failed_Check_connection;
        cannotConnectMessageId = R.string.Cannot_connect_to_CL_Drive;
        deprecatedMessageId = R.string.Warning_cloud_api_deprecated;
        errorCodeMessageId = R.string.Error_code_;

        // Acquired here and released in onDestroy; switchPageLayout uses it to fetch the address
        // and the title callback uses it to authorize.
        signInManager = CloudManager.acquire(this);
        webView = (WebView) view.findViewById(R.id.webViewSignInPage);

        topBackButton = view.findViewById(R.id.TopBackButton);
        if (null != topBackButton) {
            topBackButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View v) {
                    Log.v(TAG, "Back button clicked");
                    // The back button hands RESULT_CANCELED to the caller and closes the activity.
                    SignInActivity.this.setResult(Activity.RESULT_CANCELED);
                    SignInActivity.this.finish();
                }
            });
        }

        retryButton = view.findViewById(R.id.btnSignInRetry);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.v(TAG, "Retry button clicked");
                    // Retry restarts the whole LOADING path with a fresh timeout, reusing the
                    // stored address when one was already fetched.
                    switchPageLayout(PageState.LOADING, null);
                }
            });
        }
        loadingLayout = view.findViewById(R.id.layoutSignInLoading);
        retryLayout = view.findViewById(R.id.layoutSignInRetry);

        loadingText = (TextView) view.findViewById(R.id.strSignInLoading);
        retryText = (TextView) view.findViewById(R.id.strSignInRetry);

        MediaUtils.setupWebSettings(webView.getSettings());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title)
            {
                // The page signals success through its title, which must split on '&' into exactly
                // two parts with "Login Success" first; "Login Success&abc" passes abc to
                // authorize, while "Login Success&a&b" or a bare "Login Success" is ignored.
                String[] params = title.split("&");
                if (params.length > 0 && "Login Success".equals(params[0]) &&
                        params.length == 2) {
                    // Switching to SIGNING also cancels any pending load timeout before
                    // authorization starts.
                    switchPageLayout(PageState.SIGNING, null);
                    signInManager.authorize(params[1], new ResultCallback2() {
                        @Override
                        public void onError(Object param) {
                            CloudException exception = (CloudException) param;
                            // The failure's error type code is shown after the cannot-connect text
                            // in the retry panel.
                            switchPageLayout(PageState.SIGN_ERROR, exception.getErrorType().getCode());
                        }

                        @Override
                        public void onComplete(Object param) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.v(TAG, "onReceivedError");
                // A load error shows the retry panel and stops the page; the state switch also
                // cancels the timeout.
                switchPageLayout(PageState.LOAD_ERROR, null);
                view.stopLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.v(TAG, "onPageFinished");
                // Only the stored sign-in address reveals the web view; a finished load of any
                // other URL leaves the layout as it is.
                if (url != null && url.equals(signInUrl)) {
                    switchPageLayout(PageState.PAGE_LOADED, null);
                    view.requestFocus();
                }
            }
        });

        // html background transparent mode
        webView.setBackgroundColor(0x00000000);

        // Starts the first load and its timeout; the keyboard listener added next does not touch
        // the page states.
        switchPageLayout(PageState.LOADING, null);

        // Runs on every layout pass and compares the root view's height with the visible window
        // frame to detect the soft keyboard.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Both heights start at -1, so the first pass always records the root height; the
            // keyboard is assumed hidden at start.
            private int lastRootHeight = -1;
            private int lastVisibleHeight = -1;
            private int keyboardState = KeyboardState.KEYBOARD_HIDDEN;

            public final void onGlobalLayout() {
                final Rect localRect = new Rect();
                view.getWindowVisibleDisplayFrame(localRect);

                int activityHeight = localRect.bottom - localRect.top;

                int rootHeight = view.getRootView().getHeight();
                // If keyboard is visible, height value will be greater than zero.
                int softKeyboardHeight = rootHeight - activityHeight;
                // Because of the else, the visible height is only tracked when the root height is
                // unchanged; either change while the keyboard is shown re-fits the web view to the
                // new visible height.
                if (lastRootHeight != rootHeight) {
                    lastRootHeight = rootHeight;
                    if (keyboardState == KeyboardState.KEYBOARD_SHOWN) {
                        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                activityHeight
                        ));
                    }
                }
                else if (lastVisibleHeight != activityHeight) {
                    lastVisibleHeight = activityHeight;
                    if (keyboardState == KeyboardState.KEYBOARD_SHOWN) {
                        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                activityHeight
                        ));
                    }
                }

                // With a root of 1920 and a visible frame of 1200, the gap is 720, so the state
                // becomes shown and the web view is sized to 1200; when the frame returns to 1920
                // the gap is 0 and the branch below restores full height.
                if ((softKeyboardHeight > 0) && (keyboardState != KeyboardState.KEYBOARD_SHOWN)) {
                    keyboardState = KeyboardState.KEYBOARD_SHOWN;
                    webView.setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            activityHeight
                    ));
                    Log.d(TAG, "Soft-keyboard show");
                }
                else if ((keyboardState != KeyboardState.KEYBOARD_HIDDEN) && (softKeyboardHeight == 0)) {
                    keyboardState = KeyboardState.KEYBOARD_HIDDEN;
                    Log.d(TAG, "Soft-keyboard hide");
                    webView.setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                }
            }
        });
    }

    /**
     * Shows a string resource and, when a code is given, appends it in parentheses after the
     * error-code label; code 7 gives the message, a space, "(", the label, "7" and ")". A null
     * view is skipped.
     */
    final void showMessage(final TextView textView, final int strId, final Integer errorCode) {
        if (null == textView) {
            return;
        }
        textView.setText(getString(strId));
        if (null != errorCode) {
            textView.append(" (" +
                    getString(errorCodeMessageId) + errorCode + ")");
        }
    }

    /**
     * Switches the visible layout on the UI thread.
     */
    final void switchPageLayout(final PageState state, final Integer errorCode)
    {
        // Every state change is posted to the UI thread, because it is also called from the
        // Timer's own background thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.v(TAG, "switchPageLayout: " + state);
                // Cancelling first means each state, including a repeated LOADING, starts with no
                // older timeout pending.
                cancelTimeout();

                switch (state) {
                    case LOADING:
                        showingError = false;
                        // A fresh Timer is needed for each load, since a cancelled Timer cannot
                        // schedule again; if 15000 ms pass with no other state change, its task
                        // posts LOAD_ERROR.
                        timeoutTimer = new Timer("SignInTimer");
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.w(TAG, "Sign-in loaded failed. Timed out!");
                                switchPageLayout(PageState.LOAD_ERROR, null);
                            }
                        }, TIMEOUT_PERIOD);

                        showMessage(loadingText, loadingMessageId, null);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.VISIBLE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.GONE);
                        if (webView != null)
                            webView.setVisibility(View.GONE);

                        // Without a web view or manager the loading panel stays up until the
                        // timeout already scheduled above turns it into LOAD_ERROR.
                        if (webView == null || signInManager == null)
                            return;

                        if (signInUrl != null) {
                            Log.v(TAG, "Assign the signInUrl to WebView");
                            webView.loadUrl(signInUrl);
                        }
                        else {
                            signInManager.getSignInUrl(new ResultCallback2() {
                                @Override
                                public void onError(Object param) {
                                    CloudException e = (CloudException) param;
                                    // An API_UNSUPPORTED error leads to API_DEPRECATED; any other
                                    // error, including a null one, leads to LOAD_ERROR with the
                                    // code when there is one.
                                    if (e != null && e.getErrorType() == CloudError.API_UNSUPPORTED) {
                                        switchPageLayout(PageState.API_DEPRECATED, null);
                                    }
                                    else {
                                        switchPageLayout(PageState.LOAD_ERROR, (e == null) ? null : e.getErrorType().getCode());
                                    }
                                }

                                @Override
                                public void onComplete(Object param) {
                                    // Stored before the load is posted, so onPageFinished can
                                    // match it and later retries skip this request.
                                    signInUrl = (String) param;
                                    // Posted to the UI thread because WebView methods must run
                                    // there and this callback's thread is not fixed by this class.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (webView != null) {
                                                Log.v(TAG, "Get and assign the signInUrl to WebView");
                                                webView.loadUrl(signInUrl);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    case PAGE_LOADED:
                        // The flag stays set until Retry or a successful sign-in title resets it,
                        // so an error panel cannot be replaced by the page.
                        if (!showingError) {
                            if (loadingLayout != null)
                                loadingLayout.setVisibility(View.GONE);
                            if (retryLayout != null)
                                retryLayout.setVisibility(View.GONE);
                            if (webView != null)
                                webView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case LOAD_ERROR:
                        // Load failures show the load-failed text plus any code, hiding both the
                        // loading panel and the page.
                        showingError = true;
                        showMessage(retryText, loadFailedMessageId, errorCode);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.VISIBLE);
                        if (webView != null)
                            webView.setVisibility(View.GONE);
                        break;
                    case SIGNING:
                        showingError = false;
                        showMessage(loadingText, signingMessageId, null);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.VISIBLE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.GONE);
                        if (webView != null)
                            webView.setVisibility(View.GONE);
                        break;
                    case SIGN_ERROR:
                        showingError = true;
                        // Authorization failures use the cannot-connect text instead of the
                        // load-failed one.
                        showMessage(retryText, cannotConnectMessageId, errorCode);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.VISIBLE);
                        if (webView != null)
                            webView.setVisibility(View.GONE);
                        break;
                    case API_DEPRECATED:
                        showingError = true;
                        // Only the retry button is hidden, so the message stays visible and the
                        // back button is left as the way out.
                        showMessage(retryText, deprecatedMessageId, errorCode);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        if (retryButton != null)
                            retryButton.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.VISIBLE);
                        if (webView != null)
                            webView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Stops the timer thread and drops its pending task, then clears the field so the next LOADING
     * builds a new Timer; calling it with no timer does nothing.
     */
    final void cancelTimeout()
    {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v(TAG, "onDestroy");

        if (signInManager != null) {
            // Pairs with the acquire in onCreate and is skipped when onCreate finished early.
            signInManager.release();
            signInManager = null;
        }

        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                // This removes every child of the web view's parent, not only the web view, before
                // the view is freed and destroyed.
                parent.removeAllViews();
            }
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }

        if (null != topBackButton) {
            // Listeners are cleared so the views no longer hold references back to this activity.
            topBackButton.setOnClickListener(null);
            topBackButton = null;
        }

        if (null != retryButton) {
            retryButton.setOnClickListener(null);
            retryButton = null;
        }
        loadingLayout = null;
        retryLayout = null;

        // Stops any timeout still pending from a load that was under way when the activity closed.
        cancelTimeout();
    }
} // EOF class SignInActivity
