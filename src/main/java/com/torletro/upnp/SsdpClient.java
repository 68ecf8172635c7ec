package com.torletro.upnp;

import com.torletro.ssdp.SsdpException;
import com.torletro.ssdp.SsdpPacket;
import com.torletro.ssdp.SsdpSocket;

/**
 * 
 * SSDP multicast client manager.
 * 
 * This class offers only one method: {@link #msearch(String, String) msearch} which sends an 
 * {@code M-SEARCH} message via UDP multicast.
 * 
 */
public final class SsdpClient {
	SsdpSocket		socket 			= null;
	SsdpListener	listener 		= null;
	StringBuilder	buffer			= new StringBuilder(512);
	

	/**
	 * Called by the garbage collector on an object when garbage collection determines that 
	 * there are no more references to the object.
	 */
	@Override
	protected final void finalize() throws Throwable {

		// Handlers are removed before closing so no callback runs on a closed socket.
		if (socket != null) {
			socket.removeListener("NOTIFY * HTTP/1.1");
			socket.removeListener("HTTP/1.1 200 OK");
			socket.close();
			socket = null;
		}

		super.finalize();
	}

    /**
     * Sends an {@code M-SEARCH} message via UDP multicast.
     * 
     * @param st Search target.
     * @param mx The maximum MX time in seconds to wait for responses.
     */
    final void msearch(String st, String mx) {
		SsdpPacket ss = new SsdpPacket();
		ss.setStartLine("M-SEARCH * HTTP/1.1");
		try {
			// This is the standard SSDP multicast group and port.
			ss.setHeader("HOST", "239.255.255.250:1900");
			ss.setHeader("ST", st);
			ss.setHeader("MX", mx);
			ss.setHeader("MAN", "\"ssdp:discover\"");

		} catch (SsdpException e) {
			e.printStackTrace();		
		}

		String  data = ss.serialize();
		// Throws if the socket was never set, since it starts out null.
		socket.send("239.255.255.250", data);
    }
}
