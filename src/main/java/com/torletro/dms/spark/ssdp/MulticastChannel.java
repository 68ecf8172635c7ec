/*
 * Owns the two UDP sockets of an SSDP endpoint: an unbound send socket pinned to one local
 * interface, and a listen socket bound to port 1900 that has joined the multicast group on that
 * interface. The constructor opens both; after that, receive reads from the send socket and
 * receiveNotify from the listen socket, while sendTo and sendMulticast transmit through the send
 * socket. The group and interface chosen at open are used later by getLocalAddress,
 * getHostAddress2 and close.
 */
package com.torletro.dms.spark.ssdp;

import com.torletro.dms.spark.util.Logger;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MulticastChannel {
    MulticastSocket sendSocket = null;
    private MulticastSocket listenSocket = null;
    private InetSocketAddress group = null;
    private NetworkInterface netInterface = null;

    /**
     * Each receive reuses its buffer, so a packet's data is overwritten by the next receive on the
     * same socket and must be copied out first; datagrams longer than 1024 bytes are truncated.
     */
    private byte[] recvBuffer = new byte[1024];
    private byte[] notifyBuffer = new byte[1024];

    public MulticastChannel(String localAddr, String remoteAddr) {
        // Opens on the SSDP port 1900, binding the listen socket there.
        open(localAddr, 1900, remoteAddr);
    }

    protected void finalize() {
        close();
    }

    // Returns the interface address of the same IP family as the multicast group
    public final String getLocalAddress() {
        // Takes the first match in the interface's enumeration order; the result is empty when
        // open never set the group or interface, or when no address of that family exists.
        if (this.group != null && this.netInterface != null) {
            InetAddress local = this.group.getAddress();
            Enumeration addrs = this.netInterface.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = (InetAddress) addrs.nextElement();
                if ((local instanceof Inet6Address) && (addr instanceof Inet6Address)) {
                    return addr.getHostAddress();
                }
                if ((local instanceof Inet4Address) && (addr instanceof Inet4Address)) {
                    return addr.getHostAddress();
                }
            }
            return "";
        }
        return "";
    }

    public final String getHostAddress2() {
        return this.group.getAddress().getHostAddress();
    }

    private boolean openOn(InetAddress addr, int port, String mAddr) {
        boolean result = true;
        try {
            // Created unbound rather than on port 1900, so it does not share the listen socket's
            // port.
            this.sendSocket = new MulticastSocket(null);
            this.sendSocket.setReuseAddress(true);
            this.sendSocket.setTimeToLive(4);

            InetSocketAddress sockAddr = new InetSocketAddress(port);

            this.group = new InetSocketAddress(InetAddress.getByName(mAddr), port);
            // Finds the interface that owns the local address; the group is joined on it, and
            // close leaves the group on it.
            this.netInterface = NetworkInterface.getByInetAddress(addr);
            // Multicast goes out on the same interface that the group is joined on.
            this.sendSocket.setInterface(addr);

            this.listenSocket = new MulticastSocket(null);
            // Address reuse is set before bind, where it takes effect, so other SSDP listeners on
            // the host can share port 1900.
            this.listenSocket.setReuseAddress(true);
            this.listenSocket.bind(sockAddr);
            this.listenSocket.setTimeToLive(4);
            this.listenSocket.joinGroup(this.group, this.netInterface);
        } catch (Exception e) {
            Logger.logException("MUSocket", e);
            result = false;
        }
        return result;
    }

    /**
     * Resolves the local address text first; a name that doesn't resolve is logged and returns
     * false without touching the sockets.
     */
    public boolean open(String addr, int port, String mAddr) {
        boolean result = false;
        try {
            result = openOn(InetAddress.getByName(addr), port, mAddr);
        } catch (Exception e) {
            Logger.logException("MUSocket", e);
        }
        return result;
    }

    public final boolean close() {
        // Each step runs even when an earlier one fails; a failure only makes the result false.
        // Fields are nulled afterwards, so a second close does nothing and returns true.
        boolean success = true;
        if (this.sendSocket != null) {
            try {
                if (!this.sendSocket.isClosed()) {
                    this.sendSocket.close();
                }
            } catch (Exception e) {
                Logger.error("MUSocket", "[mMsocket]" + e);
                success = false;
            }
            this.sendSocket = null;
        }
        if (!(this.listenSocket == null || this.listenSocket.isClosed())) {
            try {
                this.listenSocket.leaveGroup(this.group, this.netInterface);
            } catch (Exception e) {
                Logger.error("MUSocket", "[mListenSocket] leaveGroup fail, " + e);
                success = false;
            }
            try {
                this.listenSocket.close();
            } catch (Exception e) {
                Logger.error("MUSocket", "[mListenSocket] close socket error, " + e);
                success = false;
            }
            this.listenSocket = null;
        }
        return success;
    }

    public final DatagramPacket receive() {
        DatagramPacket pkt = null;
        // Reads on the send socket, which has not joined the group, so it gets only datagrams sent
        // to that socket's own address and port.
        if (this.sendSocket == null) {
            Logger.warn("MUSocket", "[receive] null socket...");
        } else {
            pkt = new DatagramPacket(this.recvBuffer, this.recvBuffer.length);
            try {
                this.sendSocket.receive(pkt);
            } catch (Exception e) {
                // Any receive failure, including a closed socket, yields null; the reader loops in
                // SsdpResponder end on null.
                pkt = null;
                Logger.logException("MUSocket", e);
            }
        }
        return pkt;
    }

    public final DatagramPacket receiveNotify() {
        DatagramPacket pkt = null;
        if (this.listenSocket == null) {
            Logger.warn("MUSocket", "[receiveNotify] null socket...");
        } else {
            pkt = new DatagramPacket(this.notifyBuffer, this.notifyBuffer.length);
            try {
                this.listenSocket.receive(pkt);
            } catch (Exception e) {
                pkt = null;
                Logger.logException("MUSocket", e);
            }
        }
        return pkt;
    }

    public final boolean sendTo(String ip, int port, String msg) {
        boolean success = true;
        try {
            InetAddress group = InetAddress.getByName(ip);
            byte[] bytes = msg.getBytes();
            DatagramPacket pkt = new DatagramPacket(bytes, bytes.length, group, port);
            // A null send socket ends up in the catch below, so the result is false rather than an
            // exception.
            this.sendSocket.send(pkt);
        } catch (Exception e) {
            success = false;
            Logger.logException("MUSocket", e);
        }
        return success;
    }

    public final boolean sendMulticast(String mAddr, String msg) {
        boolean success = false;
        if (this.sendSocket == null) {
            Logger.warn("MUSocket", "[msend] null socket...");
        } else {
            try {
                InetAddress group = InetAddress.getByName(mAddr);
                byte[] bytes = msg.getBytes();
                // Always targets port 1900, whatever port was passed to open.
                DatagramPacket pkt = new DatagramPacket(bytes, bytes.length, group, 1900);
                this.sendSocket.send(pkt);
                success = true;
            } catch (UnknownHostException e) {
                Logger.error("MUSocket", "multicast group = " + mAddr);
                Logger.logException("MUSocket", e);
            } catch (Exception e) {
                Logger.logException("MUSocket", e);
            }
        }
        return success;
    }
}
