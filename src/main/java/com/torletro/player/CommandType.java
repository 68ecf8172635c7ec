package com.torletro.player;

/**
 * enum for command type
 */
public enum CommandType {
	/**
	 * Args are entry, MIME type and start position in ms as a decimal string.
	 */
	OPEN_VIDEO,
	/**
	 * Takes no arguments.
	 */
	RELEASE_MEDIAPLAYER,
}
