/*
 * Holds an SSDP message as a start line plus a header map; it is either parsed from text or set
 * field by field, and serialize turns it back into CRLF-separated text.
 */
package com.torletro.dms.spark.ssdp;

import com.torletro.dms.spark.util.Logger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SsdpPacket {
    protected String startLine = null;
    /**
     * Keys are stored exactly as given; parsed names are upper-cased, so lookups should use
     * upper-case names.
     */
    private HashMap headers = new HashMap();

    public SsdpPacket() {
    }

    public SsdpPacket(String pkt) {
        parse(pkt);
    }

    // Reads the start line, then "name: value" header lines until a malformed line
    private void parse(String pkt) {
        int start = pkt.indexOf("\r\n");
        // Text that starts with CRLF or has none leaves startLine null and no headers.
        if (start > 0) {
            int end;
            this.startLine = pkt.substring(0, start);
            start += 2;
            int maxLen = pkt.length();
            while (start < maxLen) {
                end = pkt.indexOf("\r\n", start);
                // A last line without a closing CRLF is dropped.
                if (end <= 0) {
                    break;
                }
                String line = pkt.substring(start, end);
                int pos = line.indexOf(':');
                // The blank line ending the headers has no colon and stops parsing, as does a line
                // beginning with ':'; e.g. "MX: 3" stores MX="3".
                if (pos <= 0) {
                    break;
                }
                try {
                    // A repeated header replaces the earlier value.
                    setHeader(line.substring(0, pos).trim().toUpperCase(), line.substring(pos + 1, line.length()).trim());
                } catch (SsdpException e) {
                    Logger.logException("SSDPPacket", e);
                }
                start = end + 2;
            }
        }
    }

    public final String serialize() {
        StringBuilder builder;
        if (this.startLine == null) {
            builder = new StringBuilder();
        } else {
            builder = new StringBuilder(this.startLine);
        }
        builder.append("\r\n");
        // Headers come out in HashMap order, not insertion order, each written as NAME:value with
        // no space.
        for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
            builder.append((String) entry.getKey()).append(":").append((String) entry.getValue()).append("\r\n");
        }
        return builder.append("\r\n").toString();
    }

    public final String getHeader(String name) {
        return this.headers.get(name) == null ? "" : (String) this.headers.get(name);
    }

    public final void setHeader(String name, String value) throws SsdpException {
        if (name == null || name.length() == 0) {
            throw new SsdpException("SSDPPacket", ErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
        }
        this.headers.put(name, value);
    }

    public final String getStartLine() {
        return this.startLine;
    }

    public final void setStartLine(String start) {
        this.startLine = start;
    }
}
