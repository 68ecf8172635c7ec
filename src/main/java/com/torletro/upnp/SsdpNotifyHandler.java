/*
 * Turns NOTIFY packets that carry an NTS header into JSON through the inherited builder and passes
 * them to the owning client's listener as alive, update or depart; other NTS values are ignored.
 */
package com.torletro.upnp;

import com.torletro.ssdp.PacketListener;
import com.torletro.ssdp.SsdpRequest;

/**
 * Default handler for NOTIFY messages.
 *
 */
final class SsdpNotifyHandler extends SsdpJsonBuilder implements PacketListener {
	final SsdpClient owner2;

	SsdpNotifyHandler(SsdpClient ow) {
		super(ow);
		owner2 = ow;
	}

	/**
	 * The handler for {@code NTS:} headers.
	 */
	@Override
	public final void onPacket(SsdpRequest ss) {
		String	 	usn,
		nts = ss.getHeader("NTS");
		if (nts == null)
			return;

		usn = ss.getHeader("USN");
		// A packet with no USN is still forwarded, while one whose USN names neither a MediaServer
		// nor a MediaRenderer device type is dropped.
		if (usn != null &&
		usn.indexOf("urn:schemas-upnp-org:device:MediaServer:") == -1 &&
		usn.indexOf("urn:schemas-upnp-org:device:MediaRenderer:") == -1) {
			return;
		}

		if (nts.equals("ssdp:alive")) {
			owner2.listener.alive(toJson(ss));
		} else if (nts.equals("ssdp:update")) {
			owner2.listener.update(toJson(ss));
		} else if (nts.equals("ssdp:byebye")) {
			owner2.listener.depart(toJson(ss));
		}
	}
}
