/*
 * Wraps an incoming subscription request and reads its CALLBACK, SID and TIMEOUT headers, with the
 * body length fixed at zero.
 */
package com.torletro.dms.spark.gena;

import com.torletro.dms.spark.http.HttpRequest;

public final class SubscribeRequest extends HttpRequest {
    public SubscribeRequest() {
        setContentLength(0L);
    }

    public SubscribeRequest(HttpRequest request) {
        this();
        set(request);
    }

    public final String getCallback() {
        return getEnclosedHeaderValue("CALLBACK", "<", ">");
    }

    public final boolean hasCallback() {
        String callback = getCallback();
        return callback != null && callback.length() > 0;
    }

    public final String getSid() {
        String sid = getHeaderValue("SID");
        // Strips a leading "uuid:" (case-sensitive), so "uuid:42" gives "42"; a missing SID gives
        // an empty string.
        sid = sid == null ? "" : sid.startsWith("uuid:") ? sid.substring("uuid:".length(), sid.length()) : sid;
        return sid == null ? "" : sid;
    }

    public final boolean hasSid() {
        String sid = getSid();
        return sid != null && sid.length() > 0;
    }

    public final long getTimeout() {
        // "Second-300" gives 300, while "infinite" has no '-' and fails to parse, giving -1.
        return SubscriptionUtil.parseTimeout(getHeaderValue("TIMEOUT"));
    }

    public final void post(SubscribeResponse response) {
        super.post(response);
    }
}
