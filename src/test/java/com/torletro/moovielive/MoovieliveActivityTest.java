/*
 * Checks which portal address MoovieliveActivity loads into its web view, depending on the DTS
 * purchase flag in VideoPositionPreferences. The helper builds the activity, sets the flag, runs
 * setup, then reads the last URL Robolectric recorded for the web view.
 */
package com.torletro.moovielive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.VideoPositionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoovieliveActivityTest {

    /** Opens the portal as OpenMoovieliveClickListener does; the free build is premium only with DTS bought. */
    private static String portalUrl(boolean dtsBought) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoovieliveActivity.class);
        ActivityController<MoovieliveActivity> controller = Robolectric.buildActivity(MoovieliveActivity.class, intent);
        // The flag is written on the built but not yet created activity, so the preference is
        // already in place when setup() runs the lifecycle that loads the page.
        VideoPositionPreferences.getInstance(controller.get()).setIsDTSEnable(dtsBought);
        MoovieliveActivity activity = controller.setup().get();
        // The page load is read from the WebView's shadow, which records each URL passed to it.
        return shadowOf((WebView) activity.findViewById(R.id.moovielive)).getLastLoadedUrl();
    }

    @Test
    public void portalPageForPremiumAndFreeUsers() {
        // A bought DTS gives the premium index page; without it the free page is tagged with a
        // source parameter.
        assertEquals("http://www.videoportal.example/index.do?iap=premium", portalUrl(true));
        assertEquals("http://www.videoportal.example/?utm_source=pmp", portalUrl(false));
    }
}
