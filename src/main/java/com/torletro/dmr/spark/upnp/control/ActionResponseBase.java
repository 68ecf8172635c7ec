package com.torletro.dmr.spark.upnp.control;

import com.torletro.dmr.spark.upnp.ServerInfo;

/**
 * Base of the responses to control actions: a SOAP reply that names this server.
 */
public class ActionResponseBase extends ActionReply {
	public ActionResponseBase() {
		super();
		// UPnP responses carry the SERVER header.
		setServer(ServerInfo.getServerName());
	}
}
