package com.torletro.dmr.spark.upnp.event;

/**
 * UPnP subscription
 */
public final class Subscription
{
    // == public members
    /** SID */
    public String sid;
    private String sidPrefix;
    
    public String url;
    public String host;
    public String path;
    
    /** current sequence number for this subscriber */
    public long seq;
    
    public int state;
    
    /** UPnP subscription timeout in seconds. -1 means the subscription never expires. */
    public long timeoutSeconds;
    private long createdTime;
    // == public members

    public Subscription()
    {
        sid = null;
        sidPrefix = "";
        url = host = path = "";
        state = 0;
        timeoutSeconds = 0;
        createdTime = 0;
        seq = 0;
        
        reset();
    }

    public final boolean isExpired()
    {
        if (timeoutSeconds == -1)
        {
            // The subscription never expires.
            return false;
        }
        
        long cur = System.currentTimeMillis();
        // createdTime is in milliseconds and the timeout in seconds, so, for example, 1800 s
        // expires 1,800,000 ms after the last reset.
        if (createdTime + timeoutSeconds * 1000 < cur)
        {
            return true;
        }
        return false;
    }

    public final void incrementSeq()
    {
        // After Long.MAX_VALUE the counter wraps to 1, not 0, so 0 is seen only after a reset.
        seq = (seq == Long.MAX_VALUE) ? 1 : seq + 1;
    }

    public final void reset()
    {
        // Resetting restarts both the expiry clock and the sequence at 0.
        createdTime = System.currentTimeMillis();
        seq = 0;
    }

}
