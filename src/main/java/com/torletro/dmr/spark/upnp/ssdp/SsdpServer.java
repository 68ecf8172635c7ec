/*
 * Receives SSDP datagrams on the multicast channel and routes each one, parsed as an SsdpRequest,
 * to a MessageSender registered in handlers. One thread reads through receive() and the other
 * through receiveNotify(), each looping until it is interrupted or gets a null packet. Text that
 * fails to parse is printed and skipped, so one bad datagram does not end the loop.
 */
package com.torletro.dmr.spark.upnp.ssdp;

import com.torletro.dmr.spark.util.DmrLogger;
import java.net.DatagramPacket;
import java.util.HashMap;

/**
 * Run by two threads. Which receive loop a thread enters depends on whether it is receiveThread or
 * notifyReceiveThread, so that field must be set before the thread starts.
 */
public final class SsdpServer extends MulticastChannel implements Runnable {

	/**
	 * Maps an upper-cased status line, such as "M-SEARCH * HTTP/1.1", to its MessageSender;
	 * requests with no entry are dropped.
	 */
	public HashMap handlers = new HashMap();

	private SsdpServer(String interfaceAddress, String mcastAddress) {
		super(interfaceAddress, mcastAddress);
	}

	public SsdpServer(String interfaceAddress) {
		this(interfaceAddress, "239.255.255.250");
	}

	public Thread receiveThread = null;
	/**
	 * Written only by the receiveThread loop, set per packet and cleared after dispatch.
	 */
	SsdpRequest searchPacket;
	String searchText;
	@Override
	public final void run() {
		Thread current = Thread.currentThread();
		if (this.receiveThread == current) {
			while (!this.receiveThread.isInterrupted()) {
				Thread.yield();
				DatagramPacket datagramPacket = this.receive();
				if (datagramPacket == null) {
					DmrLogger.logDebug("SSDPMUScoket", "mSearchResponderThread null packet");
					break;
				}
				try {
					// Only the first getLength() bytes belong to this datagram; they are decoded
					// with the platform default charset.
					searchText = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
					searchPacket = new SsdpRequest(searchText);
					dispatch(searchPacket, datagramPacket.getAddress().getHostAddress(), datagramPacket.getPort());
					searchText = null;
					searchPacket = null;
				} catch (SsdpException ex) {
					ex.printStackTrace();
				}
			}
		}

		// A thread matching neither field returns without receiving anything.
		if (this.notifyReceiveThread == current) {
			while (!notifyReceiveThread.isInterrupted()) {
				Thread.yield();
				DatagramPacket datagramPacket = this.receiveNotify();
				if (datagramPacket == null) {
					DmrLogger.logDebug("SSDPMUScoket", "mSearchNotifyThread null packet");
					break;
				}
				try {
					notifyText = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
					notifyPacket = new SsdpRequest(notifyText);
					dispatch(notifyPacket, datagramPacket.getAddress().getHostAddress(), datagramPacket.getPort());
					notifyText = null;
					notifyPacket = null;
				} catch (SsdpException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// Handlers are looked up by the upper-cased status line of the request
	private void dispatch(SsdpRequest ssdpRequest, String srcAddress, int srcPort) {
		String method = ssdpRequest.getStatusLine().toUpperCase();
		MessageSender sender = (MessageSender)this.handlers.get(method);
		if (sender != null) {
			sender.send(ssdpRequest, srcAddress, srcPort);
		}
	}

	public Thread notifyReceiveThread = null;
	String notifyText;
	SsdpRequest notifyPacket;
	@Override
	public final boolean open(String localAddress, int mcastPort, String mcastAddress) {
		return super.open(localAddress, mcastPort, mcastAddress);
	}
}
