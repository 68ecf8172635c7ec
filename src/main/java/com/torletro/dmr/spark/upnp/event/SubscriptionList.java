/*
 * Raw Vector of Subscription objects, where getSubscription returns null instead of throwing when
 * the index is out of range.
 */
package com.torletro.dmr.spark.upnp.event;

import java.util.Vector;

/**
 * list of UPnP {@link Subscription}
 */
public final class SubscriptionList extends Vector
{
    
    public final Subscription getSubscription(final int index)
    {
        Object s = null;
        try
        {
            s = get(index);
        }
        catch (final Exception e)
        {
        }
        return (Subscription) s;
    }
    
}
