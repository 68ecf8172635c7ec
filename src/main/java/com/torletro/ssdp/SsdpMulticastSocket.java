package com.torletro.ssdp;

import com.torletro.util2.Log2;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * This is the low-level socket that implements
 * a multicast socket.
 *
 * @see java.net.MulticastSocket
 */
public class SsdpMulticastSocket {
	
	//** IO socket **//
	public MulticastSocket sendSocket;				// sending socket
	private MulticastSocket listenSocket;		    // receiving socket
	private NetworkInterface netInterface;
	public InetSocketAddress groupAddress;
	/**
	 * Reused by every receive(), so the next call overwrites the data of a returned packet.
	 * Datagrams over 1024 bytes are cut to that size.
	 */
	private byte[] receiveBuffer;
	private byte[] notifyBuffer;

	/**
	 * Instantiates a new ssdp multicast socket with the given
	 * host name and group name.
	 *
	 * @param hostName the host name
	 * @param grpName the group name
	 */
	public SsdpMulticastSocket(String hostName, String grpName) {
		sendSocket = null;
		listenSocket = null;
		groupAddress = null;
		netInterface = null;
		receiveBuffer = new byte[1024];
		notifyBuffer = new byte[1024]; 
		// The result of open is not checked. If it fails, the sockets stay null, so receive()
		// returns null and send() returns false.
		open(hostName, 1900, grpName); // default SSDP port
	}

	@Override
	protected void finalize() { close(); }
	
	/**
	 * Gets the local address from the joined
	 * multicast group.
	 *
	 * @return the local address
	 */
	public final String getLocalAddress() {
		// Empty when not opened, or when the interface has no address of the group's IP version.
		if (groupAddress == null || netInterface == null) return "";
		
		// find a local address of the same IP version as the group
		InetAddress grpAddr = groupAddress.getAddress();
		Enumeration<InetAddress> ifAddrEnum = netInterface.getInetAddresses();
		while(ifAddrEnum.hasMoreElements()) {
			InetAddress addr = ifAddrEnum.nextElement();
			if ((grpAddr instanceof Inet6Address) && (addr instanceof Inet6Address))
				return addr.getHostAddress(); // find one in IPv6 address
			else if ((grpAddr instanceof Inet4Address) && (addr instanceof Inet4Address))
				return addr.getHostAddress(); // find one in IPv4 address
		}
		return "";
	}
		
	/**
	 * Open this multicast socket with the given host address and group address.
	 *
	 * @param host the host address
	 * @param port the port
	 * @param grp the group address
	 * @return true, if successful
	 */
	private boolean openSockets(InetAddress host, int port, String grp) {
		boolean result = false;
		
		try {
			//** create a sending socket **//
			sendSocket = new MulticastSocket(null);
			sendSocket.setInterface(host);
			// Reuse is set while the socket is still unbound; it binds on its first send or
			// receive.
			sendSocket.setReuseAddress(true);
			// A TTL of 4 limits outgoing multicast to four router hops.
			sendSocket.setTimeToLive(4);
			
			//** create a receiving (listen) socket **//
			InetSocketAddress sktAddr = new InetSocketAddress(port);
			groupAddress = new InetSocketAddress(InetAddress.getByName(grp), port);
			netInterface = NetworkInterface.getByInetAddress(host);
			listenSocket = new MulticastSocket(null);
			listenSocket.setReuseAddress(true);// allow other agent on the same port to push-back (UPnP)
			listenSocket.bind(sktAddr);
			listenSocket.setTimeToLive(4);
			listenSocket.joinGroup(groupAddress, netInterface);
			
			// A failure above leaves the fields set so far in place; close() copes with null and
			// partly opened sockets.
			result = true;
			
		} catch (Exception e) {
			Log2.logException("MUSocket", e);
		}
		
		return result;
	}
	
	/**
	 * Open.
	 *
	 * @param host the host address
	 * @param port the port
	 * @param grp the group address
	 * @return true, if successful
	 */
	public boolean open(String host, int port, String grp) {
		boolean result = false;

		try {
			result = openSockets(InetAddress.getByName(host), port, grp);
			
		} catch (Exception e) {
			Log2.logException("MUSocket", e); 
		}
		
		return result;
		
	}
	
	/**
	 * Closes this socket
	 *
	 * @return true if the socket is closed successfully
	 */
	public final boolean close() {
		boolean bRet = true;
		if ( sendSocket != null ) {
			try {
				if ( !sendSocket.isClosed() ) sendSocket.close();
			} catch (Exception e) {
				Log2.warn("MUSocket", "[mMsocket]" + e);
				bRet = false;
			}
				
			sendSocket = null;
		}
		
		//** drop multicast group **//
		if (listenSocket != null && !listenSocket.isClosed()) {
			try {
				// The group is left before close, since leaving needs an open socket.
				listenSocket.leaveGroup(groupAddress, netInterface);
			} catch (Exception e) {
				Log2.warn("MUSocket", "[mListenSocket] leaveGroup fail, " + e); 
				bRet = false;
			}
			
			try {
				listenSocket.close();
			} catch (Exception e) {
				Log2.warn("MUSocket", "[mListenSocket] close socket error, " + e); 
				bRet = false;
			}
				
			listenSocket = null;
		}
		
		// False if any step failed; the fields are cleared either way.
		return bRet;
	}

	/**
	 * Receives a datagram packet.
	 *
	 * @return the datagram packet
	 */
	public final DatagramPacket receive() {
		DatagramPacket pkt = null;
		
		if (sendSocket == null) {
			Log2.debug("MUSocket", "[receive] null socket...");
			
		} else {
			// Reads from the sending socket, so this sees datagrams sent to that socket's local
			// port, such as unicast replies to send().
			pkt = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			try {
				sendSocket.receive(pkt); // method blocked until a packet received
				
			} catch (Exception e) {
				pkt = null;
				Log2.logException("MUSocket", e); 
			}
		}

        return pkt;
	}
	
	/**
	 * Receives a datagram packet.
	 *
	 * @return the datagram packet
	 */
	public final DatagramPacket receiveNotify() {
		DatagramPacket pkt = null;
		
		if (listenSocket == null) {
			Log2.debug("MUSocket", "[receiveNotify] null socket...");
			
		} else {
			pkt = new DatagramPacket(notifyBuffer, notifyBuffer.length);
			try {
				listenSocket.receive(pkt); // method blocked until a packet received
				
			} catch (Exception e) {
				pkt = null;
				Log2.logException("MUSocket", e); 
			}
		}

        return pkt;
	}

	/**
	 * Sends a datagram packet.
	 *
	 * @param grp the group name
	 * @param data the data to be sent
	 * @return true if sending is successful
	 */
	public final boolean send(String grp, String data) {
		boolean bRet = false;
		
		if (sendSocket == null) {
			Log2.debug("MUSocket", "[msend] null socket...");
			
		} else {
			try {
				InetAddress group = InetAddress.getByName(grp);
				byte[] buf = data.getBytes();
				// Always sent to port 1900, whatever port open() was given; getBytes uses the
				// platform default charset.
				DatagramPacket pkt = new DatagramPacket(buf, buf.length, group, 1900);
				Log2.debug("MUSocket", "[msend] socket msending ...");
				sendSocket.send(pkt);
				bRet = true;
				
			} catch (UnknownHostException uhe) {
				Log2.warn("MUSocket", "multicast group = " + grp); 
				Log2.logException("MUSocket", uhe); 
			} catch (IOException ie) {
				Log2.warn("MUSocket", "addr = " + sendSocket.getLocalAddress().getHostName());
				Log2.warn("MUSocket", "port = " + sendSocket.getLocalPort());
				Log2.logException("MUSocket", ie); 
			}
		}
		
		return bRet;
	}
}
