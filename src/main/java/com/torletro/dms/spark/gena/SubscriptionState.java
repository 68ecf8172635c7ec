/*
 * Tracks one subscriber: where events go, when the subscription was last renewed, its timeout and
 * the next event sequence number.
 */
package com.torletro.dms.spark.gena;

public final class SubscriptionState {
    public String callbackUrl;
    private long createdAt;
    public String path;
    /** Host and port of the callback URL, where events are delivered. */
    public String deliveryHost = "";
    public int deliveryPort = 0;
    public long seq;
    public String serviceType;
    public long timeoutSeconds;
    public String sid = null;
    private String label = "";
    public int retries = 0;

    public SubscriptionState() {
        this.callbackUrl = "";
        this.path = "";
        this.serviceType = "";
        this.timeoutSeconds = 0L;
        this.createdAt = 0L;
        this.seq = 0L;
        renew();
    }

    public final boolean isExpired() {
        long now = System.currentTimeMillis();
        // a timeout of -1 means the subscription never expires
        if (this.timeoutSeconds == -1L) {
            return false;
        }
        // Example: a subscription renewed at time T with timeout 1800 expires once now passes T +
        // 1,800,000 ms; the default timeout 0 expires as soon as the clock moves past T.
        return this.createdAt + (this.timeoutSeconds * 1000L) < now;
    }

    public final void nextSeq() {
        // Wraps to 1, not 0, so 0 appears only right after construction or renew.
        if (this.seq == Long.MAX_VALUE) {
            this.seq = 1L;
        } else {
            this.seq++;
        }
    }

    public final void renew() {
        this.createdAt = System.currentTimeMillis();
        this.seq = 0L;
    }
}
