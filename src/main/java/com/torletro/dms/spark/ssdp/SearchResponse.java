/*
 * Builds the unicast reply to an M-SEARCH, advertising one search target.
 */
package com.torletro.dms.spark.ssdp;

public final class SearchResponse extends SsdpPacket {
    public SearchResponse(String ssdpType, String uuid, String location, int maxAge, String server, String ext) throws SsdpException {
        setStartLine("HTTP/1.1 200 OK");
        setHeader("ST", ssdpType);
        // USN is the uuid alone when the target is the uuid itself, else "uuid::target", e.g. U
        // and upnp:rootdevice give "U::upnp:rootdevice"; this comparison is case-sensitive.
        if (uuid.equals(ssdpType)) {
            setHeader("USN", uuid);
        } else {
            setHeader("USN", new StringBuilder(String.valueOf(uuid)).append("::").append(ssdpType).toString());
        }
        setHeader("LOCATION", location);
        setHeader("CACHE-CONTROL", "max-age=" + maxAge);
        setHeader("SERVER", server);
        setHeader("EXT", ext);
    }
}
