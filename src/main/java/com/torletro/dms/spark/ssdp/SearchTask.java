/*
 * Answers one M-SEARCH after a random delay bounded by its MX header, sending one unicast reply
 * per matching search target back to the sender.
 */
package com.torletro.dms.spark.ssdp;

import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.StorageHelper;

final class SearchTask implements Runnable {
    final SearchDispatcher dispatcher;
    AccessEntry request;
    String sourceHost;
    int sourcePort;

    public SearchTask(SearchDispatcher dispatcher, AccessEntry reqMsg, String sourceAddr, int sourcePort) {
        this.dispatcher = dispatcher;
        this.request = null;
        this.sourceHost = null;
        this.sourcePort = 0;
        this.request = reqMsg;
        this.sourceHost = sourceAddr;
        this.sourcePort = sourcePort;
    }

    public final void run() {
        int maxWaitSecond;
        int msec = 5000;
        try {
            // An MX that doesn't parse as an integer is treated as 0.
            maxWaitSecond = Integer.valueOf(this.request.getHeader("MX")).intValue();
        } catch (NumberFormatException e) {
            Logger.logException("SSDPDevice", e);
            maxWaitSecond = 0;
        }
        // wait a random delay within the MX window, clamped to 1..5 seconds
        if (maxWaitSecond <= 5) {
            // Delay bound in ms: MX 3 gives 3000, MX 0 or negative gives 1000, and MX above 5
            // keeps the 5000 default; the sleep is then a random value from 0 up to that bound.
            msec = (maxWaitSecond <= 0 ? 1 : maxWaitSecond) * 1000;
        }
        try {
            Thread.sleep(StorageHelper.randomBetween(0, msec));
        } catch (InterruptedException e) {
            Logger.logException("SSDPDevice", e);
        }
        SsdpDevice owner = this.dispatcher.owner;
        String st = this.request.getHeader("ST");
        String sourceHost = this.sourceHost;
        int sourcePort = this.sourcePort;
        // ssdp:all gets a reply for the root device, the uuid, the device type and each extra
        // target, in that order.
        if (st.equalsIgnoreCase("ssdp:all")) {
            owner.sendResponse("upnp:rootdevice", sourceHost, sourcePort);
            owner.sendResponse(owner.deviceUuid, sourceHost, sourcePort);
            owner.sendResponse(owner.deviceType, sourceHost, sourcePort);
            for (int i = 0; i < owner.extraTargets.size(); i++) {
                owner.sendResponse(((String) owner.extraTargets.get(i)).toString(), sourceHost, sourcePort);
            }
        } else if (st.equalsIgnoreCase("upnp:rootdevice") || st.equalsIgnoreCase(owner.deviceUuid) || st.equalsIgnoreCase(owner.deviceType) || st.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1") || st.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1") || st.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1")) {
            owner.sendResponse(st, sourceHost, sourcePort);
        }
    }
}
