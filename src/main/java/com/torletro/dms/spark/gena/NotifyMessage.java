/*
 * Builds GENA event notification headers: SID gets the "uuid:" prefix added, and SEQ holds the
 * event number in decimal.
 */
package com.torletro.dms.spark.gena;

import com.torletro.dms.spark.client.ClientRequest;

public final class NotifyMessage extends ClientRequest {
    public final void setSid(String uuid) {
        setHeader("SID", SubscriptionUtil.toUuid(uuid));
    }

    public final void setSeq(long seqNum) {
        setHeader("SEQ", Long.toString(seqNum));
    }
}
