/*
 * Wraps an InAppPurchaseManager to check the one in-app item and drive the dialogs around buying
 * it on a HufHost activity. queryPurchases asks the billing helper for that SKU's inventory, and
 * its callback shows either the unavailable dialog or the purchase dialog. The purchase dialog's
 * Upgrade button starts the buy flow directly on the manager's BillingHelper. The outcome comes
 * back through a PurchaseCallback, which either reopens these dialogs or calls the host's
 * handleIAP actions. The helper and activity fields are shared by every path. After release clears
 * helper, queries and Upgrade clicks return early.
 */
package com.torletro.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torletro.async.IAsyncContinue;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.billing.InAppPurchaseManager;
import com.torletro.spark.billing.PriceQueryListener;
import com.torletro.spark.billing.PurchaseCallback;
import com.torletro.widget.DialogBridge;
import com.store.billing.iab.util.BillingHelper;
import com.store.billing.iab.util.BillingResult;
import com.store.billing.iab.util.PurchaseFinishedListener;

import java.util.ArrayList;

public class DtsPurchaseHelper {

    private final static String logTag = DtsPurchaseHelper.class.getSimpleName();

    /**
     * Comes from InAppPurchaseManager.getInstance and is set to null by release; queryPurchases
     * and the Upgrade click check for null before using it.
     */
    InAppPurchaseManager helper = null;
    /**
     * Stops overlapping queries: set before the inventory request starts and cleared in both
     * callback branches, so a second call made while one is pending returns at once.
     */
    boolean checkInProgress = false;
    HufHost activity = null;

    public DtsPurchaseHelper(HufHost act) {
        helper = InAppPurchaseManager.getInstance(act);
        activity = act;
    }

    /**
     * Call at most once, since a second call would dereference the already cleared helper.
     */
    public void release() {
        helper.release();
        helper = null;
    }

    /**
     * Passes the activity result to the manager and returns its answer. It calls helper without a
     * null check, so it must only run before release.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void queryPurchases(final boolean showPremiumOffer) {
        if (helper == null || checkInProgress) {
            return;
        }
        checkInProgress = true;

        // Reads helper once so the rest of the method works on one instance.
        InAppPurchaseManager manager = helper;
        IAsyncContinue callback = new IAsyncContinue() {

            // The result must be an Integer code. Any code other than 3 still offers the purchase,
            // just without a date suffix.
            @Override
            public void onError(Object result) {
                // 3: billing unavailable
                if (3 == ((Integer) result).intValue()) {
                    showUnavailableDialog();
                } else {
                    showPurchaseDialog(null, showPremiumOffer);
                }
                checkInProgress = false;
            }

            @Override
            public void onResult(Object result) {
                showPurchaseDialog((String) result, showPremiumOffer);
                checkInProgress = false;
            }
        };

        // A missing billing helper is reported synchronously as code 3, which shows the
        // unavailable dialog and clears checkInProgress before setUp runs.
        if (manager.mHelper == null) {
            callback.onError(3);
            manager.setUp();
        } else {
            // The query covers just the single SKU the app sells.
            ArrayList<String> skus = new ArrayList<>();
            skus.add(InAppPurchaseManager.mSKU_IAP_ID);
            try {
                manager.mHelper.queryInventoryAsync(skus, new PriceQueryListener(manager, callback));
            } catch (IllegalStateException e) {
                // A helper that refuses the async query is turned into error code 1 through
                // postError instead of propagating the exception.
                callback.postError(1);
            }
        }
    }

    /**
     * The date becomes a suffix on the info text and the Upgrade label: "X" gives " (X)", while
     * null or "" gives "". Nothing is shown if the activity is finishing.
     */
    private void showPurchaseDialog(String date, final boolean showPremiumOffer) {
        if (activity.isFinishing()) {
            return;
        }

        final String name = (TextUtils.isEmpty(date) ? "" : (" (" + date + ")"));
        final String title;
        final String info;
        final DialogBridge dialog = new DialogBridge(activity);

        // The premium text is used only when the build is the free version and the caller asked
        // for the offer; otherwise the DTS text is shown, picking its free or paid wording from
        // the same flag.
        if (App.getResBoolean(R.integer.CONFIG_IS_FREE_VER) && showPremiumOffer) {
            title = App.getResString(R.string.Premium);
            info = String.format(App.getResString(R.string.PurchasePremium), name);
        } else {
            title = App.getResString(R.string.DTS_Audio);
            info = App.getResBoolean(R.integer.CONFIG_IS_FREE_VER) ? App.getResString(R.string.PurchaseDTSInformationFree) : App.getResString(R.string.PurchaseDTSInformation);
        }

        // The first button hides the dialog and reports that the user declined; the second button,
        // labelled Upgrade plus the date suffix, starts the purchase.
        dialog.showBlockDialog(title, info,
                App.getResString(R.string.no_thanks),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                        activity.handleIAPNoAction();
                    }
                },
                App.getResString(R.string.Upgrade) + name,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Once release has run, a click does nothing and the dialog stays on
                        // screen.
                        if (helper != null) {
                            dialog.hideDialog();
                            InAppPurchaseManager manager = helper;
                            Activity act = activity;
                            PurchaseCallback callback = new PurchaseCallback() {

                                @Override
                                public void onSuccess() {
                                    activity.handleIAPUpgradeAction();
                                }

                                @Override
                                public void onFailure(int errCode) {
                                    // 3: billing unavailable, 2: item already owned
                                    if (3 == errCode) {
                                        showUnavailableDialog();
                                    } else if (2 == errCode) {
                                        // Code 2 counts as success: the user is told the item is
                                        // already theirs and the upgrade action runs just as it
                                        // does in onSuccess.
                                        dialog.showBlockDialog(R.string.item_purchased);
                                        activity.handleIAPUpgradeAction();
                                    } else {
                                        // Any other failure reopens the same offer with the same
                                        // date and flag, so the user can retry.
                                        showPurchaseDialog(date, showPremiumOffer);
                                    }
                                }
                            };

                            // Unlike queryPurchases, this path reports unavailable only when
                            // manager.setupState is also 3. In any other state the flow below runs, and
                            // an exception there is only logged, with no callback.
                            if (manager.mHelper == null && 3 == manager.setupState) {
                                callback.onFailure(3);
                                manager.setUp();
                            } else {
                                try {
                                    BillingHelper billingHelper = manager.mHelper;
                                    String sku = InAppPurchaseManager.mSKU_IAP_ID;
                                    PurchaseFinishedListener listener = new com.torletro.spark.billing.PurchaseFinishedListener(manager, callback);
                                    // Guards run first: not disposed, setup done, then the helper
                                    // is marked as busy with an async operation. Each early exit
                                    // below calls flagEndAsync before notifying the listener, so
                                    // the busy mark is cleared on every reported outcome.
                                    billingHelper.checkNotDisposed();
                                    billingHelper.checkSetupDone("launchPurchaseFlow");
                                    billingHelper.flagStartAsync("launchPurchaseFlow");
                                    if ("inapp".equals("subs") && !billingHelper.subscriptionsSupported) {
                                        BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                                        billingHelper.flagEndAsync();
                                        listener.onPurchaseFinished(result, null);
                                    } else {
                                        try {
                                            billingHelper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
                                            // Requests a buy intent using billing API version 3,
                                            // this app's package, the SKU, item type "inapp" and
                                            // an empty developer payload.
                                            Bundle buyIntentBundle = billingHelper.service.getBuyIntent(3, billingHelper.context.getPackageName(), sku, "inapp", "");
                                            int response = billingHelper.getResponseCodeFromBundle(buyIntentBundle);
                                            // Any non-zero response code means the intent cannot
                                            // be used; it is reported through the listener with
                                            // that same code.
                                            if (response != 0) {
                                                billingHelper.logError("Unable to buy item, Error response: " + BillingHelper.getResponseDesc(response));
                                                billingHelper.flagEndAsync();
                                                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                                            } else {
                                                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                                                billingHelper.logDebug("Launching buy intent for " + sku + ". Request code: 10001");
                                                // The request code, listener and item type are
                                                // stored on the helper before launching. The
                                                // purchase result returns to the activity with
                                                // request code 10001, and that result is what
                                                // handleActivityResult passes to the manager.
                                                billingHelper.requestCode = 10001;
                                                billingHelper.purchaseListener = listener;
                                                billingHelper.purchasingItemType = "inapp";
                                                act.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(),
                                                        0, 0, 0);
                                            }
                                        } catch (IntentSender.SendIntentException e) {
                                            billingHelper.logError("SendIntentException while launching purchase flow for sku " + sku);
                                            e.printStackTrace();
                                            billingHelper.flagEndAsync();
                                            listener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
                                        } catch (RemoteException e) {
                                            billingHelper.logError("RemoteException while launching purchase flow for sku " + sku);
                                            e.printStackTrace();
                                            billingHelper.flagEndAsync();
                                            listener.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
                                        }
                                    }
                                } catch (Exception e) {
                                    // The dialog was already hidden above, so when this catch is
                                    // reached the user sees nothing further.
                                    Log.d(InAppPurchaseManager.TAG, "iaplog Purchase Exception: e = " + e);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Shows a single Back button; pressing it hides the dialog and sends the host to its account
     * check action. Nothing is shown if the activity is finishing.
     */
    private void showUnavailableDialog() {
        if (activity.isFinishing()) {
            return;
        }

        String appName = App.getResString(R.string.PowerDVD_Android);
        // The app name fills the placeholder in the unavailable message and also serves as the
        // title.
        String msg = App.getResString(R.string.billing_unavailable, appName);

        final DialogBridge dialog = new DialogBridge(activity);
        dialog.showBlockDialog(appName, msg, App.getResString(R.string.Back),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                        activity.handleIAPCheckGoogleAccountAction();
                    }
                }
        );
    }
}
