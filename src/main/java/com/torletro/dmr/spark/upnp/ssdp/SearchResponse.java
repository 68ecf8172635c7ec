/*
 * Builds the unicast answer to an M-SEARCH as a "200 OK" start line followed by ST, USN, LOCATION,
 * CACHE-CONTROL, SERVER and EXT headers.
 */
package com.torletro.dmr.spark.upnp.ssdp;

/**
 * HTTP Response Header for SSDP M-SEARCH
 */
public final class SearchResponse extends SsdpMessage
{
    public SearchResponse(
        final String st, final String uuid, final String location, final int maxAge, 
        final String serverName, final String ext) throws SsdpException
    {
        setStartLine("HTTP/1.1 200 OK");
        setHeader("ST", st);
        // A case-sensitive match: when ST is the UUID itself, USN is just the UUID; otherwise uuid
        // "U" with ST "upnp:rootdevice" gives USN "U::upnp:rootdevice".
        if (uuid.equals(st))
        {
            setHeader("USN", uuid);
        }
        else
        {
            setHeader("USN", uuid + "::" + st);
        }
        setHeader("LOCATION", location);
        setHeader("CACHE-CONTROL", "max-age=" + maxAge);
        setHeader("SERVER", serverName);
        setHeader("EXT", ext);
    }
}
