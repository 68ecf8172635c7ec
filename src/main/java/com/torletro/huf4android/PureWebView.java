/*
 * Opens a full-screen WebView on a local asset page chosen by the int extra "openwebpage", and
 * finishes at once when that extra is absent. getPageUrl maps 103 to a user guide in the device
 * locale and 105 to the license page. Any other value keeps the empty URL. The WebView gets the
 * shared settings from MediaUtils and a DtsBridge exposed to page scripts as HUFPALMODULE.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;

import java.util.Arrays;
import java.util.Locale;

/**
  * PureWebView
  *
  * This activity is used to show pure webviews
 */
public class PureWebView extends Activity
{
    private final static String TAG = PureWebView.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int type = intent.getIntExtra("openwebpage", -1);
        String url = "";
        // -1 is the default for a missing extra; the activity ends without setting any content
        // view.
        if (type == -1)
        {
            finish();
            return;
        }
        WebView webview = new WebView(this);
        MediaUtils.configureWebSettings(webview.getSettings());
        webview.addJavascriptInterface(new DtsBridge(this), "HUFPALMODULE");
        url = getPageUrl(type);
        webview.loadUrl(url);
        setContentView(webview);
    }

    private String getPageUrl(int type)
    {
        String url = "";
        switch (type)
        {
            case 103: // User Guide
                // check locale
                String[] supportedLanguages = getString(R.string.CONFIG_LANGUAGES).split(",");
                String currentLocal = java.util.Locale.getDefault().toString();
                boolean isSupported = false;
                for (String lang : Arrays.asList(supportedLanguages))
                {
                    // A locale with an underscore is compared as is, ignoring case. A bare
                    // language such as "fr" becomes "fr_FR" on the first pass and stays so
                    // afterwards.
                    if (currentLocal.contains("_"))
                        lang = lang.toLowerCase(Locale.US);
                    else
                        currentLocal += "_" + currentLocal.toUpperCase(Locale.US);
                    if (currentLocal.equalsIgnoreCase(lang))
                    {
                        isSupported = true;
                        break;
                    }
                }
                // An unmatched locale falls back to en_US, as does a matched one whose help.htm
                // cannot be opened from assets.
                if (!isSupported)
                    currentLocal = "en_US";
                // check if user guide for current locale exists in assets dir
                String userguidePath = "userGuide/" + currentLocal + "/help.htm";
                try
                {
                    // Opening and closing the asset only checks that it exists; any exception
                    // triggers the fallback.
                    getAssets().open(userguidePath).close();
                }
                catch (Exception e)
                {
                    Log.w(TAG, userguidePath + " doesn't exist.");
                    currentLocal = "en_US";
                }

                url = "file:///android_asset/" + "userGuide/" + currentLocal + "/help.htm";
                break;

            case 105: // License
                url = "file:///android_asset/" + "license/" + "license.htm";
                // verify if the file exists
                try
                {
                    // Unlike the user guide, a missing license file is only logged, and the same
                    // URL is still returned.
                    getAssets().open("license/license.htm").close();
                }
                catch (Exception e)
                {
                    Log.w(TAG, "license/license.htm" + " doesn't exist.");
                }
                break;
        }
        // For any type other than 103 or 105, the initial empty url is returned and still passed
        // to loadUrl.
        return url;
    }
}
