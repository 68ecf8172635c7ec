package com.torletro.dms.spark.ssdp;

/**
 * An SSDP message as the responder receives and the device sends it.
 */
final class AccessEntry extends SsdpPacket {
    /**
     * Makes an empty message without the start-line check that the other constructor applies.
     */
    AccessEntry() {
    }

    /**
     * Throws when the text holds no start line, so a datagram that is no SSDP message is dropped
     * before dispatch.
     */
    AccessEntry(String pkt) throws SsdpException {
        super(pkt);
        if (getStartLine() == null) {
            throw new SsdpException("SSDPPacket", ErrorCode.BAD_REQUEST, "Bad request: no start line");
        }
    }
}
