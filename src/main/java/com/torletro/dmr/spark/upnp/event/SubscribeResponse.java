/*
 * SUBSCRIBE response: the constructor sets SERVER, SID gets a "uuid:" prefix, and a timeout of -1
 * is written as "infinite", while 1800 is written as "Second-1800".
 */
package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.http.HttpResponse2;
import com.torletro.dmr.spark.upnp.ServerInfo;

public final class SubscribeResponse extends HttpResponse2
{

    public SubscribeResponse()
    {
        super();
        setServer(ServerInfo.getServerName());
    }

    public final void setSubscriptionId(final String sub)
    {
        setHeader("SID", EventUtil.toUuid(sub));
    }

    public final void setTimeout(final long timeoutSec)
    {
        setHeader("TIMEOUT",
                (timeoutSec == -1) ? "infinite" : ("Second-" + Long.toString(timeoutSec)));  
    }
}
