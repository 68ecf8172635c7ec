package com.torletro.upnp;

import com.torletro.media.util.net.ssdp.SsdpHandler;
import com.torletro.media.util.net.ssdp.SsdpMessage;

/**
 * Default handler for M-SEARCH result messages.
 *
 */
final class SsdpResponseHandler extends SsdpJsonBuilder implements SsdpHandler {
	final SsdpClient owner3;

	private SsdpResponseHandler(SsdpClient ow) {
		super(ow);
		owner3 = ow;
	}

	@Override
	public final void onMessage(SsdpMessage ss)	{
		// Every response reaches the listener, with no filtering by device type.
		owner3.listener.response(toJson(ss));
	}
}
