// Stand-in for the in-app billing helper's purchase-finished listener under its readable name.
package com.store.billing.iab.util;

import com.b.a.a.a.j;

public interface PurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, j purchase);
}
