/*
 * Bridges a WebView-hosted JavaScript UI to native Android features. Most public methods carry
 * @JavascriptInterface, so page script can read build configuration flags, display metrics and
 * permission state, open URLs and media players, and show native input, progress, welcome and
 * network dialogs. Calls that touch views are posted to the UI thread through host.runOnUiThread.
 * Results go back to script by calling named JavaScript functions through CallJSFunction on host
 * or activity. HTTP requests become HttpRequestTask jobs on a fixed pool of ten threads, and
 * release() stops that pool, clears activity and dismisses any progress dialog.
 */
package com.torletro.huf4android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.common.Releasable;
import com.torletro.util2.Log2;
import com.torletro.layout.VideoPlayerController;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse2.RelayServer;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two HufHost references: host is final and is used for UI-thread posting, resources, window
 * access and most JS callbacks, while activity is the one cleared by release() and feeds intents,
 * dialogs and permission checks.
 */
public final class HufPalCore implements Releasable
{
    private static final String TAG = "HufPalCore";
    final HufHost host;
    /**
     * Ten-thread pool that runs HttpRequestTask jobs; it is set to null in release(), which is
     * also how finalize() tells whether shutdown already happened.
     */
    private ExecutorService executor;
    
    // Activity this bridge works on; cleared on release.
    HufHost activity = null;
    
    public HufPalCore(HufHost host, HufHost parentActivity)
    {
        this.host = host;
        this.activity = parentActivity;
        // The pool is created eagerly, so sendXmlHttpRequest can submit work from the first call.
        this.executor = Executors.newFixedThreadPool(10);
    }
    
    // -- Releasable implementation --
    
    @Override
    public final void release()
    {
        // shutdownNow interrupts running request tasks and drops queued ones; nulling the field
        // afterwards marks the pool as already stopped for finalize().
        executor.shutdownNow();
        executor = null;
        
        activity = null;
        
        // The progress dialog lives in BlockingDialog.current, reached through the class rather
        // than this instance, so it is dismissed here so that it does not outlive the bridge.
        dismissProgressDialog();
    }
    
    @Override
    protected final void finalize() throws Throwable
    {
        // A live pool is found here only when release() was never called.
        if (executor != null) {
            executor.shutdownNow();
        }
        super.finalize();
    }
    
    // -- Methods to provide Platform info to JS --

    @JavascriptInterface
    public final boolean isCLDMSOnly()
    {
        // The string resource must parse as an integer, or parseInt throws NumberFormatException;
        // "1" gives true and any other number gives false.
        return Integer.parseInt(this.activity.getString(R.string.CONFIG_ISCLDMSONLY)) == 1;
    }
    
    @JavascriptInterface
    public final boolean isEnabledDMR()
    {
        // A boolean resource read through App, unlike the string-backed flags that need parsing.
        return App.getResBoolean(R.bool.CONFIG_ENABLE_DMR);
    }
    
    @JavascriptInterface
    public final boolean isEnabledDMS()
    {
        return App.getResBoolean(R.bool.CONFIG_ENABLE_DMS);
    }
    
    @JavascriptInterface
    public final boolean isEnabledDMC()
    {
        return App.getResBoolean(R.bool.CONFIG_ENABLE_DMC);
    }
    
    @JavascriptInterface
    public final boolean isEnabledPlayToDMR()
    {
        // Both the DMS and DMC flags must be true; either one being false disables this.
        return isEnabledDMS() && isEnabledDMC();
    }
    
    @JavascriptInterface
    public final boolean isEnableCLCloud()
    {
        String cloudLabel = ProductActivation.getCloudLabel();
        // The constant-first equals returns false rather than throwing when the label is null.
        return "cloud".equals(cloudLabel);
    }
    
    @JavascriptInterface
    public final boolean isEnabledDTSDecoder()
    {
        // An integer resource where any non-zero value enables the decoder, so 2 counts as enabled
        // just like 1.
        return App.getResInteger(R.integer.CONFIG_ENABLE_DTS_DECODER) != 0;
    }
    
    @JavascriptInterface
    public final boolean isEnabledAC3Decoder()
    {
        return App.getResInteger(R.integer.CONFIG_ENABLE_AC3_DECODER) != 0;
    }
    
    @JavascriptInterface
    public final boolean isEnabledEAC3Decoder()
    {
        return App.getResInteger(R.integer.CONFIG_ENABLE_EAC3_DECODER) != 0;
    }
    
    @JavascriptInterface
    public final boolean isEnabledDTSPurchase()
    {
        // Either source is enough: the build resource being non-zero, or the stored preference
        // being set, so the preference can enable purchase on a build that ships the resource as
        // 0.
        ApplicationPreferences prefs = ApplicationPreferences.getInstance(activity.getApplicationContext());
        return (App.getResInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) != 0) ||
               prefs.isEnableDTSIAP();
    }
    
    @JavascriptInterface
    public final boolean isAudio()
    {
        // Same parse rule as isCLDMSOnly: the config string must hold an integer, and only 1
        // enables it.
        return Integer.parseInt(this.activity.getString(R.string.CONFIG_AUDIO)) == 1;
    }
    
    @JavascriptInterface
    public final boolean isSubtitle()
    {
        return Integer.parseInt(this.activity.getString(R.string.CONFIG_SUBTITLE)) == 1;
    }
    
    @JavascriptInterface
    public final boolean isPlaybackRepeatedly()
    {
        return Integer.parseInt(this.activity.getString(R.string.CONFIG_PLAYBACKREPEATEDLY)) == 1;
    }
    
    @JavascriptInterface
    public final boolean isResumeVideoFromHome()
    {
        return Integer.parseInt(this.activity.getString(R.string.CONFIG_RESUMEVIDEO_FROMHOME)) == 1;
    }
    
    @JavascriptInterface
    public final boolean isResumeVideoFromBack()
    {
        return Integer.parseInt(this.activity.getString(R.string.CONFIG_RESUMEVIDEO_FROMBACK)) == 1;
    }
    
    /**
     * Not exposed to JavaScript; it always returns false.
     */
    public final boolean needsBrowseHighlight() {
        return false;
    }

    // -- Methods invoked by JavaScript --
    
    @JavascriptInterface
    public final void browseUrl(String url)
    {
        Log.v(TAG, "HufPalCore.browseUrl: " + url);

        // Uri.parse does not validate its input, so a malformed url shows up only as a failure of
        // startActivity below.
        Uri uri = Uri.parse(url);

        // Start the Intent.
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // An ActivityNotFoundException, raised when nothing can handle the URI, is caught and
        // logged, so the JS call returns normally.
        try {
            activity.startActivity(it);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
    
	@JavascriptInterface
	public final void playAudio(String fname) {
		Log.v(TAG, "HufPalCore.playAudio: " + fname);
		
		//	let the system pick an audio player for the file
		Intent it = new Intent(Intent.ACTION_VIEW);
		// Data and type are set in one call because Intent.setData clears the type and setType
		// clears the data.
		it.setDataAndType(Uri.parse(fname), "audio/*");
		try {
			activity.startActivity(it);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

    @JavascriptInterface
    public final void playVideo(String prefix)
    {
        Log.v(TAG, "HufPalCore.playVideo: " + prefix );

        // This is an explicit intent to VideoPlayerController; REORDER_TO_FRONT brings an existing
        // instance in the task forward instead of stacking a new one.
        Intent it = new Intent(activity, VideoPlayerController.class);
        it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Log.v(TAG, "HufPalCore.playVideo: putExtra jsonVideos");

        // The prefix reaches the player through the static Defaults.prefix rather than an intent
        // extra, so it must be set before the launch, and a later call overwrites it.
        Defaults.prefix = prefix;
        // Request code 101 identifies this launch when the result comes back to the activity's
        // onActivityResult.
        activity.startActivityForResult(it, 101);
    }

    @JavascriptInterface
    public final void setKeepScreenOn(final boolean keepOn)
    {
        Log.v(TAG, "HufPalCore.setKeepScreenOn: " + keepOn);

        // JavascriptInterface methods run on a WebView background thread, while window flags may
        // only be changed on the UI thread, hence the post.
        host.runOnUiThread(new Runnable(){
            public final void run(){
                // FLAG_KEEP_SCREEN_ON applies while this window is visible; clearing it restores
                // the normal screen timeout.
                if(keepOn) {
                    host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @JavascriptInterface
    public final void popHostActivity()
    {
        try { // guard unexpected calls
            // activity is null after release(), so a late call from script does nothing.
            if (activity != null) {
                Log.v(TAG, "HufPalCore.popHostActivity()");
                activity.finish(); // close the host activity
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected exception occurred", e);
        }
    }

    @JavascriptInterface
    public final void showToast(final String text, final int duration, final float marginX, final float marginY)
    {
        host.runOnUiThread(new Runnable(){
            public final void run(){
                // activity is read when the runnable runs, not when it is posted.
                Toast toast = Toast.makeText(activity.getApplicationContext(), text, duration);
                // The toast is centered with zero offsets; marginX and marginY are then passed
                // unchanged to Toast.setMargin.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setMargin(marginX, marginY);
                toast.show();
            }
        });
    }

    @JavascriptInterface
    public final void showToast(final String text, final int duration)
    {
        host.runOnUiThread(new Runnable(){
            public final void run(){
                // duration is passed through unchanged, so script should send the value of
                // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
                Toast.makeText(activity.getApplicationContext(), text, duration).show();
            }
        });
    }

    /**
     * Builds a text-input dialog from R.layout.dialog on the UI thread. InputDialogBuilder only
     * holds the arguments; InputDialog receives the inflated layout and keeps references to its OK
     * button, cancel button and edit field. Each caller listener is wrapped so the dialog is
     * dismissed after the callback runs, and a null listener still dismisses. The OK button stays
     * disabled while the input is shorter than minLength.
     */
    @JavascriptInterface
    public final void showNativeDialog(final String title, final String message,
            final String cancelable, final String defaultText, final int minLength,
            final int inputType, final String positiveText, final String negativeText,
            
            final  boolean sendCancelCallback,
            final DialogInterface.OnClickListener positiveListener, 
            final DialogInterface.OnClickListener negativeListener)
    {
        host.runOnUiThread(new Runnable(){
            public final void run(){
                final InputDialogBuilder builder = new InputDialogBuilder(host);

                builder.title = title;
                builder.message = message;
                // This is an exact, case-sensitive match, so only the string "true" sets
                // cancelable, and a null string throws here.
                builder.cancelable = cancelable.equals("true");
                builder.defaultText = defaultText;
                builder.minLength = minLength;
                builder.inputType = inputType;

                builder.positiveText = positiveText;
                // The wrapper runs the caller's listener before dismissing, so the listener can
                // still read the input field.
                DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dlg, int which) {
                      if (positiveListener != null)
                          positiveListener.onClick(dlg, which);
                      dlg.dismiss();
                  }
                };
                builder.positiveListener = posListener;
                
                builder.negativeText = negativeText;
                DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dlg, int which) {
                      if (negativeListener != null)
                          negativeListener.onClick(dlg, which);
                      dlg.dismiss();
                  }
                };
                builder.negativeListener = negListener;

                LayoutInflater inflater = 
                    (LayoutInflater)builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
                final InputDialog dlg = new InputDialog(builder.context);                
                View layout = inflater.inflate(R.layout.dialog, null);                
                // The layout is added here and set again with setContentView below, and the later
                // call replaces the content with the same view.
                dlg.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                ((TextView)layout.findViewById(R.id.title)).setText(builder.title);
                // The button views are stored on the dialog so the text watcher and the initial
                // check below can toggle the OK button.
                dlg.okButton = ((Button)layout.findViewById(R.id.positiveButton));             
                
                // A null positiveText hides the OK button entirely.
                if (builder.positiveText != null){
                    dlg.okButton.setText(builder.positiveText);
                    if (builder.positiveListener != null) {
                        dlg.okButton.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View arg0){
                                // The click is forwarded to the wrapper with the dialog itself and
                                // BUTTON_POSITIVE, as DialogInterface listeners expect.
                                builder.positiveListener.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
                    }
                }  else {
                    dlg.okButton.setVisibility(View.GONE);
                }
                
                dlg.cancelButton = ((Button)layout.findViewById(R.id.negativeButton));
                if (builder.negativeText != null){
                    dlg.cancelButton.setText(builder.negativeText);
                    if (builder.negativeListener != null) {
                        dlg.cancelButton.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View arg0){
                                builder.negativeListener.onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
                    }
                } else {
                    // A null negativeText likewise hides the cancel button.
                    dlg.cancelButton.setVisibility(View.GONE);
                }
                
                if (builder.message != null) {
                    TextView msgView = (TextView)layout.findViewById(R.id.message);
                    msgView.setText(builder.message);
                    // When cancelable is "true" the message is drawn in red; otherwise it keeps
                    // the layout's color.
                    if (builder.cancelable)
                        msgView.setTextColor(Color.RED);
                }
                
                dlg.inputField = (EditText) layout.findViewById(R.id.editText);
                // The field's length is capped at the inputType argument, so inputType 20 allows
                // at most 20 characters.
                dlg.inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(builder.inputType)});
                
                if( builder.defaultText != null){
                    // The default text is set before the watcher is attached, so it triggers no
                    // enable check; the explicit check after show() covers it.
                    dlg.inputField.setText(builder.defaultText);
                }
                
                dlg.setContentView(layout);
                dlg.inputField.addTextChangedListener(new TextWatcher(){                    
                   
                    public void afterTextChanged(Editable s){}

                    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                    // Re-checked on every edit: with minLength 4 the OK button turns on when the
                    // fourth character is typed and turns off again if one is deleted.
                    public void onTextChanged(CharSequence s, int start, int before, int count){
                        if (s.toString().length() < builder.minLength){
                            dlg.okButton.setEnabled(false);
                        }
                        else{
                            dlg.okButton.setEnabled(true);
                        }                        
                    }
                });    
                
                dlg.activity = activity;
                dlg.sendCancelCallback = sendCancelCallback;
                dlg.show();
                                
                // Initial state: with minLength 4 and defaultText "ab", length 2 is less than 4,
                // so OK stays disabled until two more characters are typed; minLength 0 always
                // enables it.
                if (dlg.inputField.length() < minLength){
                    dlg.okButton.setEnabled(false);
                }
                else{
                    dlg.okButton.setEnabled(true);
                }
                
                // Forces the soft keyboard open whenever the dialog window gets input focus.
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);                                
            }
        });
    }

    /**
     * Overload for script: both buttons report the current text of the input field back to
     * JavaScript, and the wrappers in the full overload then dismiss the dialog.
     */
    @JavascriptInterface
    public final void showNativeDialog(final String title, final String message,
            final String cancelable, final String defaultText, final int minLength,
            final int inputType, final String positiveText, final String negativeText,
            final boolean sendCancelCallback)
    {
        DialogInterface.OnClickListener defPositiveListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                // The cast holds because the wrappers are called with the InputDialog itself; the
                // single argument is the typed text.
                String[] args = new String[] {
                        ((InputDialog)dlg).getInputText()
                    };
                activity.CallJSFunction("huf.pal.onDlgCallback", args);
            }
        };
        DialogInterface.OnClickListener defNegativeListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                String[] args = new String[] {
                    ((InputDialog)dlg).getInputText()
                };
                activity.CallJSFunction("huf.pal.onDlgCancelCallback", args); // report the cancelled input to JS
            }
        };    
        showNativeDialog(title, message, cancelable, defaultText, minLength, inputType, positiveText, negativeText,
                sendCancelCallback, defPositiveListener, defNegativeListener);
    }
    
    @JavascriptInterface
    public final void dismissProgressDialog()
    {
        // Delegates to BlockingDialog, which owns the single progress dialog that
        // showProgressNativeDialog shows.
        BlockingDialog.dismissCurrent();
    }
    
    /**
     * Shows or updates one progress dialog on the UI thread. The AlertBuilder fields serve as
     * plain slots: positiveText holds the dialog title, negativeText the HTML message, neutralText
     * the progress text, iconId the progress value, title the Hide label and message the Cancel
     * label. The dialog is inflated only while BlockingDialog.current is null, so repeated calls
     * rewrite the texts and progress of the same dialog.
     */
    @JavascriptInterface
    public final void showProgressNativeDialog(final String message,
            final String progressMessage, final double progress,
            final DialogInterface.OnClickListener hideListener, 
            final DialogInterface.OnClickListener cancelListener) {
        host.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final AlertBuilder nativeDialogBuilder = new AlertBuilder(host);
                nativeDialogBuilder.positiveText = host.getResources()
                        .getString(R.string.PowerDVD);
                nativeDialogBuilder.negativeText = message;
                nativeDialogBuilder.neutralText = progressMessage;
                // Progress is truncated and capped, so 57.9 becomes 57 and 150 becomes 100,
                // matching the bar maximum of 100 set at inflation.
                nativeDialogBuilder.iconId = Math.min((int)progress, 100);
                if (hideListener != null) {
                    String title = host.getResources().getString(R.string.Hide);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                                hideListener.onClick(dlg, which);
                                if (dlg != null) {
                                    dlg.dismiss();
                                }
                            }
                    };
                    // The Hide button is wired only when a listener is given and the Hide string
                    // is non-empty; otherwise positiveListener stays null and the button is hidden
                    // below.
                    if (title != null && title.length() > 0) {
                        nativeDialogBuilder.title = title;
                        nativeDialogBuilder.positiveListener = listener;
                    }
                }
                if (cancelListener != null) {
                    String cancel = host.getResources().getString(R.string.Cancel);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                                DialogInterface dlg,
                                int which) {
                                cancelListener.onClick(dlg, which);
                                if (dlg != null) {
                                    dlg.dismiss();
                                }
                                }
                            };
                    // The Cancel button follows the same rule: with no listener or an empty Cancel
                    // string, negativeListener stays null and the button is hidden.
                    if (cancel != null && cancel.length() > 0) {
                        nativeDialogBuilder.message = cancel;
                        nativeDialogBuilder.negativeListener = listener;
                    }
                }
                // The first call creates and inflates the dialog; later calls skip this and reuse
                // it until BlockingDialog.current is reset.
                if (BlockingDialog.current == null) {
                    Log.v(BlockingDialog.TAG, "Inflate ProgressDialog");
                    LayoutInflater inflater = (LayoutInflater) nativeDialogBuilder.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    BlockingDialog.current = new BlockingDialog(
                            nativeDialogBuilder.context);
                    View layout = inflater.inflate(R.layout.dialog_saving, null);
                    BlockingDialog.current.addContentView(layout,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                    BlockingDialog.current.setContentView(layout);
                    ((ProgressBar) BlockingDialog.current
                            .findViewById(R.id.progressBar)).setMax(100);
                }
                Button button = ((Button) BlockingDialog.current
                        .findViewById(R.id.positiveButton));
                if (nativeDialogBuilder.positiveListener != null) {
                    button.setText(nativeDialogBuilder.title);
                    // The click is handed to AlertBuilder$1, built with this builder after its
                    // positiveListener and title were set above.
                    button.setOnClickListener(new AlertBuilder$1(nativeDialogBuilder));
                } else {
                    button.setVisibility(View.GONE);
                }
                button = ((Button) BlockingDialog.current
                        .findViewById(R.id.negativeButton));
                if (nativeDialogBuilder.negativeListener != null) {
                    button.setText(nativeDialogBuilder.message);
                    button.setOnClickListener(new AlertBuilder$2(nativeDialogBuilder));
                } else {
                    button.setVisibility(View.GONE);
                }
                ((TextView) BlockingDialog.current.findViewById(R.id.title))
                        .setText(nativeDialogBuilder.positiveText);
                ((TextView) BlockingDialog.current.findViewById(R.id.message))
                        .setText((Html.fromHtml(nativeDialogBuilder.negativeText)));
                ((TextView) BlockingDialog.current
                        .findViewById(R.id.progressMessage))
                        .setText(nativeDialogBuilder.neutralText);

                ((ProgressBar) BlockingDialog.current
                        .findViewById(R.id.progressBar))
                        .setProgress(nativeDialogBuilder.iconId);
                // show() is called on every update, including when the dialog is already on
                // screen.
                BlockingDialog.current.show();
            }
        });
    }
    
    /**
     * Shows a welcome dialog whose buttons each send JavaScript a single value from
     * WelcomeDialog.getDummy(): the positive button goes to huf.pal.onDlgCallback and the negative
     * one to huf.pal.onDlgCancelCallback, and the dialog is dismissed afterwards.
     */
    @JavascriptInterface
    public final void showWelcomeNativeDialog(final String title, final String subTitle, final String message,
            final String isSubtitleSpannable, final String stringPos, final String stringNeg, final boolean isCancelable) {
        host.runOnUiThread(new Runnable(){
            @Override
            public final void run() {
                final WelcomeDialogBuilder nativeDialogBuilder = new WelcomeDialogBuilder(host);
                nativeDialogBuilder.title = title;
                // isSubtitleSpannable must be exactly "true" for the subtitle to be treated as
                // spannable.
                nativeDialogBuilder.setMessage(subTitle, isSubtitleSpannable.equals("true"));
                // The message argument is passed as learn-more content, not as the subtitle.
                nativeDialogBuilder.setShowLearnMore(message);
                nativeDialogBuilder.setNegativeButton(stringNeg, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        final String[] data = (new String[] { WelcomeDialog.getDummy() });
                        activity.CallJSFunction("huf.pal.onDlgCancelCallback", data);
                        dialog.dismiss();
                    }
                });
                nativeDialogBuilder.setPositiveButton(stringPos, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        final String[] data = (new String[] { WelcomeDialog.getDummy() });
                        activity.CallJSFunction("huf.pal.onDlgCallback", data);
                        dialog.dismiss();
                    }
                });
                WelcomeDialog dialog = nativeDialogBuilder.createDialog();
                dialog.activity = activity;
                // isCancelable decides whether a back press cancels the dialog.
                dialog.cancelOnBackPress = isCancelable;
                dialog.show();
            }
        });
    }

    /**
     * Java-side variant whose listeners only dismiss, so nothing is reported to JavaScript.
     */
    @JavascriptInterface
    public final void showWelcomeNativeDialogJAVA(final String title, final String subTitle, final String message,
            final String isSubtitleSpannable, final String stringPos, final String stringNeg, final boolean isCancelable) {
        showWelcomeNativeDialogJAVA(title, subTitle, message, isSubtitleSpannable, stringPos, stringNeg, isCancelable, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }    
    
    
    @JavascriptInterface
    public final void showWelcomeNativeDialogJAVA(final String title, final String subTitle, final String message,
            final String isSubtitleSpannable, final String stringPos, final String stringNeg, final boolean isCancelable,
            final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener){
        // Passes false for dismissOnBack, which leaves the close button hidden.
        showWelcomeNativeDialogJAVA(title, subTitle, message, isSubtitleSpannable, stringPos, stringNeg, isCancelable, positiveListener, negativeListener, false);
    }
    
    /**
     * Unlike the JavaScript variant, clicks go to the given Java listeners, either of which may be
     * null; the dialog is dismissed after the listener in every case.
     */
    public final void showWelcomeNativeDialogJAVA(final String title, final String subTitle, final String message,
            final String isSubtitleSpannable, 
            final String stringPos, 
            final String stringNeg, 
            final boolean isCancelable, 
            final DialogInterface.OnClickListener positiveListener, 
            final DialogInterface.OnClickListener negativeListener,
            final boolean dismissOnBack ) {
        host.runOnUiThread(new Runnable(){
            @Override
            public final void run() {
                final WelcomeDialogBuilder nativeDialogBuilder = new WelcomeDialogBuilder(host);
                nativeDialogBuilder.title = title;
                nativeDialogBuilder.setMessage(subTitle, isSubtitleSpannable.equals("true"));
                nativeDialogBuilder.setShowLearnMore(message);
                nativeDialogBuilder.setNegativeButton(stringNeg, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });
                nativeDialogBuilder.setPositiveButton(stringPos, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });
                // dismissOnBack sets showCloseButton; back-press handling comes only from
                // isCancelable through cancelOnBackPress.
                nativeDialogBuilder.showCloseButton = dismissOnBack;
                WelcomeDialog dialog = nativeDialogBuilder.createDialog();
                dialog.activity = activity;
                dialog.cancelOnBackPress = isCancelable;
                dialog.show();
            }
        });
    }

    /**
     * Shows network details from network_information_dialog. The SimpleDialogBuilder fields carry
     * the values: title is the connection name, message the IP address, buttonText the MAC address
     * and subtitle the gateway.
     */
    @JavascriptInterface
    public final void showNetworkNativeDialog(final String title, final String ipAddress, final String macAddress, final String gateway) {
        host.runOnUiThread(new Runnable(){
            @Override
            public final void run() {
                final SimpleDialogBuilder simpleDialogBuilder = new SimpleDialogBuilder(host);
                simpleDialogBuilder.title = title;
                simpleDialogBuilder.message = ipAddress;
                simpleDialogBuilder.buttonText = macAddress;
                simpleDialogBuilder.subtitle = gateway;
                // The close button only dismisses the dialog.
                simpleDialogBuilder.positiveListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater inflater = (LayoutInflater) simpleDialogBuilder.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The dialog is stored on the builder so the click handler below can pass it on as
                // the DialogInterface.
                simpleDialogBuilder.dialog = new SimpleDialog(simpleDialogBuilder.context);
                View layout = inflater.inflate(R.layout.network_information_dialog, null);
                simpleDialogBuilder.dialog.addContentView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                simpleDialogBuilder.dialog.setContentView(layout);
                simpleDialogBuilder.dialog.okButton = (Button) simpleDialogBuilder.dialog
                        .findViewById(R.id.network_info_dialog_closeButton);
                if (simpleDialogBuilder.positiveListener != null) {
                    simpleDialogBuilder.dialog.okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            simpleDialogBuilder.positiveListener.onClick(simpleDialogBuilder.dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
                ((TextView) simpleDialogBuilder.dialog.findViewById(R.id.network_info_dialog_current_connection))
                        .setText(simpleDialogBuilder.title);
                ((TextView) simpleDialogBuilder.dialog.findViewById(R.id.network_info_dialog_ip_address))
                        .setText(simpleDialogBuilder.message);
                ((TextView) simpleDialogBuilder.dialog.findViewById(R.id.network_info_dialog_mac_address))
                        .setText(simpleDialogBuilder.buttonText);
                ((TextView) simpleDialogBuilder.dialog.findViewById(R.id.network_info_dialog_gateway))
                        .setText(simpleDialogBuilder.subtitle);
                simpleDialogBuilder.dialog.show();
            }
        });
    }

    // -- HTTP requests --

    public final void sendXmlHttpRequest(
            int requestId, String url, String method, String mimeType, String data, String headers)
    {
        // Builds a POST or GET from the script's arguments and queues it on the pool together with
        // requestId for HttpRequestTask.
        HttpUriRequest req = null;
        HashMap<String, String> headerMap = new HashMap<String, String>();

        try {
            // headers is a JSON object string, so {"Accept":"text/xml"} yields one map entry; a
            // parse error leaves the map empty.
            JSONObject headerObj = new JSONObject(headers);
            for (Iterator<String> keys = headerObj.keys(); keys.hasNext();) {
                String key = keys.next();
                headerMap.put(key, headerObj.getString(key));
            }
        } catch (JSONException e) {
            // malformed headers are ignored
        }

        // Only a case-insensitive "post" builds a POST; every other method string, PUT or DELETE
        // included, falls through to GET.
        if (method.equalsIgnoreCase("post")) {
            HttpPost post = new HttpPost(url);
            try {
                // The body is encoded as UTF-8, and the unsupported-charset exception is the only
                // failure handled here.
                StringEntity stringEntity = new StringEntity(data, "UTF-8");
                post.setEntity(stringEntity);
                // Content-Type is added only for a non-empty mimeType; an empty one leaves the
                // entity's default in place.
                if (mimeType.length() > 0)
                    post.addHeader(HTTP.CONTENT_TYPE, mimeType);
                req = post;
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
                req = null;
            }
            
            // Caller headers are added after Content-Type, so a Content-Type entry in headers
            // becomes a second header, not a replacement.
            for (Map.Entry<String, String> entry: headerMap.entrySet()) {
                post.addHeader(entry.getKey(), entry.getValue());
            }
        }
        else {
            // A GET carries no body and none of the parsed headers.
            req = new HttpGet(url);
        }

        // The request runs on the pool, so this call returns before the request completes.
        executor.execute(new HttpRequestTask(this, activity, requestId, req));
    }

    // -- Display metrics --

    public final Point getWindowSize()
    {
        // The decor view covers the whole window, and its size reads 0 by 0 until the first layout
        // pass.
        View contentView = activity.getWindow().getDecorView();
        return new Point(contentView.getWidth(), contentView.getHeight());
    }

    public final Point getDisplaySize()
    {
        // Display.getSize exists from API 13; below that, getWidth and getHeight are used, and
        // they make the same level check.
        if (Build.VERSION.SDK_INT >= 13) { // HONEYCOMB_MR2
            return getRealDisplaySize();
        }
        return new Point(getWidth(), getHeight());
    }

    @TargetApi(13) // HONEYCOMB_MR2
        private Point getRealDisplaySize()
    {
        Point outSize = new Point();
        // getSize reports the display area available to the app, which can leave out system
        // decorations such as the navigation bar.
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize;
    }
    
    @JavascriptInterface
    public final int getWidth()
    {
        if (Build.VERSION.SDK_INT >= 13) { // HONEYCOMB_MR2
            return getRealDisplaySize().x;
        }
        // Deprecated Display.getWidth path, used only below API 13.
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    @JavascriptInterface
    public final int getHeight()
    {
        if (Build.VERSION.SDK_INT >= 13) { // HONEYCOMB_MR2
            return getRealDisplaySize().y;
        }
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    @JavascriptInterface
    public final float getDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        host.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // density is the dp-to-pixel scale, for example 2.0 on a 320 dpi screen.
        return metrics.density;
    }

    @JavascriptInterface
    public final int getRotation()
    {
        // ORIENTATION_PORTRAIT and an undefined orientation both map to 1.
        Configuration config = host.getResources().getConfiguration();

        // 0 for landscape, 1 otherwise
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1;
    }

    // -- Miscellaneous methods invoked by the javascript context --

    @JavascriptInterface
    public final boolean isDebuggable()
    {
        // Bit test of the debuggable flag in the application info.
        boolean isDebuggable = ((host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (isDebuggable) {
            Log.d(TAG, "FLAG_DEBUGGABLE = true");
        } else {
            Log.d(TAG, "FLAG_DEBUGGABLE = false");
        }
        return isDebuggable;
    }

    public final void freeMemory() {
        Log2.debug(TAG, "invoke WebRuntime.freeMemory()");
        // The steps run in this order: release WebView memory, clear the cache including disk
        // files, delete the two WebView database files, then destroy the drawing cache.
        host.mWebView.freeMemory();
        host.mWebView.clearCache(true);
        host.deleteDatabase("webview.db");
        host.deleteDatabase("webviewCache.db");
        host.mWebView.destroyDrawingCache();
    }


    @JavascriptInterface
    public final int getTcpRelayPort() {
        // The port is read from the RelayServer singleton on each call, so it reflects the value
        // the server holds at that moment.
        return RelayServer.getInstance().port;
    }
    
    @JavascriptInterface
    public final boolean isUSBShared() {
        // MEDIA_SHARED means external storage is exported over USB mass storage and is unavailable
        // to the app.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED);
    }
    
    /**
     * Maps display text to a string resource name and returns that resource's text for the current
     * locale, or an empty string when no such resource exists.
     */
    @JavascriptInterface
    public final String getStringFromResource(String stringName) {
        // turn the display text into a resource name
        stringName = stringName.replaceAll("[\\(\\)\\[\\].:\u00c2\u00a9]", "");
        // Spaces, hyphens and some punctuation then become underscores, so "(New) List" is
        // stripped to "New List" and becomes "New_List".
        stringName = stringName.replaceAll("[- ?!,/??]", "_");
        // replace collapses non-overlapping pairs in one pass, so "a__b" becomes "a_b" but a run
        // of three underscores becomes two.
        stringName = stringName.replace("__", "_");
        // Only the first underscore is dropped, so " Menu" becomes "_Menu" and then "Menu".
        if (stringName.startsWith("_")) {
            stringName = stringName.replaceFirst("_", "");
        }
        // getIdentifier returns 0 when no string resource has that name, which is the not-found
        // case below.
        int id = host.getResources()
                     .getIdentifier(
                             stringName, "string", host.getPackageName());
        String result = "";
        if (id == 0)
            Log.e(TAG, "MULTI-LANG: getStringFromResource() cannot find string= "
                    + stringName + ", ID= " + id);
        else {
                result = host.getString(id);
        }
        
        return result;
    }
    
    @JavascriptInterface
    public final void killSelfProcess() {
        Log.e(TAG, "killSelfProcess: kill the process for wrong behavior");
        // Kills this app's own process, so in practice the call does not return.
        Process.killProcess(Process.myPid());
    }

    @JavascriptInterface
    public final int getHighlightState() {
        // Fixed values that script can compare against: 1 for the highlight state and 0 for the
        // normal state.
        return 1;
    }

    @JavascriptInterface
    public final int getNormalState() {
        return 0;
    }
        
    @JavascriptInterface
    public final boolean hasStoragePermission(){
        // The permission check is delegated to PermissionHelper with activity as the context.
        return PermissionHelper.hasPermission(PermissionType.STORAGE, this.activity);    
    }
    
    /**
     * Reports to hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI with the arguments
     * "onPermissionResult" and "true" or "false": at once when the permission is already held,
     * after the system prompt, or after the user comes back from the settings page.
     */
    @JavascriptInterface
    public final void requestStoragePermission() {
        if(hasStoragePermission()){
            host.CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "true"});

        }else{
            // The callback tells a plain denial apart from one where the user chose never to be
            // asked again.
            PermissionHelper.requestPermission2(PermissionType.STORAGE, new PermissionCallback() {
                
                @Override
                public void onPermissionResult(boolean neverAskAgain) {
                    // Plain denial: false is reported straight away.
                    if(!neverAskAgain){
                        host.CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "false"});
                    }
                    else{
                        // offer the settings page and report back once it returns
                        Runnable onFinishRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // The listener is cleared first so that a later activity result
                                // does not run this again; the permission is checked again because
                                // the user may have changed it in settings.
                                activity.setOnActivityResultListener(null);
                                host.CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", String.valueOf(hasStoragePermission())});
                            }
                        };
                        // The same runnable is set as the activity-result listener and also passed
                        // to the settings dialog.
                        activity.setOnActivityResultListener(onFinishRunnable);
                        activity.showGoToSettingsDialog(PermissionType.STORAGE, onFinishRunnable);
                    }
                    
                }
                
                @Override
                public void onPermissionGranted() {  
                    // Granted from the prompt: true is reported.
                    host.CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "true"});
                }
            }, activity);
        }
    }
}
