/*
 * Event header helpers: parseTimeout reads the number after the first hyphen, and toUuid adds a
 * "uuid:" prefix.
 */
package com.torletro.dmr.spark.upnp.event;

public final class EventUtil
{
    public static final long parseTimeout(final String value)
    {
        final int start = value.indexOf('-') + 1;
        long ret = -1;
        try
        {
            // "Second-300" gives 300, and with no hyphen the whole text is parsed; text such as
            // "infinite" fails parsing and leaves -1.
            ret = Long.parseLong(value.substring(start, value.length()));
        }
        catch (final Exception e)
        {
        }
        return ret;
    }
    
    public static final String toUuid(final String value)
    {
        return "uuid:" + value;
    }
    
}
