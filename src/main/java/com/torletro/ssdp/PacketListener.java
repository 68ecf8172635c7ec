package com.torletro.ssdp;

/**
 * This interface allows listeners to process
 * incoming SSDP packets.
 *
 */
public interface PacketListener {
	/**
	 * Called on the thread running SsdpSocket.run for each parsed packet whose start line matches.
	 */
	public void onPacket(SsdpRequest packet);	
}
