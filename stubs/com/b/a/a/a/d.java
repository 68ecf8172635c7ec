// Stand-in for the in-app billing helper (obfuscated name; the readable BillingHelper is the same
// helper). Members, as the callers use them: h context, j service connection, i billing service,
// n purchase listener, c setup done, d disposed; a() checks it is not disposed, c(msg) logs,
// a(skus, listener) queries the inventory, a(requestCode, resultCode, data) takes a purchase
// flow's result. Billing answers unpaid: the inventory holds no purchase.
package com.b.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.IInAppBillingService;
import com.store.billing.iab.util.BillingHelper;

import java.util.List;

public class d extends BillingHelper {
    public Context h;
    public ServiceConnection j;
    public IInAppBillingService i;
    public e n;
    public boolean c;
    public boolean d;

    public d(Context context, String base64PublicKey) {
        // base64PublicKey is dropped here; the billing helper keeps it to check purchase
        // signatures.
        super(context);
        this.h = this.context;
    }

    @Override
    protected boolean isSetupDone() {
        return c;
    }

    @Override
    protected boolean isDisposed() {
        return d;
    }

    /** Throws if the helper was disposed. */
    public void a() {
        checkNotDisposed();
    }

    public void c(String message) {
        logDebug(message);
    }

    /** Answers on the main thread with the inventory: it holds no purchase. */
    public void a(List<String> moreSkus, g listener) {
        queryInventoryAsync(moreSkus, listener);
    }

    /**
     * True when the result belongs to a purchase flow of this helper. The helper starts none,
     * so no result is its own.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
