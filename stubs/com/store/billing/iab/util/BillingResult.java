// Stand-in for the in-app billing helper's result under its readable name: the same as the
// obfuscated com.b.a.a.a.h (a = response code, 0 is success; b = message).
package com.store.billing.iab.util;

import com.b.a.a.a.h;

public class BillingResult extends h {
    public BillingResult(int response, String message) {
        super(response, message);
    }
}
