/*
 * Forwards every M-SEARCH response packet to the owning client's listener, converted to JSON by
 * the inherited builder, without any filtering.
 */
package com.torletro.upnp;

import com.torletro.ssdp.PacketListener;
import com.torletro.ssdp.SsdpRequest;

/**
 * Default handler for M-SEARCH result messages.
 *
 */
final class SsdpResponseHandler extends SsdpJsonBuilder implements PacketListener {
	final SsdpClient owner3;

	SsdpResponseHandler(SsdpClient ow) {
		super(ow);
		owner3 = ow;
	}

	@Override
	public final void onPacket(SsdpRequest ss)	{
		owner3.listener.response(toJson(ss));
	}
}
