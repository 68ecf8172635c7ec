/*
 * Reads an event subscription request from the CALLBACK, SID and TIMEOUT headers of an HTTP
 * message. isSubscribe needs the SUBSCRIBE method and a non-empty callback. isRenew only checks
 * for a non-empty SID and never looks at the method.
 */
package com.torletro.dmr.spark.upnp.event;

import com.torletro.dmr.spark.http.HttpMessage;

/** For Event Subscription */
public final class SubscribeRequest extends HttpMessage
{
    
    public SubscribeRequest()
    {
        super();
        setContentLength(0L);
    }

    public SubscribeRequest(final HttpMessage httpMessage)
    {
        // this() runs first, so the content length is zero before set copies in the given message.
        this();
        set(httpMessage);
    }
    
    public final String getCallback()
    {
        // Text between the angle brackets of the CALLBACK header.
        return getEnclosedHeaderValue("CALLBACK", "<", ">");
    }
    
    public final boolean hasCallback()
    {
        final String callback = getCallback();
        if (callback != null && callback.length() > 0)
            return true;
        return false;
    }

    /** A new subscription: SUBSCRIBE with a callback. */
    public final boolean isSubscribe()
    {
        return isMethod("SUBSCRIBE") && hasCallback();
    }

    /** A request about a subscription that exists: it carries a SID. */
    public final boolean isRenew()
    {
        return hasSid();
    }

    public final String getSid()
    {
        // A missing header gives an empty string, and a leading "uuid:" is dropped, so "uuid:abc"
        // becomes "abc".
        String sid = getHeaderValue("SID");
        if (sid == null)
            sid = "";
        else if (sid.startsWith("uuid:"))
            sid = sid.substring(5, sid.length());

        if (sid == null)
            sid = "";
        return sid;
    }
    
    public final boolean hasSid()
    {
        // An empty result here means no SID, which also makes isRenew false.
        final String sid = getSid();
        if (sid != null && sid.length() > 0)
            return true;
        return false;
    }
    
    /**
     * 
     * @return long integer value in seconds. -1 means infinite.
     */
    public final long getTimeout()
    {
        // "Second-300" gives 300, while "infinite" fails parsing and gives -1.
        return EventUtil.parseTimeout(getHeaderValue("TIMEOUT"));
    } 
    
    public final void addHeader(final SubscribeResponse header)
    {
        super.addHeader(header);
    }
}
