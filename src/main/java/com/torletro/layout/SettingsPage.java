/*
 * Drives a settings page whose switches and labels are kept in step with script code called
 * through HufHost. activate attaches click listeners that call named huf.DMSSettingController
 * functions and shows or hides optional rows by resource flags. The script calls back through the
 * JavascriptInterface methods, which update the views on the UI thread and record each text,
 * selected state and visibility in three sparse maps. postConfigChanged replays those maps onto
 * the current root view, restoring the last values that were pushed.
 */
package com.torletro.layout;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

public class SettingsPage extends BaseController
{
    static final String TAG = SettingsPage.class.getSimpleName();

    /**
     * Maps a view id to the last text set by a callback. It is a raw SparseArray, so
     * postConfigChanged casts the values to String.
     */
    private SparseArray textValues;

    /**
     * Maps a switch id to the selected state recorded by the toggle callbacks.
     */
    SparseBooleanArray selectedStates;

    /**
     * Maps a view id to a visibility constant; only the DMS details layout is recorded here.
     */
    SparseIntArray visibilityStates;

    /**
     * The maps start empty, so postConfigChanged restores nothing until a callback has recorded a
     * value.
     */
    public SettingsPage(HufHost host)
    {
        super(host, PageType.DMSSetting);
        
        this.textValues = new SparseArray();
        this.selectedStates = new SparseBooleanArray();
        this.visibilityStates = new SparseIntArray();
    }
    
    @Override
    public int getBGDrawable()
    {
        ApplicationPreferences applicationPreferences = ApplicationPreferences.getInstance(App.getAppContext());
        int bgID = -1;
        if (applicationPreferences != null)
        {
            bgID = applicationPreferences.getBackgroundID();
        }
        // A value of -1, whether the preferences are missing or the stored id is -1, falls back to
        // the default background drawable.
        if (bgID == -1)
        {
            bgID = R.drawable.medialocation_bg;
        }
        return bgID;
    }

    /**
     * Wires every listener each time it runs. Most looked-up views are used without a null check,
     * so the layout must contain them; only the renderer row is checked.
     */
    @Override
    public void activate()
    {
        /* Settings Page */
        {
            View view = getRootView();
            if(view != null)
            {
                View b = null;
                
                b = view.findViewById(R.id.DMSSettingEnable);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The DMS and renderer switches flip their own selection at once and then
                        // send the request with a fixed string argument.
                        v.setSelected(!v.isSelected());
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMS", new String[] {"2131690056"});
                    }
                });
                
                b = view.findViewById(R.id.DMSSettingRendererEnable);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        v.setSelected(!v.isSelected());
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMR", new String[] {"2131690069"});
                    }
                });
                
                b = view.findViewById(R.id.DMSSettingMusicEnable);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The media switches do not flip themselves directly. Each computes the
                        // opposite state and applies it through its toggle method, which also
                        // records the new state for replay.
                        boolean enable = !v.isSelected();
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareAudio", null);
                        toggleMusicEnable(enable);
                    }
                });

                b = view.findViewById(R.id.DMSSettingPhotoEnable);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        boolean enable = !v.isSelected();
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareImage", null);
                        togglePhotoEnable(enable);
                    }
                });
                
                b = view.findViewById(R.id.DMSSettingVideoEnable);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        boolean enable = !v.isSelected();
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareVideo", null);
                        toggleVideoEnable(enable);
                    }
                });
            }
        }
        
        /* Page button */
        {
            View view = getRootView();
            if(view != null)
            {
                View b = view.findViewById(R.id.TopBackButton);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                      HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.backBtnClicked", null);
                    }
                });
                
                // When CONFIG_ENABLE_DMS is false, the DMS row is removed with GONE and its enable
                // and clear-list buttons get no listeners.
                if (App.getResBoolean(R.bool.CONFIG_ENABLE_DMS))
                {
                    view.findViewById(R.id.DMSSettingPageDMSButton).setVisibility(View.VISIBLE);
                    
                    b = view.findViewById(R.id.DMSSettingPageEnableButton);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMS", null);
                        }
                    });
                    
                    b = view.findViewById(R.id.DMSSettingPageClearListButton);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.onCleanAllowListClick", null);
                        }
                    });
                }
                else
                {
                    view.findViewById(R.id.DMSSettingPageDMSButton).setVisibility(View.GONE);
                }
                
                b = view.findViewById(R.id.DMSSettingPageFriendlyNameButton);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setFriendlyName", null);
                    }
                });

                // The renderer row is shown only when CONFIG_ENABLE_DMR is true; otherwise it is
                // removed from layout with GONE.
                final View rendererView = view.findViewById(R.id.DMSSettingPageDMRButton);
                if (rendererView != null)
                {
                    int visibility = View.GONE;
                    if (App.getResBoolean(R.bool.CONFIG_ENABLE_DMR))
                    {
                        visibility = View.VISIBLE;
                    }
                    rendererView.setVisibility(visibility);
                }

                final View networkInformationView = view.findViewById(R.id.NetworkInformationButton);
                // The network information row gets a click listener only when it is shown.
                if (App.getResBoolean(R.bool.CONFIG_NETWORK_INFO))
                {
                    networkInformationView.setVisibility(View.VISIBLE);
                    networkInformationView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.networkInformationClick", null);
                        }
                    });
                }
                else
                {
                    networkInformationView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reapplies texts, then selected states, then visibilities. Every recorded id must still exist
     * under the root view, because these lookups are not null-checked.
     */
    @Override
    public void postConfigChanged()
    {
        for (int i = 0; i < this.textValues.size(); ++i)
        {
            int id = this.textValues.keyAt(i);
            ((TextView) getRootView().findViewById(id)).setText((String)this.textValues.get(id));
        }
        
        Log.v(TAG, "restoreAllSwitchButtonConfig");
        for (int i = 0; i < this.selectedStates.size(); ++i)
        {
            int id = this.selectedStates.keyAt(i);
            getRootView().findViewById(id).setSelected(this.selectedStates.get(id));
        }
        
        for (int i = 0; i < this.visibilityStates.size(); ++i)
        {
            int id = this.visibilityStates.keyAt(i);
            getRootView().findViewById(id).setVisibility(this.visibilityStates.get(id));
        }
    }

    /**
     * Posts its work with HufHost.runOnUiThread, because script calls may arrive off the UI
     * thread; the video switch's click listener calls it too. It sets the label to the localized
     * Enable or Disable string and selects the switch to match. It records both so that
     * postConfigChanged can restore them.
     */
    @JavascriptInterface
    public void toggleVideoEnable(final boolean enable)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            public void run()
            {
                Log.v(TAG, "toggleVideoEnable: " + enable);
                final View enableBtn = getRootView().findViewById(R.id.DMSSettingVideoEnable);
                final TextView statusText = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageVideoResult);

                String str = enable? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable);
                statusText.setText(str);
                enableBtn.setSelected(enable);
                putTextValue(R.id.textViewDMSSettingPageVideoResult, str);
                selectedStates.put(R.id.DMSSettingVideoEnable, enable);
            }
        });
    }

    /**
     * Follows the same pattern as the video toggle but for the renderer switch; no code in this
     * class calls it.
     */
    @JavascriptInterface
    public void toggleRendererEnable(final boolean enable)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            public void run()
            {
                Log.v(TAG, "toggleRendererEnable: " + enable);
                final View enableBtn = getRootView().findViewById(R.id.DMSSettingRendererEnable);
                final TextView statusText = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageMediaRendererResult);

                String str = enable? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable);
                statusText.setText(str);
                enableBtn.setSelected(enable);
                putTextValue(R.id.textViewDMSSettingPageMediaRendererResult, str);
                selectedStates.put(R.id.DMSSettingRendererEnable, enable);
            }
        });
    }

    /**
     * Follows the same pattern for the photo switch and is also called from that switch's click
     * listener.
     */
    @JavascriptInterface
    public void togglePhotoEnable(final boolean enable)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            public void run()
            {
                Log.v(TAG, "togglePhotoEnable: " + enable);
                final View enableBtn = getRootView().findViewById(R.id.DMSSettingPhotoEnable);
                final TextView statusText = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPagePhotoResult);

                String str = enable? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable);
                statusText.setText(str);
                enableBtn.setSelected(enable);
                putTextValue(R.id.textViewDMSSettingPagePhotoResult, str);
                selectedStates.put(R.id.DMSSettingPhotoEnable, enable);
            }
        });
    }

    /**
     * Follows the same pattern for the music switch and is also called from that switch's click
     * listener.
     */
    @JavascriptInterface
    public void toggleMusicEnable(final boolean enable)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            public void run()
            {
                Log.v(TAG, "toggleMusicEnable: " + enable);
                final View enableBtn = getRootView().findViewById(R.id.DMSSettingMusicEnable);
                final TextView statusText = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageMusicResult);

                String str = enable? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable);
                statusText.setText(str);
                enableBtn.setSelected(enable);
                putTextValue(R.id.textViewDMSSettingPageMusicResult, str);
                selectedStates.put(R.id.DMSSettingMusicEnable, enable);
            }
        });
    }

    /**
     * Besides the label and switch, it shows the details layout when enabled and removes it with
     * GONE when disabled. For example, enable false records GONE under layoutDMSSettingDetails, so
     * the section stays hidden after a replay.
     */
    @JavascriptInterface
    public void toggleDMSSettingEnable(final boolean enable)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            public void run()
            {
                Log.v(TAG, "toggleDMSSettingEnable: " + enable);
                final View enableBtn = getRootView().findViewById(R.id.DMSSettingEnable);
                final TextView statusText = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageEnableResult);
                
                String strResult = enable? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable);
                
                statusText.setText(strResult);
                enableBtn.setSelected(enable);
                putTextValue(R.id.textViewDMSSettingPageEnableResult, strResult);
                selectedStates.put(R.id.DMSSettingEnable, enable);

                int visibiliy = enable? View.VISIBLE : View.GONE;
                getRootView().findViewById(R.id.layoutDMSSettingDetails).setVisibility(visibiliy);
                visibilityStates.put(R.id.layoutDMSSettingDetails, visibiliy);
            }
        });
    }
    
    /**
     * Shows the name pushed by the script and records it so that postConfigChanged can show it
     * again.
     */
    @JavascriptInterface
    public void setFriendlyName(final String friendlyName)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            @Override
            public void run()
            {
                ((TextView) getRootView().findViewById(R.id.textViewDMSSettingPageFriendlyName)).setText(friendlyName);
                putTextValue(R.id.textViewDMSSettingPageFriendlyName, friendlyName);
            }
        });      
    }
    
    /**
     * A later call for the same id replaces the earlier text.
     */
    final void putTextValue(final int id, final String text)
    {
        this.textValues.put(id, text);
    }
    
    /**
     * Deselects the view with the given id and ignores an id that is not found. Unlike the
     * toggles, it leaves selectedStates unchanged.
     */
    @JavascriptInterface
    public void clearCheckBox(final int id)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            @Override
            public void run()
            {
                if (getRootView().findViewById(id) != null)
                {
                    getRootView().findViewById(id).setSelected(false);
                }
            }
        });
    }

    /**
     * Shows the given SSID text and records it so that postConfigChanged can show it again.
     */
    @JavascriptInterface
    public void setNetworkInformationTextViewUI(final String ssid)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
            @Override
            public void run()
            {
                ((TextView)getRootView().findViewById(R.id.textViewNetworkInformationSSID)).setText(ssid);
                putTextValue(R.id.textViewNetworkInformationSSID, ssid);
            }
        });
    }
}
