// Stand-in for the in-app billing helper's purchase-finished listener (obfuscated name); it is
// also the listener under its readable name.
package com.b.a.a.a;

import com.store.billing.iab.util.BillingResult;
import com.store.billing.iab.util.PurchaseFinishedListener;

public interface e extends PurchaseFinishedListener {
    void a(h result, j purchase);

    @Override
    default void onPurchaseFinished(BillingResult result, j purchase) {
        a(result, purchase);
    }
}
