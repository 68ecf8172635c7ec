/*
 * Event notification message whose SID header holds the subscription id with a "uuid:" prefix, and
 * whose SEQ header holds the sequence number in decimal.
 */
package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.soap.MessageBase;

public final class NotifyMessage extends MessageBase
{

    public final void setSubscriptionId(final String sub)
    {
        setHeader("SID", EventUtil.toUuid(sub));
    }

    public final void setSequence(final long value)
    {
        setHeader("SEQ", Long.toString(value));
    }
}
