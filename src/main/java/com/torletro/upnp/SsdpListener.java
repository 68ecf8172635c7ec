package com.torletro.upnp;

/**
 * The interface used primarily by {@link SsdpClient}.
 *
 */
public interface SsdpListener {

	/**
	 * Used to handle an {@code NTS: ssdp:alive} notification.
	 *
	 * @param json a JSON representation of the notification data.
	 */
	void alive(String json);

	/**
	 * Used to handle an {@code NTS: ssdp:byebye} notification.
	 *
	 * @param json a JSON representation of the notification data.
	 */
	void depart(String json);

	/**
	 * This is used to handle an {@code NTS: ssdp:update} notification.
	 *
	 * @param json a JSON representation of the notification data.
	 */
	void update(String json);

	/**
	 * Used to handle an SSDP response.
	 *
	 * @param json a JSON representation of the response data.
	 */
	void response(String json);
}
