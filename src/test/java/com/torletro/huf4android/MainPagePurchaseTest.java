/*
 * Drives MainPage under Robolectric through purchase, activation and native ads where nothing
 * outside answers: billing is unavailable unless a test puts its own helper and store service in
 * place, the entered activation code is refused, and ad requests get no fill. setUp clears the
 * singletons that tests share, points NetworkManager at a local port, keeps DownloadService from
 * binding, and brings the page to Home before reading the cart button. Dialogs show and close only
 * when the main looper is idled, so idle and tap run it after each step.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.b.a.a.a.d;
import com.b.a.a.a.j;
import com.store.billing.iab.util.BillingResult;
import com.torletro.layout.PageType;
import com.torletro.network2.NetworkManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.billing.InAppPurchaseManager;
import com.torletro.spark.download.DownloadService;
import com.torletro.util.AdStatsManager;
import com.torletro.util.FbNativeAdManager;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VideoPositionPreferences;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Purchase, activation and ads from MainPage: billing answers unpaid, activation refuses, ads
 * never fill.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPagePurchaseTest {
    private MainPage page;
    /**
     * The shopping cart button; the tests expect it visible until the upgrade is bought and gone
     * afterwards.
     */
    private View cart;

    @Before
    public void setUp() {
        // A fresh process: no singleton kept from an earlier test.
        for (Class<?> c : new Class<?>[] { VideoPositionPreferences.class, ApplicationPreferences.class, AdStatsManager.class }) {
            // Clears each class's static "instance" so getInstance builds a new one for this
            // test's application; setStaticField throws if a class has no field of that name.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "mInstance", null);
        // The reference count restarts at zero along with the null instance.
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "mRefCount", new AtomicInteger(0));
        ReflectionHelpers.setStaticField(FbNativeAdManager.class, "sInstance", null);
        FbNativeAdManager.destroyAll();
        // Downloads are not this job: their service is not bound.
        Application app = RuntimeEnvironment.getApplication();
        // Binding to DownloadService fails in this test application, so the page runs without the
        // download service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
        // The maker's status API (NetworkManager's first request) stays on this machine; nothing answers there.
        NetworkManager.setUriDomain("http://127.0.0.1:9", "http://127.0.0.1:9");
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        // The page has loaded and its script shows Home.
        shadowOf(page.mWebView).getWebViewClient().onPageFinished(page.mWebView, "file:///android_asset/MainPage.html");
        page.getLayoutManager().pushView("Home");
        // Runs what pushView posted, so Home is in place before the cart button is looked up.
        idle();
        cart = page.findViewById(R.id.imageButtonShoppingCart);
    }

    private static void idle() {
        // Robolectric's paused main looper runs posted tasks only when idled; each step that shows
        // or closes a dialog relies on this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button of the latest dialog whose label starts with the given text. */
    private static void tap(String label) {
        // Idles first, so a dialog that the last click posted is showing before getLatestDialog is
        // read.
        idle();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText finds views whose text contains the label, so the loop below keeps
        // only a Button whose text starts with it; both use the trimmed label.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label.trim(), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(label.trim())) {
                v.performClick();
                idle();
                return;
            }
        }
        // No matching button in the latest dialog fails the test with the label named.
        throw new AssertionError("no button " + label);
    }

    @Test
    public void startsLockedAndBuyingWithoutBillingEndsUnpaid() {
        assertFalse(ProductActivation.isActivated());
        assertFalse(VideoPositionPreferences.getInstance(page).isDTSEnable());
        // Starting state: not activated, the DTS upgrade off and the cart shown.
        assertEquals(View.VISIBLE, cart.getVisibility());

        cart.performClick();
        tap(page.getString(R.string.Back)); // "billing unavailable"

        // Closing that dialog changes nothing: the upgrade is still off and the cart still shown.
        assertFalse(VideoPositionPreferences.getInstance(page).isDTSEnable());
        assertEquals(View.VISIBLE, cart.getVisibility());
    }

    @Test
    public void purchaseHandedInUnlocksUpgradeAndHidesCart() {
        // The test's own billing helper: set up, and its store hands out a buy intent.
        d billing = new d(page, "");
        billing.c = true;
        // The stub's getBuyIntent returns a bundle whose "BUY_INTENT" is a PendingIntent for an
        // empty Intent, so the purchase flow has something to start for a result.
        billing.service = new IInAppBillingService() {
            @Override
            public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                Bundle bundle = new Bundle();
                // FLAG_IMMUTABLE gives the PendingIntent the mutability flag that recent Android
                // releases require.
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(page, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        InAppPurchaseManager manager = InAppPurchaseManager.getInstance(page);
        // Puts the test's helper into the singleton, so the purchase goes to the stub service and
        // not to a real billing connection.
        manager.mHelper = billing;

        cart.performClick(); // Home's purchase helper takes the same manager
        // Gives back the reference taken by getInstance above; Home's purchase helper still holds
        // the same manager with the injected helper.
        manager.release();
        tap(page.getString(R.string.Upgrade));
        // The buy intent is started for a result with request code 10001, and the cart stays until
        // the purchase result arrives.
        assertEquals(10001, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertEquals(View.VISIBLE, cart.getVisibility());

        // Reports a finished purchase (result 0, "OK") of InAppPurchaseManager.mSKU_IAP_ID through
        // the listener that the helper kept from the purchase call.
        billing.purchaseListener.onPurchaseFinished(new BillingResult(0, "OK"), new j(InAppPurchaseManager.mSKU_IAP_ID, ""));
        idle();
        // The purchase turns on the DTS upgrade, and the page hides the cart.
        assertTrue(VideoPositionPreferences.getInstance(page).isDTSEnable());
        assertEquals(View.GONE, cart.getVisibility());
    }

    @Test
    public void firstLaunchActivationCodeIsRefusedAndNothingStored() {
        // After setUp the first-launch question is the latest dialog; this button of it opens the
        // dialog with the code entry fields.
        tap(page.getString(R.string.Yes_I_have_PowerDVD_Ultra));
        ViewGroup fields = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutEditText);
        // Every code field gets "A", so each field is filled but the code is no valid serial.
        for (int i = 0; i < fields.getChildCount(); i++) {
            ((EditText) fields.getChildAt(i)).setText("A");
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();

        assertFalse(ProductActivation.isActivated());
        // On refusal neither preference key is written, and ads stay shown.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(page).contains("isProductActivated"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(page).contains("isCloudOrNot"));
        assertTrue(ApplicationPreferences.getInstance(page).isAdMobIsShown());
        // The code dialog keeps showing the invalid-serial message.
        assertEquals(page.getString(R.string.You_did_not_enter_a_valid_serial_number_Please_re_enter_the_number),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    /** Home asked for its native ad when shown; none filled. Shown again within the period, it asks nothing new. */
    @Test
    public void homeAdWithNoFillLeavesNoAdViewAndCountsOneFailure() {
        // Home is activated again here; the counts below still read 1 afterwards, which shows that
        // this second showing sent no new request.
        page.getLayoutManager().getController(PageType.Home).activate();
        idle();

        AdStatsManager stats = AdStatsManager.getInstance();
        assertEquals(1, stats.counts.mainRequest);
        assertEquals(1, stats.counts.mainFbFail);
        // The total equals the single main failure, so no other placement counted a failure.
        assertEquals(1, stats.getTotalFailCount());
        // With no fill the native ad layout stays gone while layoutMoovieLive stays shown.
        assertEquals(View.GONE, page.findViewById(R.id.layoutNativeAds).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutMoovieLive).getVisibility());
    }
}
