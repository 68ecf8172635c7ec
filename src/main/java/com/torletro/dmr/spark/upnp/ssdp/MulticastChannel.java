/*
 * Runs SSDP over two UDP multicast sockets on one network interface. sendSocket is created unbound
 * and binds itself to an ephemeral port on its first send or receive, and sendTo, multicast and
 * receive all use it. listenSocket is bound to the port and joined to the group, and only
 * receiveNotify reads from it. The constructor opens the channel at port 1900. Every failure is
 * logged and returned as false or null, never thrown. close leaves the group and closes both
 * sockets, and finalize calls it.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import com.torletro.dmr.spark.util.DmrLogger;

public class MulticastChannel
{
    /**
     * Public and not null-checked by sendTo; a null socket there throws inside the try, is logged
     * and gives false.
     */
    public MulticastSocket sendSocket = null;
    private MulticastSocket listenSocket = null;
    private InetSocketAddress group = null;
    private NetworkInterface networkInterface = null;
    /**
     * Each receive method has its own buffer, reused on every call, and datagrams longer than 1024
     * bytes are truncated to it.
     */
    private byte[] receiveBuffer = new byte[1024];
    private byte[] notifyBuffer = new byte[1024];

    public MulticastChannel(final String interfaceIp, final String groupAddr)
    {
        // The boolean from open is dropped, so a failed open shows only as null or unset fields.
        open(interfaceIp, 1900, groupAddr);
    }

    @Override
    protected void finalize()
    {
        close();
    }

    public final String getLocalAddress()
    {
        // Both fields stay null until joinGroup gets past the point where it sets them.
        if (group == null || networkInterface == null)
            return "";

        final InetAddress gAddr = group.getAddress();
        // Returns the first interface address of the same IP family as the group, so an IPv4 group
        // gives the interface's IPv4 address.
        for (final Enumeration<InetAddress> addr = networkInterface.getInetAddresses(); addr.hasMoreElements();)
        {
            final InetAddress add = addr.nextElement();
            if (gAddr instanceof Inet6Address)
            {
                if (add instanceof Inet6Address)
                    return add.getHostAddress();
            }
            else if (gAddr instanceof Inet4Address)
            {
                if (add instanceof Inet4Address)
                    return add.getHostAddress();
            }
        }

        // Also reached when the interface has no address of the group's family.
        return "";
    }

    /**
     * group IP address
     */
    public final String getGroupHostAddress()
    {
        // Needs a successful open, since group is null until then.
        return group.getAddress().getHostAddress();
    }

    private boolean joinGroup(final InetAddress local, final int port, final String groupName)
    {
        try
        {
            // A multicast socket is used for transmission
            sendSocket = new MulticastSocket(null);
            sendSocket.setReuseAddress(true);
            // A time-to-live of 4 limits how many router hops the multicast datagrams may cross.
            sendSocket.setTimeToLive(4);
            final InetSocketAddress laddr = new InetSocketAddress(port);
            // The group uses the same port as the listening bind.
            group = new InetSocketAddress(InetAddress.getByName(groupName), port);
            networkInterface = NetworkInterface.getByInetAddress(local);
            // Outgoing multicast leaves through the interface that owns the local address.
            sendSocket.setNetworkInterface(networkInterface);

            // A multicast socket is used for listening
            listenSocket = new MulticastSocket(null);
            // Reuse is turned on before bind, the only point where it takes effect, so other
            // sockets on the host can share the port.
            listenSocket.setReuseAddress(true);
            // Binds the wildcard address, so this socket gets any datagram sent to the port, not
            // only group traffic.
            listenSocket.bind(laddr);
            listenSocket.setTimeToLive(4);
            // Joining the group on that interface makes datagrams sent to the group arrive on
            // listenSocket.
            listenSocket.joinGroup(group, networkInterface);

            // When a step throws partway, the fields it already set keep their values; sendSocket
            // may be open while listenSocket is still null.
            return true;
        }
        catch (final Exception e)
        {
            DmrLogger.exception("MUSocket", e);
        }
        return false;
    }

    /**
     * Opens the sockets and joins the multicast group on the network interface of the given local address.
     * 
     * @param localIP address of the network interface to use
     * @param port the port, normally 1900
     * @param ip multicast group address
     * 
     * @return true if successful
     */
    public boolean open(final String localIP, final int port, final String ip)
    {
        boolean ret = false;
        try
        {
            // A failure to resolve the local IP is caught here; joinGroup catches its own
            // failures.
            ret = joinGroup(InetAddress.getByName(localIP), port, ip);
        }
        catch (final Exception e)
        {
            DmrLogger.exception("MUSocket", e);
        }
        return ret;
    }

    public final boolean close()
    {
        boolean ret = true;
        if (sendSocket != null)
        {
            try
            {
                if (!sendSocket.isClosed())
                {
                    sendSocket.close();
                }
            }
            catch (final Exception e)
            {
                DmrLogger.error("MUSocket", "[mMsocket]" + e);
                ret = false;
            }
            // Cleared even when close threw, so a later close skips it.
            sendSocket = null;
        }

        if (listenSocket != null && !listenSocket.isClosed())
        {
            try
            {
                // The socket leaves the group before it closes, and a failed leave still goes on
                // to close, only setting the result to false.
                listenSocket.leaveGroup(group, networkInterface);
            }
            catch (final Exception e)
            {
                DmrLogger.error("MUSocket", "[mListenSocket] leaveGroup fail, " + e);
                ret = false;
            }

            try
            {
                listenSocket.close();
            }
            catch (final Exception e)
            {
                DmrLogger.error("MUSocket", "[mListenSocket] close socket error, " + e);
                ret = false;
            }
            listenSocket = null;
        }
        // true when every step that ran succeeded, which includes the case where both sockets were
        // already null.
        return ret;
    }

    /**
     * @return null if fail
     */
    public final DatagramPacket receive()
    {
        DatagramPacket ret = null;
        if (sendSocket == null)
        {
            DmrLogger.warn("MUSocket", "[receive] null socket...");
        }
        else
        {
            final DatagramPacket request = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            try
            {
                // Reads on the unjoined ephemeral-port socket, so it gets datagrams sent to that
                // port rather than traffic sent to the group.
                sendSocket.receive(request);
                // Set only after receive returns, so a closed socket or an I/O error gives null.
                ret = request;
            }
            catch (final Exception e)
            {
                DmrLogger.exception("MUSocket", e);
            }
        }

        return ret;
    }

    /**
     * @return null if fail
     */
    public final DatagramPacket receiveNotify()
    {
        DatagramPacket ret = null;
        if (listenSocket == null)
        {
            DmrLogger.warn("MUSocket", "[receiveNotify] null socket...");
        }
        else
        {
            final DatagramPacket request = new DatagramPacket(notifyBuffer, notifyBuffer.length);
            try
            {
                // Blocks until a datagram reaches the bound port, group traffic included; the
                // returned packet wraps notifyBuffer, so copy its data before the next call.
                listenSocket.receive(request);
                ret = request;
            }
            catch (final Exception e)
            {
                DmrLogger.exception("MUSocket", e);
            }
        }
        return ret;
    }

    public final boolean sendTo(final String address, final int port, final String data)
    {
        boolean ret = false;
        try
        {
            final InetAddress serverAddress = InetAddress.getByName(address);
            // getBytes uses the platform's default charset.
            final byte buffer[] = data.getBytes();
            final DatagramPacket request =
                    new DatagramPacket(buffer, buffer.length, serverAddress, port);
            sendSocket.send(request);
            ret = true;
        }
        catch (final Exception e)
        {
            DmrLogger.exception("MUSocket", e);
        }
        return ret;
    }

    public final boolean multicast(final String addressStr, final String data)
    {
        boolean ret = false;
        if (sendSocket == null)
        {
            DmrLogger.warn("MUSocket", "[msend] null socket...");
        }
        else
        {
            try
            {
                final InetAddress serverAddress = InetAddress.getByName(addressStr);
                final byte buffer[] = data.getBytes();
                // Like sendTo, except the port is fixed at 1900 and a null socket is logged
                // without an attempt to send.
                final DatagramPacket request =
                        new DatagramPacket(buffer, buffer.length, serverAddress, 1900);
                sendSocket.send(request);
                ret = true;
            }
            catch (final UnknownHostException e)
            {
                // An address that can't be resolved is logged along with the text that failed.
                DmrLogger.error("MUSocket", "multicast group = " + addressStr);
                DmrLogger.exception("MUSocket", e);
            }
            catch (final Exception e)
            {
                DmrLogger.exception("MUSocket", e);
            }
        }
        return ret;
    }
}
