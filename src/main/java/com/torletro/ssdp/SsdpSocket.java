package com.torletro.ssdp;

import com.torletro.util2.Log2;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Locale;

/**
 * Subclass of SsdpMulticastSocket in order
 * to provide a higher-level of SSDP support.
 *
 */
public final class SsdpSocket extends SsdpMulticastSocket implements Runnable {

    /** the listeners. */
	private HashMap listeners;
	
	/** the search responder thread. */
	public Thread searchThread;
	
	/** the search notify thread. */
	public Thread notifyThread;
	
	//** search response thread **//
	/** the search response. */
	String searchResponse;
	
	/** the search packet. */
	SsdpRequest searchPacket;
	
	//** notify thread **//
	/** the notify message. */
	String notifyMessage;
	
	/** the notify packet. */
	SsdpRequest notifyPacket;
	
	/**
	 * Instantiates a new SSDP socket with the given host name and group name.
	 *
	 * @param hostName the host name
	 * @param grpName the group name
	 */
	private SsdpSocket(String hostName, String grpName){
		super(hostName, grpName);
		
		//** SSDP interface **//
		listeners = new HashMap();
		searchThread = null;
		notifyThread = null;
	}
	
	/**
	 * Instantiates a new SSDP socket with the given host name.
	 * The group name will be set to 239.255.255.250.
	 *
	 * @param hostName the host name
	 */
	public SsdpSocket(String hostName) {
		// "239.255.255.250" is the standard multicast address for SSDP on IPv4
		this(hostName, "239.255.255.250");
	}
	
	/**
	 * Adds a listener, used to listen to the packets with the given startLine.
	 *
	 * @param startLine the start line
	 * @param listener the listener
	 */
	public final void addListener(String startLine, PacketListener listener) { 
		//** we always maintain the start lines in upper-case **//
		startLine = startLine.toUpperCase(Locale.US);
		// Keys are whole start lines, so there is one listener per line, and adding again replaces
		// the earlier one.
		listeners.put(startLine, listener);
	}
		
	/**
	 * Removes a listener for the packets with the given startLine.
	 *
	 * @param startLine the start line
	 */
	public final void removeListener(String startLine) {
		startLine = startLine.toUpperCase(Locale.US);
		listeners.remove(startLine);
	}
	
	@Override
	public final void run() {
		// Both threads run this same Runnable. Each runs only the loop whose field holds it, and
		// leaves when stop() clears that field or a receive returns null.
		Thread thread = Thread.currentThread();
		
		while (searchThread == thread) {
			Thread.yield();
			DatagramPacket packet = receive();
			if (packet == null) {
                Log2.debug("SSDPMUScoket", "mSearchResponderThread null packet");
                break;
            }
			
			try {
				searchResponse = new String(packet.getData(), 0, packet.getLength());
				searchPacket = new SsdpRequest(searchResponse);
				// sender address and port are read but not used
				packet.getAddress().getHostAddress();
				packet.getPort();
				//** dispatch the parsed message to its listener **//
                dispatch(searchPacket);
				searchResponse = null;
				searchPacket = null;
                
			} catch (SsdpException e) {
				// A packet with a bad start line is skipped and the loop goes on.
				e.printStackTrace();
			}
		}
		
		while (notifyThread == thread) {
			Thread.yield();
			DatagramPacket packet = receiveNotify();
			if (packet == null) {
                Log2.debug("SSDPMUScoket", "mSearchNotifyThread null packet");
                break;
            }
			
			try {
				notifyMessage = new String(packet.getData(), 0, packet.getLength());
				notifyPacket = new SsdpRequest(notifyMessage);
				// sender address and port are read but not used
				packet.getAddress().getHostAddress();
				packet.getPort();
				//** dispatch the parsed message to its listener **//
                dispatch(notifyPacket);
				notifyMessage = null;
				notifyPacket = null;
                
			} catch (SsdpException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatch to the listener according to its start line.
	 *
	 * @param packet the packet
	 */
	private void dispatch(SsdpRequest packet) {
		// Matching is exact on the full upper-cased line, e.g. "M-SEARCH * HTTP/1.1"; a different
		// spacing finds no listener.
		String startLine = packet.getStartLine().toUpperCase(Locale.US);
		
		PacketListener listener = (PacketListener) listeners.get(startLine);
		if (listener != null) 
			listener.onPacket(packet);
	}
	
	/**
	 * Stops this SSDP socket.
	 * This method will initially close the MulticastSocket,
	 * then interrupt the two threads dedicated to handling
	 * incoming SSDP packets.
	 */
	public final void stop() {
		// Closing first makes blocked receive calls fail and return null, which ends the loops.
		close();
		if (searchThread != null) {
			searchThread.interrupt();
			searchThread = null;
		}
		if (notifyThread != null) {
			notifyThread.interrupt();
			notifyThread = null;
		}
	}

	/**
	 * Opens this socket.
	 *
	 * @param hostName the host name
	 * @param port the port
	 * @param grpName the group name
	 * @return true, if successful
	 */
	@Override
	public final boolean open(String hostName, int port, String grpName) {
		return super.open(hostName, port, grpName);
	}
}
