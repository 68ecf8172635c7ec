/*
 * Launches PureWebView under Robolectric with an openwebpage extra and reads the URL its WebView
 * last loaded. With 103 it loads the en_US user guide under both en-US and fr-FR, with 105 the
 * licence page, and with no extra the activity is already finishing right after create.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PureWebViewTest {

    /** Starts the page as AboutPageController$10 (103) and $14 (105) do. */
    private static String open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PureWebView.class);
        intent.putExtra("openwebpage", page);
        PureWebView activity = Robolectric.buildActivity(PureWebView.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content frame, and getLastLoadedUrl
        // returns the URL most recently passed to loadUrl.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void userGuideForALocaleWithAGuideAndTheLicence() {
        assertEquals("file:///android_asset/userGuide/en_US/help.htm", open(103));
        assertEquals("file:///android_asset/license/license.htm", open(105));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void userGuideFallsBackForALocaleWithoutAGuide() {
        assertEquals("file:///android_asset/userGuide/en_US/help.htm", open(103));
    }

    @Test
    public void closesWithoutAPageToShow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PureWebView.class);
        // Only create runs, so the request to finish must already have been made inside onCreate.
        assertTrue(Robolectric.buildActivity(PureWebView.class, intent).create().get().isFinishing());
    }
}
