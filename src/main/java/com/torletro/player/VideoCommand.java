package com.torletro.player;

/**
 * One queued command; args layout depends on the type, for OPEN_VIDEO it is entry, mime, start
 * position and data header.
 */
final class VideoCommand {

	CommandType type;
	final CommandThread owner;
	String[] args;
	
	VideoCommand(CommandThread owner) {
		this.owner = owner;
	}
	
}
