/*
 * Builds a subscription reply that carries the server name from construction, a SID with the
 * "uuid:" prefix and a TIMEOUT in GENA form.
 */
package com.torletro.dms.spark.gena;

import com.torletro.dms.spark.http.HttpResponse2;
import com.torletro.dms.spark.upnp.ServerInfo;

public final class SubscribeResponse extends HttpResponse2 {
    public SubscribeResponse() {
        setServer(ServerInfo.getServerName());
    }

    public final void setSid(String uuid) {
        setHeader("SID", SubscriptionUtil.toUuid(uuid));
    }

    public final void setTimeout(long seconds) {
        setHeader("TIMEOUT", SubscriptionUtil.formatTimeout(seconds));
    }
}
