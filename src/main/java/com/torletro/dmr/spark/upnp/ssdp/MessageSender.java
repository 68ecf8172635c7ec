package com.torletro.dmr.spark.upnp.ssdp;

/**
 * An abstract object supports to send a request.
 */
public interface MessageSender
{
    /**
     * Sends the request to the given address and port; the implementation decides the threading.
     */
    void send(SsdpRequest req, String ip, int port);
}
