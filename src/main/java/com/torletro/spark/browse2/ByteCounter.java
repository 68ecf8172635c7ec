/*
 * Accumulates byte counts: each addBytes call stores its amount in last and adds it to a private
 * total.
 */
package com.torletro.spark.browse2;

public final class ByteCounter
{
    public long base;
    private long total;
    public long last;

    public ByteCounter()
    {
        base = 0L;
        total = 0L;
        last = 0L;
    }

    public final void addBytes(long bytes)
    {
        last = bytes;
        total += bytes;
    }
}
