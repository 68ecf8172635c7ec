/*
 * Receives a parsed SSDP message together with the sender's address and port.
 */
package com.torletro.dms.spark.ssdp;

public interface SearchHandler {
    public void handle(AccessEntry request, String sourceAddr, int sourcePort);
}
