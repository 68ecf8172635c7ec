/*
 * Tests parseRange, which turns a Range header and a content length into the first and last byte
 * index to send, or null when the header cannot be served.
 */
package com.torletro.dms.spark.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpRequestTest {

    @Test
    public void rangeHeaderPicksTheBytesToSend() {
        assertEquals("2-5", range("bytes=2-5", 10));
        assertEquals("4-9", range("bytes=4-", 10));
        // A suffix range "-3" of 10 bytes means the last three, 7 to 9.
        assertEquals("7-9", range("bytes=-3", 10));
        // An end past the content is cut to the last byte, 9.
        assertEquals("8-9", range("bytes=8-20", 10));
        assertNull(HttpRequest.parseRange("bytes=10-", 10));
        assertNull(HttpRequest.parseRange("bytes=5-2", 10));
        // More than one range, or a unit other than bytes, gives null.
        assertNull(HttpRequest.parseRange("bytes=0-1,4-5", 10));
        assertNull(HttpRequest.parseRange("items=0-1", 10));
    }

    private static String range(String header, long length) {
        long[] range = HttpRequest.parseRange(header, length);
        return range[0] + "-" + range[1];
    }
}
