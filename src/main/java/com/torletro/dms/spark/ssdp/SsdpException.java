/*
 * Signals an SSDP failure, keeping the raising class's tag and an ErrorCode beside the message.
 */
package com.torletro.dms.spark.ssdp;

public final class SsdpException extends Exception {
    ErrorCode code;
    String header;

    public SsdpException(String tag, ErrorCode error, String message) {
        super(message);
        this.header = tag;
        this.code = error;
    }
}
