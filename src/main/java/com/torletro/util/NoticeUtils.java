/*
 * Helpers for the notice screens that read and save notice state held by the app's NetworkManager
 * event source. They also drive the notice UI of the activity bound to a dialog type. A single
 * shared notice dialog is created on that activity's UI thread and kept in a static field, so the
 * dismiss methods can close it from elsewhere. Each method that needs the manager or a bound
 * activity does nothing, or returns false, when it is missing.
 */
package com.torletro.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.huf4android.App;
import com.torletro.huf4android.DialogType;
import com.torletro.huf4android.HufHost;
import com.torletro.network2.NetworkManager;
import com.torletro.i.notice.NoticeRowType;
import com.torletro.network2.notice.BrowserPage;
import com.torletro.i.notice.NoticeTab;
import com.torletro.i.notice.NoticeViewType;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.InputDialog;
import com.torletro.widget.PopupDialogBuilder;
import com.torletro.wonton.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class NoticeUtils
{
    /**
     * Looks up the enabled flag for this row type in the event source's per-row map. It returns
     * false when no NetworkManager is available.
     */
    public static boolean isNoticeEnabled(NoticeRowType rowType)
    {
        NetworkManager manager = App.getServices();
        if(manager == null) return false;
        
        return ((Boolean) manager.eventSource.rowEnabled.get(rowType)).booleanValue();
    }
    
    /**
     * Copies the last time of the matching tab into the view's time. Only NoticeView maps to the
     * Notice tab; any other view type looks up the null key. The same value is kept in memory and
     * saved to preferences under the view's key.
     */
    public static void setNoticeTime(NoticeViewType viewType)
    {
        NetworkManager manager = App.getServices();
        if(manager == null) return;
        
        BrowserPage store = manager.eventSource;
        NoticeTab tab = viewType == NoticeViewType.NoticeView ? NoticeTab.Notice : null;
        
        long time = (Long) store.tabTimes.get(tab);

        store.viewTimes.put(viewType, time);
        
        PreferenceUtils.saveLong(
            BrowserPage.keyOf(viewType),
            time,
            App.getInstance()
        );
    }
    /**
     * Set while a notice dialog exists and cleared on dismissal. It is volatile because it is
     * written on the UI thread and may be read from other threads through dismissNotice.
     */
    static volatile InputDialog dialog=null;
    public static void showNoticeDialog(DialogType c, View.OnClickListener clickListener, String msg){
        final HufHost host = (HufHost) App.getBoundActivity(c);
        if(host == null) return;
        
        host.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    PopupDialogBuilder diagBuilder = new PopupDialogBuilder();
                    diagBuilder.title = App.getInstance().getResources().getString(R.string.PowerDVD_Android);
                    // The message may carry HTML line breaks, and these are turned into newlines
                    // for the plain-text dialog.
                    diagBuilder.setMessage(msg.replaceAll("<br/>", "\n"), false);
                    
                    // The dialog is stored before its buttons are added, so dismissDialog can
                    // reach it even if a later step throws.
                    dialog = diagBuilder.build(host);
                    
                    LayoutInflater inflater = (LayoutInflater)host.getSystemService("layout_inflater");
                    
                    List<View> btnList = new ArrayList<View>();
                    
                    // Only one button, labelled Retry, is added. The listener is optional, and
                    // with a single button the flag passed to addButton is false.
                    Button btnOK = (Button) inflater.inflate(R.layout.dialog_button, null);
                    btnOK.setText(App.getInstance().getResources().getString(R.string.Retry));
                    if(clickListener != null)
                      btnOK.setOnClickListener(clickListener);
                    
                    btnList.add(btnOK);
                    
                    for(int i = 0; i < btnList.size(); ++i)
                    {
                        diagBuilder.addButton(btnList.get(i), btnList.size() > 1 ? true : false);
                    }
                    
                    dialog.show();
                }
                catch(Exception e)
                {
                    // Any failure while building or showing the dialog closes whatever was created
                    // and clears the field.
                    dismissDialog();
                }
            }
        });
    }
    
    public static void dismissNotice() {
        dismissDialog();
    }
    
    /**
     * Dismisses the stored dialog and clears the field, so calling it again does nothing.
     */
    static void dismissDialog()
    {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    public static void showLoading(DialogType c) {
        final HufHost host = (HufHost) App.getBoundActivity(c);
        if(host == null) return;
        
        host.findViewById(R.id.layoutNoticeLoading).setVisibility(View.VISIBLE);
    }
    
    public static void hideLoading(DialogType c) {
        final HufHost host = (HufHost) App.getBoundActivity(c);
        if(host == null) return;
        
        // INVISIBLE hides the loading layout but keeps its space in the layout.
        host.findViewById(R.id.layoutNoticeLoading).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Reads the system font scale setting. It falls back to 1.0 when there is no activity or the
     * setting is not present.
     */
    public static float getFontScale(Activity act) {
        if(act == null) return 1.0f;
        try { return Settings.System.getFloat(act.getContentResolver(), Settings.System.FONT_SCALE); } catch(Settings.SettingNotFoundException e) { return 1.0f; }
    }
    
}
