/*
 * Advertises one UPnP device over SSDP and answers searches for it. start creates the responder,
 * registers a SearchDispatcher for M-SEARCH, sends byebye and then starts the advertise thread,
 * which repeats ssdp:alive bursts until interrupted; SearchTask calls sendResponse for each
 * matching search. The root device, the uuid, the device type and the extra service targets form
 * the advertised set. All messages go out through the shared responder, so nothing is sent while
 * it is null.
 */
package com.torletro.dms.spark.ssdp;

import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetworkUtils;
import com.torletro.dms.spark.util.StorageHelper;
import java.util.ArrayList;

public final class SsdpDevice implements Runnable {
    public SsdpResponder responder = null;
    public String httpPort = "";
    String deviceType;
    String deviceUuid = null;
    /**
     * Seconds advertised in CACHE-CONTROL for notifies and search replies.
     */
    private int maxAge = 1800;
    private int notifyInterval = 20;
    private String serverHeader = "Android, UPnP/1.0, TorleTro Media Server/1.0.0";
    ArrayList extraTargets = new ArrayList();
    public Thread advertiseThread = null;

    public SsdpDevice(String devType, String uuid) {
        this.deviceUuid = uuid;
        // "DMS" and "DMR" choose the device type and service targets; any other value leaves
        // deviceType null and extraTargets empty.
        if (devType.equals("DMS")) {
            addTarget("urn:schemas-upnp-org:service:ContentDirectory:1");
            addTarget("urn:schemas-upnp-org:service:ConnectionManager:1");
            this.deviceType = "urn:schemas-upnp-org:device:MediaServer:1";
        } else if (devType.equals("DMR")) {
            addTarget("urn:schemas-upnp-org:service:AVTransport:1");
            addTarget("urn:schemas-upnp-org:service:ConnectionManager:1");
            addTarget("urn:schemas-upnp-org:service:RenderingControl:1");
            this.deviceType = "urn:schemas-upnp-org:device:MediaRenderer:1";
        }
    }

    protected final void finalize() {
    }

    public final void run() {
        try {
            // advertiseThread must be set before this runs, as start does; an interrupt during any
            // sleep exits through the catch below.
            while (!this.advertiseThread.isInterrupted()) {
                Thread.sleep(StorageHelper.randomBetween(50, 100));
                int i = 0;
                // Each burst sends the full target set twice, 100 ms apart; for DMR that is 6
                // messages per pass and 12 per burst, then a 20 s pause with the default interval.
                while (i < 2) {
                    // USN pairs the uuid with the target, except for the uuid target, where both
                    // are the uuid alone.
                    sendNotify("ssdp:alive", new StringBuilder(String.valueOf(this.deviceUuid)).append("::upnp:rootdevice").toString(), "upnp:rootdevice");
                    sendNotify("ssdp:alive", this.deviceUuid, this.deviceUuid);
                    sendNotify("ssdp:alive", new StringBuilder(String.valueOf(this.deviceUuid)).append("::").append(this.deviceType).toString(), this.deviceType);
                    for (int j = 0; j < this.extraTargets.size(); j++) {
                        sendNotify("ssdp:alive", new StringBuilder(String.valueOf(this.deviceUuid)).append("::").append(((String) this.extraTargets.get(j)).toString()).toString(), ((String) this.extraTargets.get(j)).toString());
                    }
                    Thread.sleep(100);
                    i++;
                }
                Thread.sleep((long) (this.notifyInterval * 1000));
            }
        } catch (InterruptedException e) {
            Logger.logException("SSDPDevice", e);
        }
    }

    private void sendNotify(String type, String usn, String target) {
        if (this.responder != null) {
            AccessEntry entry = new AccessEntry();
            entry.setStartLine("NOTIFY * HTTP/1.1");
            // Alive carries the full header set; byebye carries only HOST, NTS and USN, so target
            // is not sent; any other type gets just the start line.
            if (type.equals("ssdp:alive")) {
                try {
                    entry.setHeader("LOCATION", "http://" + getBaseUrl() + ":" + this.httpPort + "/");
                    entry.setHeader("HOST", "239.255.255.250:1900");
                    entry.setHeader("SERVER", this.serverHeader);
                    entry.setHeader("NTS", type);
                    entry.setHeader("USN", usn);
                    entry.setHeader("CACHE-CONTROL", "max-age=" + this.maxAge);
                    entry.setHeader("NT", target);
                } catch (SsdpException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("ssdp:byebye")) {
                try {
                    entry.setHeader("HOST", "239.255.255.250:1900");
                    entry.setHeader("NTS", type);
                    entry.setHeader("USN", usn);
                } catch (SsdpException e) {
                    e.printStackTrace();
                }
            }
            String msg = entry.serialize();
            if (this.responder != null) {
                this.responder.sendMulticast("239.255.255.250", msg);
            } else {
                Logger.error("SSDPDevice", "[sendNotify] null socket!!");
            }
        }
    }

    public final void sendByeBye() {
        // Two rounds, 100 ms apart, of byebye for every advertised target; an interrupt only skips
        // the pause.
        for (int i = 0; i < 2; i++) {
            sendNotify("ssdp:byebye", new StringBuilder(String.valueOf(this.deviceUuid)).append("::upnp:rootdevice").toString(), "upnp:rootdevice");
            sendNotify("ssdp:byebye", this.deviceUuid, this.deviceUuid);
            sendNotify("ssdp:byebye", new StringBuilder(String.valueOf(this.deviceUuid)).append("::").append(this.deviceType).toString(), this.deviceType);
            for (int j = 0; j < this.extraTargets.size(); j++) {
                sendNotify("ssdp:byebye", new StringBuilder(String.valueOf(this.deviceUuid)).append("::").append(((String) this.extraTargets.get(j)).toString()).toString(), ((String) this.extraTargets.get(j)).toString());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void start() {
        boolean serverStarted = true;
        // Runs only once: with a responder already present, start does nothing.
        if (this.responder == null) {
            // Without a network interface nothing is created, and only the warning below is
            // logged.
            if (NetworkUtils.getInterfaceCount() <= 0) {
                serverStarted = false;
            } else {
                this.responder = new SsdpResponder(NetworkUtils.getLocalAddress());
                SsdpResponder newResponder = this.responder;
                String serverName = "SSDP Device";
                StringBuffer desc = new StringBuffer("");
                String localAddr = newResponder.getLocalAddress();
                if (localAddr != null && localAddr.length() > 0) {
                    desc.append(newResponder.getLocalAddress()).append(':');
                    desc.append(newResponder.sendSocket.getLocalPort()).append(" -> ");
                    desc.append(newResponder.getHostAddress2());
                }
                StringBuffer buffer = new StringBuffer(String.valueOf(serverName)).append(" Search Responder/").append(desc.toString());
                // Both threads run the same responder, whose run method picks a loop by comparing
                // the current thread with these fields; each field is assigned before start so run
                // can recognise its thread.
                newResponder.searchThread = new Thread(newResponder, buffer.toString());
                newResponder.searchThread.start();
                buffer = new StringBuffer("SSDP Notify Receiver/").append(desc.toString());
                newResponder.notifyThread = new Thread(newResponder, buffer.toString());
                newResponder.notifyThread.start();
            }
            if (serverStarted) {
                SsdpResponder ssdpResponder = this.responder;
                String str = "SSDP Device";
                SearchDispatcher searchDispatcher = new SearchDispatcher(this, (byte) 0);
                // The key is the upper-cased start line, matching how the responder upper-cases
                // each incoming start line before lookup.
                ssdpResponder.handlers.put("M-SEARCH * HTTP/1.1".toUpperCase(), searchDispatcher);
                StringBuffer temp = new StringBuffer(String.valueOf(str)).append(" Advertiser/");
                String tempAddr = this.responder.getLocalAddress();
                if (tempAddr != null && tempAddr.length() > 0) {
                    temp.append(this.responder.getLocalAddress()).append(':');
                    temp.append(this.responder.sendSocket.getLocalPort()).append(" -> ");
                    temp.append(this.responder.getHostAddress2());
                }
                // Byebye is sent before the advertiser starts, so the first alive burst follows a
                // byebye for every target.
                sendByeBye();
                this.advertiseThread = new Thread(this, temp.toString());
                this.advertiseThread.start();
                return;
            }
            Logger.warn("SSDPDevice", "[start] skip! due to initMUSocket failed.");
        }
    }

    private void addTarget(String target) {
        this.extraTargets.add(target);
    }

    /**
     * Called from SearchTask threads; builds a reply for one target with LOCATION from getBaseUrl
     * and an empty EXT, and sends it unicast to the searcher's address and port.
     */
    final void sendResponse(String target, String sourceAddr, int sourcePort) {
        if (this.responder != null) {
            String baseUrl = "http://" + getBaseUrl() + ":" + this.httpPort + "/";
            SearchResponse response = null;
            try {
                response = new SearchResponse(target, this.deviceUuid, baseUrl, this.maxAge, this.serverHeader, "");
            } catch (SsdpException e) {
                e.printStackTrace();
            }
            this.responder.sendTo(sourceAddr, sourcePort, response.serialize());
        }
    }

    private String getBaseUrl() {
        // Empty without a responder, and also empty when the interface has no address of the
        // group's family.
        return this.responder == null ? "" : this.responder.getLocalAddress().toString();
    }
}
