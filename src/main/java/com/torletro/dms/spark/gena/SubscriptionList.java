/*
 * Holds subscription states in a Vector; lookups by index return null instead of throwing.
 */
package com.torletro.dms.spark.gena;

import java.util.Vector;

public final class SubscriptionList extends Vector {
    public final SubscriptionState getSubscription(int index) {
        try {
            return (SubscriptionState) get(index);
        } catch (Exception e) {
            return null;
        }
    }
}
