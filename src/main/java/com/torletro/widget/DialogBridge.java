/*
 * Exposes dialog operations to JavaScript and to native callers, and keeps one shared dialog
 * reference in its dialog field. Every show path posts a task to the host's UI thread. showDialog
 * posts a ShowDialogTask driven by a JSON button list, while showConfirmDialog and the
 * showBlockDialog overloads funnel into the six-argument showBlockDialog, which posts a
 * BlockingDialogTask. Button listeners call back into dismissDialog. After release clears the
 * host, the methods that check host return early.
 */
package com.torletro.widget;

import android.content.res.Resources;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.torletro.huf4android.HufHost;
import com.torletro.common.Releasable;
import com.torletro.powerdvd.PDA111031_01.R;

public class DialogBridge implements Releasable {

    static final String TAG = DialogBridge.class.getSimpleName();

    HufHost host = null;
    /**
     * Volatile because the UI-thread tasks write it while isVisible and hideDialog, reached from
     * JavaScript, may read it on another thread.
     */
    volatile InputDialog dialog = null;
    /**
     * True while a ShowDialogTask is queued or running; ShowDialogTask's finally block resets it
     * under this object's lock.
     */
    boolean pending        = false;
    /**
     * Index of the button whose text equals the Cancel string, or -1 when there is none.
     * ShowDialogTask sets it and DialogDismissCallback reads it.
     */
    int     cancelIndex     = -1;
    DismissListener dismissCallback = new DialogDismissCallback(this);

    public DialogBridge(HufHost host) {
        this.host = host;
    }
    
    @Override
    public void release() {
        dismissDialog();
        host = null;
    }

    @JavascriptInterface
    public void hideDialog() {
        dismissDialog();
    }
    
    final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes isVisible return false and turns any further dismiss call
            // into a no-op.
            dialog = null;
        }
    }
    
    @JavascriptInterface
    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }
    
    @JavascriptInterface
    public void showDialog(String title, String msg, String isCancelable, String buttons) {
        synchronized (this) {
            // A second showDialog arriving while one is pending is dropped, not queued. The check
            // and the set share the lock, so two callers cannot both pass.
            if (pending) {
                return;
            }
    
            pending = true;
        }
        
        host.runOnUiThread(new ShowDialogTask(
                this, title, msg, isCancelable, buttons));
    }
    
    @JavascriptInterface
    public void showConfirmDialog(int msgResId, final View.OnClickListener positive, final View.OnClickListener negative) {
        if (host == null) return;
        
        Resources res = host.getResources();
        // Both listeners wrap the caller's listeners, so the dialog closes after the caller's code
        // runs.
        showBlockDialog(
                res.getString(R.string.PowerDVD_Android),
                res.getString(msgResId),
                res.getString(R.string.OK),
                new ConfirmPositiveListener(this, positive),
                res.getString(R.string.Cancel),
                new ConfirmNegativeListener(this, negative));
    }
    
    public void showBlockDialog(int msgResId) {
        if (host == null) return;
        
        Resources res = host.getResources();
        showBlockDialog(
                res.getString(R.string.PowerDVD_Android),
                res.getString(msgResId),
                res.getString(R.string.OK),
                new BlockOkListener(this));
    }
    
    public void showBlockDialogWithoutBtn(int msgResId) {
        if (host == null) return;
        
        Resources res = host.getResources();
        showBlockDialog(
                res.getString(R.string.PowerDVD_Android),
                res.getString(msgResId),
                null, null);
    }
    
    public void showBlockDialog(String title, String message) {
        if (host == null) return;
        
        showBlockDialog(
                title,
                message,
                host.getResources().getString(R.string.OK),
                new BlockDismissListener(this),
                null, null);
    }
    
    public void showBlockDialog(
        String title, String message,
        String positiveText, View.OnClickListener positive) {
        this.showBlockDialog(title, message, positiveText, positive, null, null);
    }

    public void showBlockDialog(
            String title, String message,
            String positiveText, View.OnClickListener positive,
            String negativeText, View.OnClickListener negative) {
        
        // Requires a non-null host; the convenience overloads above check this before calling.
        host.runOnUiThread(new BlockingDialogTask(title, message, positiveText, positive, negativeText, negative, this));
    }
}
