/*
 * Receives SSDP datagrams on two threads and hands each parsed message to the SearchHandler
 * registered for its start line. The same run method serves both threads: the one stored in
 * searchThread reads the send socket, and the one in notifyThread reads the group socket. Both use
 * the shared handlers map, so a message that arrives before its handler is registered is dropped.
 */
package com.torletro.dms.spark.ssdp;

import com.torletro.dms.spark.util.Logger;
import java.net.DatagramPacket;
import java.util.HashMap;

public final class SsdpResponder extends MulticastChannel implements Runnable {
    AccessEntry notifyMessage;
    AccessEntry searchMessage;
    String rawNotify;
    String rawSearch;
    /**
     * Keys are upper-cased start lines, e.g. "M-SEARCH * HTTP/1.1".
     */
    public HashMap handlers = new HashMap();
    public Thread searchThread = null;
    public Thread notifyThread = null;

    private SsdpResponder(String localAddr, String remoteAddr) {
        super(localAddr, remoteAddr);
    }

    public SsdpResponder(String localAddr) {
        this(localAddr, "239.255.255.250");
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        // A thread that matches neither field returns at once.
        if (this.searchThread == currentThread) {
            while (!this.searchThread.isInterrupted()) {
                // Each loop ends on interrupt or when a receive returns null, which happens on any
                // socket error, including close.
                Thread.yield();
                DatagramPacket packet = super.receive();
                if (packet != null) {
                    try {
                        // The text is built at once because the next receive reuses the same
                        // buffer.
                        rawSearch = new String(packet.getData(), 0, packet.getLength());
                        notifyMessage = new AccessEntry(rawSearch);
                        dispatch(notifyMessage, packet.getAddress().getHostAddress(), packet.getPort());
                        rawSearch = null;
                        notifyMessage = null;
                    } catch (SsdpException e) {
                        // A packet that fails to parse is skipped, and the loop continues.
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn("SSDPMUScoket", "mSearchResponderThread null packet");
                    return;
                }
            }
        } else if (this.notifyThread == currentThread) {
            while (!this.notifyThread.isInterrupted()) {
                Thread.yield();
                DatagramPacket notifyPacket = super.receiveNotify();
                if (notifyPacket != null) {
                    try {
                        rawNotify = new String(notifyPacket.getData(), 0, notifyPacket.getLength());
                        searchMessage = new AccessEntry(rawNotify);
                        dispatch(searchMessage, notifyPacket.getAddress().getHostAddress(), notifyPacket.getPort());
                        rawNotify = null;
                        searchMessage = null;
                    } catch (SsdpException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn("SSDPMUScoket", "mSearchNotifyThread null packet");
                    return;
                }
            }
        }
    }

    // Hands the message to the handler registered for its start line
    private void dispatch(AccessEntry message, String sourceAddr, int sourcePort) {
        // Every message has a start line: one without is refused when it is parsed.
        String sig = message.getStartLine().toUpperCase();
        SearchHandler handler = (SearchHandler) this.handlers.get(sig);
        // Messages with no registered handler are ignored.
        if (handler != null) {
            handler.handle(message, sourceAddr, sourcePort);
        }
    }

    public final boolean open(String localAddr, int port, String mcAddr) {
        return super.open(localAddr, port, mcAddr);
    }
}
