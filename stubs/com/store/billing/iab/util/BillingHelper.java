// Stand-in for the in-app billing helper under its readable name (com.b.a.a.a.d is the same
// helper under its obfuscated names). It is set up only when the Play billing service connects;
// a query then answers with an inventory that holds no purchase (unpaid). No purchase flow is
// started by the helper itself.
package com.store.billing.iab.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.b.a.a.a.g;
import com.b.a.a.a.i;

import java.util.List;

public class BillingHelper {
    private static final String TAG = "BillingHelper";

    public Context context;
    public IInAppBillingService service;
    public boolean subscriptionsSupported;
    public int requestCode;
    public PurchaseFinishedListener purchaseListener;
    public String purchasingItemType;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether setup finished; the obfuscated helper keeps this in its own field. */
    protected boolean isSetupDone() {
        return false;
    }

    /** Whether the helper was disposed of; the obfuscated helper keeps this in its own field. */
    protected boolean isDisposed() {
        return false;
    }

    public void checkNotDisposed() {
        if (isDisposed()) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!isSetupDone()) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Answers on the main thread with an inventory that holds no purchase. */
    public void queryInventoryAsync(List<String> skus, final g listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The skus are ignored and the billing service is never asked. The billing helper queries
        // purchases and SKU details on a background thread before it answers.
        new Handler(Looper.getMainLooper()).post(() -> {
            flagEndAsync();
            if (!isDisposed() && listener != null) {
                listener.a(new BillingResult(0, "Inventory refresh successful."), new i());
            }
        });
    }

    /** The bundle's RESPONSE_CODE; a bundle without one means success (0). */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        logError("Unexpected type for bundle response code: " + code.getClass().getName());
        throw new IllegalStateException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /** Play billing's response codes 0 to 8 by name; others by number. */
    public static String getResponseDesc(int code) {
        // The helper's own error codes, -1000 and below, get no name here. The billing helper
        // names them from its own message list.
        String[] names = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable",
                "Item Unavailable", "Developer Error", "Error", "Item Already Owned",
                "Item Not Owned"};
        return code >= 0 && code < names.length ? code + ":" + names[code] : "Unknown response " + code;
    }

    public void logDebug(String message) {
        Log.d(TAG, message);
    }

    public void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }
}
